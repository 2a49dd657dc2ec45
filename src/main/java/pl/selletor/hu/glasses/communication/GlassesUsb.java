/*
 * Drives a pair of USB glasses through Android's USB host API, using a fixed request/response
 * protocol over bulk endpoints. init registers a broadcast receiver and asks for permission on a
 * matching attached device. The granted device is stored in mDevice, which every command method
 * checks first and which a detach of that device clears. Each command opens its own connection,
 * claims interface 0, writes a 64-byte little-endian command block (code at byte 0, protocol
 * version at byte 4, arguments from byte 8) and reads a 64-byte status block that must echo the
 * code and carry the OK status. It then parses fields or moves a bulk payload, and releases and
 * closes the connection in a finally block, so commands only work after init and after the
 * permission broadcast has arrived.
 */
package pl.selletor.hu.glasses.communication;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import pl.selletor.hu.glasses.models.ColorMovieMetaData;
import pl.selletor.hu.glasses.models.PlayStateData;
import pl.selletor.hu.glasses.models.SensorData;
import pl.selletor.hu.glasses.models.UsageData;

/**
 * connect and disconnect hold no connection, because each command method opens and closes its own
 * UsbDeviceConnection. Whether a command can run depends on mDevice being set and on interface 0
 * exposing both endpoints, not on any connect call.
 */
public class GlassesUsb implements GlassesCommunication {
    /**
     * A device is treated as the glasses only when both its vendor and product ID equal these
     * values. The check is applied when requesting permission in getDevice and when handling a
     * detach.
     */
    private static final int TARGET_VENDOR_ID = 1240;
    private static final int TARGET_PRODUCT_ID = 84;

    /**
     * Action string shared by the PendingIntent given to requestPermission and by the receiver's
     * filter, so the system's permission answer comes back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "USB_PERMISSION";

    private static final String TAG = GlassesUsb.class.getSimpleName();

    /**
     * Written as a little-endian int at byte offset 4 of every command block, right after the
     * command code.
     */
    private static final int USB_PROTOCOL_VERSION = 3;

    /**
     * A command code goes into byte 0 of the command block and must come back in byte 0 of the
     * status block. Codes up to 0x7F fit a signed byte and are assigned without a cast.
     */
    private static final int COMMAND_CODE_GET_VERSION_NUMBER            =   0x01;
    private static final int COMMAND_CODE_SET_DATE_TIME                 =   0x02;
    private static final int COMMAND_CODE_TEST_COLOR                    =   0x04;
    private static final int COMMAND_CODE_LOAD_USER_DEFAULT_COLOR_MOVIES=   0x08;
    private static final int COMMAND_CODE_GET_BATTERY_STATE             =   0x10;
    private static final int COMMAND_CODE_LOAD_MP3                      =   0x20;
    private static final int COMMAND_CODE_GET_MP3_LIST                  =   0x40;
    private static final int COMMAND_CODE_GET_USAGE_DATA                =   0x60;
    private static final int COMMAND_CODE_GET_SENSOR_DATA               =   0x61;
    private static final int COMMAND_CODE_GET_COLOR_MOVIE_META_DATA     =   0x70;
    private static final int COMMAND_CODE_SET_PLAY_STATE                =   0x64;
    /**
     * 0x80 is 128, one past the signed byte range, so the place that uses it casts it to byte,
     * which puts -128 (bit pattern 0x80) on the wire.
     */
    private static final int COMMAND_CODE_STREAM_MP3                    =   0x80;
    /**
     * These codes are written as negative ints so they fit a signed byte without a cast: -64 has
     * the bit pattern 0xC0 and -2 has 0xFE.
     */
    private static final int COMMAND_CODE_STREAM_COLOR_MOVIE            =  -64;
    private static final int COMMAND_CODE_UPDATE_FIRMWARE               =  -2;

    /**
     * Byte 1 of every status block must equal this value. Any other value makes the command throw
     * an IOException whose message contains that byte as a signed number.
     */
    private static final int COMMAND_STATUS_OK                          = 0x51;

    /**
     * The command methods do not check these values one by one; a non-OK status only appears as
     * its number in the exception text.
     */
    private static final int COMMAND_STATUS_ERROR_SD_CARD_ERROR         = 0x1;
    private static final int COMMAND_STATUS_ERROR_SD_CARD_NOT_FORMATTED = 0x2;
    private static final int COMMAND_STATUS_ERROR_SD_CARD_WRONG_VERSION = 0x3;
    private static final int COMMAND_STATUS_WRONG_VERSION               = 0x4;
    private static final int COMMAND_STATUS_ERROR_PARAMETER             = 0x5;
    private static final int COMMAND_STATUS_ERROR_USB_TIMEOUT           = 0x6;

    /**
     * Endpoint numbers compared with UsbEndpoint.getEndpointNumber on interface 0, a value without
     * the direction bit. IN_EP receives status and data blocks, and OUT_EP carries commands and
     * payloads.
     */
    private static final int IN_EP  = 0x2;
    private static final int OUT_EP = 0x3;

    /**
     * Used to reach the USB service, build the permission PendingIntent and register or unregister
     * the receiver.
     */
    private Context mContext;

    private PendingIntent mPermissionIntent;
    /**
     * Device that was granted permission. It is set only from the permission broadcast via
     * setupDevice and reset to null on detach. While it is null, every command throws "Device not
     * find" before touching USB.
     */
    private UsbDevice mDevice = null;
    private UsbManager mUsbManager;

    /**
     * Only stores the context. Nothing USB-related is usable until init runs, because mUsbManager
     * and mPermissionIntent are created there.
     */
    public GlassesUsb(Context context) {
        mContext = context;
    }

    @Override
    public void init() {
        // mUsbManager must be set first because getDevice reads the device list from it. The
        // receiver is registered before getDevice asks for permission, so the asynchronous answer
        // cannot arrive unheard.
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        // Request code 0 and flags 0, with the same action for every request, so all permission
        // answers reach the one receiver below.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(ACTION_USB_PERMISSION), 0);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // One receiver handles permission answers as well as attach and detach events.
        mContext.registerReceiver(mUsbReceiver, filter);

        // Permission is only requested here. mDevice stays null until the grant broadcast reaches
        // mUsbReceiver, so a command issued right after init throws an IOException.
        getDevice();
    }

    @Override
    public void destroy() {
        // Undoes the registration made in init; it relies on init having run on the same context
        // first.
        mContext.unregisterReceiver(mUsbReceiver);
    }

    /**
     * No-op: each command opens and closes its own connection.
     */
    @Override
    public void connect() throws IOException {

    }

    @Override
    public void disconnect() throws IOException {

    }

    /**
     * Returns true whether or not mDevice is set. A caller learns that no device is present only
     * from the IOException a command throws.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Receives the three actions registered in init. The device extra is read up front for every
     * action and is null when an intent does not carry one.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            // Only a granted answer that carries a device installs it. A denial leaves mDevice as
            // it was and only logs.
            if (ACTION_USB_PERMISSION.equals(action)) {
                // The lock is the anonymous receiver instance itself, so it only serializes code
                // inside this receiver and not the command methods.
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            setupDevice(device);
                        }
                    } else {
                        Log.d(TAG, "permission denied for mDevice " + mDevice);
                    }
                }
            }
            // An attach rescans the device list. If the first listed device matches, permission is
            // requested again and the grant arrives as another ACTION_USB_PERMISSION broadcast.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    getDevice();
                }
            }
            // A detach of any other device is ignored. Only a matching vendor/product pair clears
            // mDevice, after which commands throw until permission is granted again.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    if (device != null) {
                        if (device.getVendorId() == TARGET_VENDOR_ID &&
                                device.getProductId() == TARGET_PRODUCT_ID) {
                            mDevice = null;
                        }
                    }
                }
            }
        }
    };

    /**
     * Examines only the first entry in the device map's iteration order, and logs its vendor and
     * product ID as four-digit hex whether or not it matches. An empty list does nothing.
     */
    private void getDevice() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> it = deviceList.values().iterator();

        if (it.hasNext()) {
            UsbDevice device = it.next();
            if (device.getVendorId() == TARGET_VENDOR_ID && device.getProductId() == TARGET_PRODUCT_ID) {
                // The answer comes back through mPermissionIntent as a broadcast and is handled in
                // mUsbReceiver, not here.
                mUsbManager.requestPermission(device, mPermissionIntent);
            }

            String str = "mDevice: " +
                    String.format("%04X ", device.getVendorId()) + " " +
                    String.format("%04X ", device.getProductId());

            Log.d(TAG, str);
        }
    }

    /**
     * The only place mDevice becomes non-null, reached only for a granted permission that carries
     * a device.
     */
    private void setupDevice(UsbDevice device) {
        mDevice = device;
    }

    /**
     * Sends code 0x01 and decodes the 64-byte status into two unsigned ints, a 12-byte string, a
     * 6-byte address and two 16-bit values.
     */
    @Override
    public DeviceVersion commandGetVersionNumber() throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];
        DeviceVersion deviceVersion;

        // Precondition shared by the command methods: without a granted device, nothing is sent.
        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }


        // Scans interface 0 for endpoints numbered IN_EP and OUT_EP. If a number appears more than
        // once, the later endpoint wins. If either is missing, the method aborts before the device
        // is opened.
        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }

        // The connection is opened per command and closed in the finally block, so no connection
        // outlives a call.
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {


            // force=true detaches any kernel driver bound to the interface so the bulk transfers
            // below can use it.
            connection.claimInterface(intf, true);

            // The buffer wraps the array, so putInt writes straight into command, in little-endian
            // order. Bytes that are never written stay zero, including bytes 1-3 and everything
            // after the arguments.
            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            command[0] = COMMAND_CODE_GET_VERSION_NUMBER;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);

            int ret;
            // bulkTransfer returns the number of bytes moved, or a negative value on failure or
            // after the 1000 ms timeout. Anything short of the full 64 bytes is treated as an
            // error.
            ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if(ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            // The reply is read into a separate 64-byte array and must also fill it completely.
            ret = connection.bulkTransfer(epIn, status, status.length, 1000);
            if(ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            // The status must echo the command code in byte 0 and carry COMMAND_STATUS_OK in byte
            // 1, so a reply that belongs to a different command is rejected as well.
            if(status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);

            StringBuilder bdAddress = new StringBuilder(17);

            // Status bytes 24-29 become six upper-case hex pairs joined by colons. For example,
            // bytes 01 02 0A 0B 10 FF give "01:02:0A:0B:10:FF", the 17 characters the builder
            // capacity allows for.
            for (int i = 0; i < 6; i++) {
                if (i > 0) {
                    bdAddress.append(':');
                }
                bdAddress.append(String.format("%02X", status[i+24] & 0xff));
            }

            // The & 0xffffffffL mask reads four bytes as unsigned, so FF FF FF FF gives 4294967295
            // rather than -1. The string at bytes 12-23 is decoded with the platform charset and
            // cut at its first NUL. getInt(30) & 0xffff keeps only bytes 30-31, and getInt(32) &
            // 0xffff keeps only bytes 32-33, both little-endian.
            deviceVersion = new DeviceVersion(
                    statusBuffer.getInt(4) & 0xffffffffL,
                    statusBuffer.getInt(8) & 0xffffffffL,
                    new String(status, 12, 12).split("\0")[0],
                    bdAddress.toString(),
                    statusBuffer.getInt(30) & 0xffff,
                    statusBuffer.getInt(32) & 0xffff
            );

        } finally {
            // Runs on every exit, including each IOException thrown above. The interface is
            // released before the connection is closed.
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }
        return deviceVersion;
    }

    /**
     * Same exchange with code 0x10. The reply holds an unsigned int at byte 4, a little-endian
     * float at byte 8 and another unsigned int at byte 12.
     */
    @Override
    public BatteryState commandGetBatteryState() throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];
        BatteryState batteryState;

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {
            connection.claimInterface(intf, true);
            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
            command[0] = COMMAND_CODE_GET_BATTERY_STATE;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);

            int ret;
            ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if(ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            ret = connection.bulkTransfer(epIn, status, status.length, 1000);
            if(ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if(status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Absolute getters read fixed offsets, so the order of the arguments does not depend
            // on a buffer position.
            batteryState = new BatteryState(
                    statusBuffer.getInt(4) & 0xffffffffL,
                    statusBuffer.getFloat(8),
                    statusBuffer.getInt(12) & 0xffffffffL
            );

        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }
        return batteryState;
    }

    /**
     * Sends the phone's current local time from Calendar.getInstance, so the value follows the
     * default time zone and locale calendar.
     */
    @Override
    public void commandSetDateTime() throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {
            connection.claimInterface(intf, true);
            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
            command[0] = COMMAND_CODE_SET_DATE_TIME;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);

            Calendar c = Calendar.getInstance();

            // Bytes 8-15 hold, in order: the day of week (Calendar's 1 = Sunday to 7 = Saturday),
            // the day of month, the month moved from Calendar's zero-based value to 1-12, the year
            // minus 2000, a zero byte, then seconds, minutes and hours in 24-hour form. Each value
            // passes through Bcd.decToBcd8 and is narrowed to a byte.
            command[8] = (byte)Bcd.decToBcd8(c.get(Calendar.DAY_OF_WEEK));
            command[9] = (byte)Bcd.decToBcd8(c.get(Calendar.DAY_OF_MONTH));
            command[10] = (byte)Bcd.decToBcd8(c.get(Calendar.MONTH) + 1);
            command[11] = (byte)Bcd.decToBcd8(c.get(Calendar.YEAR) - 2000);
            command[12] = 0;
            command[13] = (byte)Bcd.decToBcd8(c.get(Calendar.SECOND));
            command[14] = (byte)Bcd.decToBcd8(c.get(Calendar.MINUTE));
            command[15] = (byte)Bcd.decToBcd8(c.get(Calendar.HOUR_OF_DAY));


            int ret;
            ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if(ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            ret = connection.bulkTransfer(epIn, status, status.length, 1000);
            if(ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if(status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }
    }

    /**
     * Takes an Android ARGB int and sends its channels in R, G, B, A order at bytes 8-11, which is
     * not the order they have in the int.
     */
    @Override
    public void commandTestColor(int color) throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {
            connection.claimInterface(intf, true);
            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
            command[0] = COMMAND_CODE_TEST_COLOR;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);

            // Color.red and the related getters return 0-255. The byte cast keeps the same bits,
            // so 200 is stored as -56 and still goes out as 0xC8.
            command[8] = (byte)Color.red(color);
            command[9] = (byte)Color.green(color);
            command[10] = (byte)Color.blue(color);
            command[11] = (byte)Color.alpha(color);


            int ret;
            ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if(ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            ret = connection.bulkTransfer(epIn, status, status.length, 1000);
            if(ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if(status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }
    }

    /**
     * Announces the payload length, waits for an OK status, then sends the whole array in a single
     * bulk transfer.
     */
    @Override
    public void commandLoadColorMovies(byte[] data, int type) throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        // Accepts 1 to 2,000,000 bytes. A null, empty or larger array is rejected before any USB
        // work.
        if (data == null || data.length == 0 || data.length > 2000000) {
            throw new IOException("Data length error");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {
            connection.claimInterface(intf, true);
            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
            command[0] = COMMAND_CODE_LOAD_USER_DEFAULT_COLOR_MOVIES;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);

            // The length at byte 8 tells the device how many payload bytes follow once it has
            // answered.
            commandBuffer.putInt(8, data.length);


            int ret;
            ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if(ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            ret = connection.bulkTransfer(epIn, status, status.length, 1000);
            if(ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if(status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

            // The payload only goes out after the device has acknowledged the header. It must be
            // accepted completely within 5000 ms, otherwise the IOException reports the count
            // actually sent.
            ret = connection.bulkTransfer(epOut, data, data.length, 5000);
            if(ret != data.length) {
                throw new IOException("Data send error: " + ret);
            }

        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }

    }

    /**
     * Returns the unsigned 32-bit values the device lists for code 0x40. An empty list means the
     * device reported a count outside 1-65535.
     */
    @Override
    public ArrayList<Long> commandGetMp3List() throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];
        ArrayList<Long> mp3List = new ArrayList<>();

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {


            connection.claimInterface(intf, true);

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            command[0] = COMMAND_CODE_GET_MP3_LIST;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);

            int ret;
            ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if(ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            ret = connection.bulkTransfer(epIn, status, status.length, 1000);
            if(ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if(status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // The entry count sits at status byte 4. The entries follow as 4 little-endian bytes
            // each, in a second IN transfer.
            int count = statusBuffer.getInt(4);

            // A zero, negative or too-large count skips the second read and yields an empty list.
            // The upper bound also keeps the allocation below 65536 * 4 = 262144 bytes.
            if (count > 0 && count < 65536) {
                byte[] mp3ListRaw = new byte[count * 4];

                // The timeout grows with the count: 1000 entries give 1000 / 25 + 2000 = 2040 ms.
                ret = connection.bulkTransfer(epIn, mp3ListRaw, mp3ListRaw.length, count / 25 + 2000);
                if(ret != mp3ListRaw.length) {
                    throw new IOException("Mp3 list receive error: " + ret);
                }

                ByteBuffer mp3ListBuffer = ByteBuffer.wrap(mp3ListRaw);
                mp3ListBuffer.order(ByteOrder.LITTLE_ENDIAN);

                for(int i = 0; i < count; i++) {
                    // The mask turns each signed int into its unsigned long value before boxing.
                    mp3List.add(mp3ListBuffer.getInt(i * 4) & 0xffffffffL);
                }

            }

        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }
        return mp3List;
    }

    /**
     * Uploads a file under the given id. The header carries the id and the file length, and after
     * an OK status the file follows in chunks of up to 16 KiB.
     */
    @Override
    public void commandLoadMp3(long soundId, File soundFile, ProgressCallback progress) throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {


            connection.claimInterface(intf, true);

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            command[0] = COMMAND_CODE_LOAD_MP3;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);
            // Both values are truncated to 32 bits: the id keeps its low 32 bits and the file
            // length is sent as a signed int.
            commandBuffer.putInt(8, (int) soundId);
            commandBuffer.putInt(12, (int) soundFile.length());

            int ret;
            ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if(ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            // The status wait here is 10000 ms rather than the 1000 ms used for the header.
            ret = connection.bulkTransfer(epIn, status, status.length, 10000);
            if(ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if(status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

            byte[] buffer = new byte[16384];
            int n;

            FileInputStream inputStream = new FileInputStream(soundFile);
            // Each chunk read (up to 16384 bytes, usually shorter for the last one) must be
            // accepted in full within 10 s. progress receives that chunk's byte count after it is
            // sent, so a caller can add them up against soundFile.length().
            while ((n = inputStream.read(buffer, 0, buffer.length)) != -1) {
                ret = connection.bulkTransfer(epOut, buffer, n, 10000);
                if(ret != n) {
                    throw new IOException("Mp3 load error: ret: "+ ret + " n: " + n);
                }
                progress.progress(n);
            }

            inputStream.close();

        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }
    }

    /**
     * Streams data of unknown length. After the OK status, chunks of up to 4 KiB are forwarded
     * from the caller's stream, which is not closed here and stays owned by the caller.
     */
    @Override
    public void commandStreamMp3(InputStream inputStream, ProgressCallback progress) throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {
            connection.claimInterface(intf, true);

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // 0x80 does not fit a signed byte, so the cast stores -128. status[0] is later
            // compared with this same byte value.
            command[0] = (byte)COMMAND_CODE_STREAM_MP3;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);

            int ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if(ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            ret = connection.bulkTransfer(epIn, status, status.length, 1000);
            if(ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if(status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

            // The stream length is never announced: chunks go out until the stream ends or
            // progress returns 0.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer, 0, buffer.length)) != -1) {
                // The callback is asked before each chunk is sent. A 0 return ends the loop and
                // drops the chunk just read; the connection is then closed in finally. Any other
                // return value lets the chunk go out.
                if (progress.progress(n) == 0) {
                    break;
                }
                ret = connection.bulkTransfer(epOut, buffer, n, 10000);
                if(ret != n) {
                    throw new IOException("Mp3 stream error: ret: "+ ret + " n: " + n);
                }
            }

        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }
    }

    /**
     * Fills a new UsageData with a version int and an optional raw byte block. The block is passed
     * through without being interpreted here.
     */
    @Override
    public UsageData commandGetUsageData() throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];
        UsageData usageData = new UsageData();

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {
            connection.claimInterface(intf, true);

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            command[0] = COMMAND_CODE_GET_USAGE_DATA;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);

            int ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if (ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            ret = connection.bulkTransfer(epIn, status, status.length, 1000);
            if (ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if (status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Status byte 4 holds the version and byte 8 the length of the block that follows.
            usageData.version = statusBuffer.getInt(4);

            int len = statusBuffer.getInt(8);

            // Only a length of 1-15999 triggers the second read. Otherwise rawData is not assigned
            // and only version is filled.
            if (len > 0 && len < 16000) {
                usageData.rawData = new byte[len];

                // The block must arrive whole in one transfer within 5000 ms.
                ret = connection.bulkTransfer(epIn, usageData.rawData, usageData.rawData.length, 5000);
                if (ret != usageData.rawData.length) {
                    throw new IOException("Data receive error: " + ret);
                }
            }

        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }
        return usageData;
    }

    /**
     * Same request and reply layout as the usage data, with code 0x61 and the result placed in a
     * new SensorData.
     */
    @Override
    public SensorData commandGetSensorData() throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];
        SensorData sensorData = new SensorData();

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {
            connection.claimInterface(intf, true);

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            command[0] = COMMAND_CODE_GET_SENSOR_DATA;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);

            int ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if (ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            ret = connection.bulkTransfer(epIn, status, status.length, 1000);
            if (ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if (status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);

            sensorData.version = statusBuffer.getInt(4);

            int len = statusBuffer.getInt(8);

            // An out-of-range length leaves rawData unassigned rather than failing the call.
            if (len > 0 && len < 16000) {
                sensorData.rawData = new byte[len];

                ret = connection.bulkTransfer(epIn, sensorData.rawData, sensorData.rawData.length, 5000);
                if (ret != sensorData.rawData.length) {
                    throw new IOException("Data receive error: " + ret);
                }
            }

        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }
        return sensorData;
    }

    /**
     * Sends the requested play settings and writes the device's reported state back into the same
     * PlayStateData. The argument is therefore both input and output, and its bassTrebleControl
     * must be non-null.
     */
    @Override
    public void commandSetPlayState(PlayStateData playState) throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {


            connection.claimInterface(intf, true);

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            command[0] = COMMAND_CODE_SET_PLAY_STATE;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);


            // Command layout: state as an int at 8, volume as an int at 12, bass, bass frequency,
            // treble and treble frequency as single bytes at 16-19, the random-play flag at 20,
            // bytes 21-23 left zero, and brightness as a float at 24. Byte fields keep only their
            // low 8 bits.
            commandBuffer.putInt(8, (int)playState.state);
            commandBuffer.putInt(12, playState.volume);

            command[16] = (byte)playState.bassTrebleControl.bass;
            command[17] = (byte)playState.bassTrebleControl.bassFreq;
            command[18] = (byte)playState.bassTrebleControl.treble;
            command[19] = (byte)playState.bassTrebleControl.trebleFreq;

            command[20] = (byte)playState.randomPlay;

            commandBuffer.putFloat(24, playState.baseBrightness);


            int ret;
            ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if(ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            ret = connection.bulkTransfer(epIn, status, status.length, 1000);
            if(ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if(status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // The reply layout differs from the command: flags at status bytes 4-6, a volume int
            // at 8, bass at 12 and treble at 14 as signed bytes, and a brightness float at 16.
            // state, bassFreq and trebleFreq are not refreshed and keep the values that were sent.
            playState.isPlaying = status[4];
            playState.randomPlay = status[5];
            playState.userColorMovieUpdated = status[6];

            playState.volume = statusBuffer.getInt(8);

            playState.bassTrebleControl.bass = status[12];
            playState.bassTrebleControl.treble = status[14];

            playState.baseBrightness = statusBuffer.getFloat(16);


        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }
    }

    /**
     * Same code and arguments as commandGetColorMovieMetaData, but records are RAW_LENGTH_V2 bytes
     * apart and username is always set to "". The param's colorMovieMetaData array must hold
     * COLOR_MOVIE_COUNT non-null entries.
     */
    @Override
    public void commandGetColorMovieMetaDataV2(int type, ColorMovieMetaData.ColorMovieMetaDataParam colorMovieMetaDataParam) throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {

            connection.claimInterface(intf, true);

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            command[0] = COMMAND_CODE_GET_COLOR_MOVIE_META_DATA;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);
            // The caller's type selects what the device reports and goes at byte 8.
            commandBuffer.putInt(8, type);



            int ret;
            ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if(ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            ret = connection.bulkTransfer(epIn, status, status.length, 1000);
            if(ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if(status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Status byte 4 is copied unchanged into userColorMovieOutDated.
            colorMovieMetaDataParam.userColorMovieOutDated = status[4];
            // The record block is requested rounded up to whole 64-byte packets. For example, a
            // total of 100 bytes gives 100 / 64 = 1 with a remainder of 36, so 2 * 64 = 128 bytes
            // are read. An exact multiple such as 128 stays 128.
            int len = ColorMovieMetaData.RAW_LENGTH_V2 * ColorMovieMetaData.COLOR_MOVIE_COUNT / 64;

            if ((ColorMovieMetaData.RAW_LENGTH_V2 * ColorMovieMetaData.COLOR_MOVIE_COUNT) % 64 == 0) {
                len = len * 64;
            } else {
                len = len * 64 + 64;
            }

            byte[] data = new byte[len];

            // The padded length must be received exactly within 5000 ms; a shorter reply throws.
            ret = connection.bulkTransfer(epIn, data, len, 5000);
            if(ret != len) {
                throw new IOException("Status receive error: " + ret);
            }

            ByteBuffer dataBuffer = ByteBuffer.wrap(data);
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < ColorMovieMetaData.COLOR_MOVIE_COUNT; i++) {
                // Record i starts at i times the record length. Within a record, id, user id,
                // creation time and duration are little-endian unsigned ints at offsets 0, 4, 8
                // and 12, and the type byte is at 16.
                int start = i * ColorMovieMetaData.RAW_LENGTH_V2;

                colorMovieMetaDataParam.colorMovieMetaData[i].colorMovieId = dataBuffer.getInt(start) & 0xffffffffL;
                colorMovieMetaDataParam.colorMovieMetaData[i].userId = dataBuffer.getInt(start + 4) & 0xffffffffL;
                // Creation time arrives in seconds. Multiplying by 1000 gives the milliseconds
                // Date expects, in long arithmetic because the masked value is already a long.
                colorMovieMetaDataParam.colorMovieMetaData[i].createDate = new Date((dataBuffer.getInt(start + 8) & 0xffffffffL) * 1000L);
                colorMovieMetaDataParam.colorMovieMetaData[i].timeLength = dataBuffer.getInt(start + 12) & 0xffffffffL;
                colorMovieMetaDataParam.colorMovieMetaData[i].type = data[start + 16];

                // Title bytes 17 to 83. Splitting an all-NUL array would leave no element at index
                // 0, and the first-byte test avoids that case.
                byte[] titleRaw = Arrays.copyOfRange(data, start + 17, start + 84);
                // A title counts as empty only when its first byte is NUL. Otherwise the 67 bytes
                // are decoded as ISO-8859-2 up to the first NUL.
                colorMovieMetaDataParam.colorMovieMetaData[i].title = titleRaw[0] == 0 ? "" : new String(titleRaw, "ISO8859-2").split("\0")[0];

                colorMovieMetaDataParam.colorMovieMetaData[i].username = "";

            }
        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }
    }

    /**
     * Records are RAW_LENGTH bytes apart and add a 32-byte username after the title; otherwise the
     * exchange matches the V2 form.
     */
    @Override
    public void commandGetColorMovieMetaData(int type, ColorMovieMetaData.ColorMovieMetaDataParam colorMovieMetaDataParam) throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {

            connection.claimInterface(intf, true);

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            command[0] = COMMAND_CODE_GET_COLOR_MOVIE_META_DATA;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);
            commandBuffer.putInt(8, type);



            int ret;
            ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if(ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            ret = connection.bulkTransfer(epIn, status, status.length, 1000);
            if(ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if(status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);

            colorMovieMetaDataParam.userColorMovieOutDated = status[4];
            // Same rounding up to 64-byte packets as in the V2 form, here based on RAW_LENGTH.
            int len = ColorMovieMetaData.RAW_LENGTH * ColorMovieMetaData.COLOR_MOVIE_COUNT / 64;

            if ((ColorMovieMetaData.RAW_LENGTH * ColorMovieMetaData.COLOR_MOVIE_COUNT) % 64 == 0) {
                len = len * 64;
            } else {
                len = len * 64 + 64;
            }

            byte[] data = new byte[len];

            ret = connection.bulkTransfer(epIn, data, len, 5000);
            if(ret != len) {
                throw new IOException("Status receive error: " + ret);
            }

            ByteBuffer dataBuffer = ByteBuffer.wrap(data);
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < ColorMovieMetaData.COLOR_MOVIE_COUNT; i++) {
                // Field offsets up to byte 83 match the V2 record layout.
                int start = i * ColorMovieMetaData.RAW_LENGTH;

                colorMovieMetaDataParam.colorMovieMetaData[i].colorMovieId = dataBuffer.getInt(start) & 0xffffffffL;
                colorMovieMetaDataParam.colorMovieMetaData[i].userId = dataBuffer.getInt(start + 4) & 0xffffffffL;
                colorMovieMetaDataParam.colorMovieMetaData[i].createDate = new Date((dataBuffer.getInt(start + 8) & 0xffffffffL) * 1000L);
                colorMovieMetaDataParam.colorMovieMetaData[i].timeLength = dataBuffer.getInt(start + 12) & 0xffffffffL;
                colorMovieMetaDataParam.colorMovieMetaData[i].type = data[start + 16];

                byte[] titleRaw = Arrays.copyOfRange(data, start + 17, start + 84);
                colorMovieMetaDataParam.colorMovieMetaData[i].title = titleRaw[0] == 0 ? "" : new String(titleRaw, "ISO8859-2").split("\0")[0];

                // Username bytes 84 to 115, decoded as ISO-8859-2 like the title.
                byte[] usernameRaw = Arrays.copyOfRange(data, start + 84, start + 116);
                // Same rule as the title: a NUL first byte gives "", otherwise the 32 bytes are
                // decoded up to the first NUL.
                colorMovieMetaDataParam.colorMovieMetaData[i].username = usernameRaw[0] == 0 ? "" : new String(usernameRaw, "ISO8859-2").split("\0")[0];

            }
        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }

    }

    /**
     * Sends a firmware image. The code -2 goes out as 0xFE and the file length at byte 8, followed
     * by a 10 s status wait and then chunks of up to 16 KiB, with progress reported after each
     * one.
     */
    @Override
    public void commandUpdateFirmware(File fwFile, ProgressCallback progress) throws IOException {
        byte[] command = new byte[64];
        byte[] status  = new byte[64];

        if (mDevice == null)
        {
            throw new IOException("Device not find");
        }

        UsbInterface intf = mDevice.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "EPs: " + String.format("%02X", ep.getEndpointNumber()));
            if (ep.getEndpointNumber() == IN_EP) {
                epIn = ep;
            } else if (ep.getEndpointNumber() == OUT_EP) {
                epOut = ep;
            }
        }
        if (epIn == null || epOut == null) {
            throw new IOException("Endpoint not find");
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

        try {
            connection.claimInterface(intf, true);

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            command[0] = COMMAND_CODE_UPDATE_FIRMWARE;
            commandBuffer.putInt(4, USB_PROTOCOL_VERSION);
            // The file length is narrowed to an int, as in the MP3 upload.
            commandBuffer.putInt(8, (int)fwFile.length());

            int ret = connection.bulkTransfer(epOut, command, command.length, 1000);
            if(ret != command.length) {
                throw new IOException("Command send error: " + ret);
            }

            ret = connection.bulkTransfer(epIn, status, status.length, 10000);
            if(ret != status.length) {
                throw new IOException("Status receive error: " + ret);
            }
            if(status[0] != command[0] || status[1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[1]);
            }


            byte[] buffer = new byte[16384];
            int n;

            FileInputStream inputStream = new FileInputStream(fwFile);

            // The upload loop matches commandLoadMp3, including its error message text. Every
            // chunk must be accepted in full within 10000 ms, or the update stops with an
            // IOException.
            while ((n = inputStream.read(buffer, 0, buffer.length)) != -1) {
                ret = connection.bulkTransfer(epOut, buffer, n, 10000);
                if(ret != n) {
                    throw new IOException("Mp3 load error: ret: "+ ret + " n: " + n);
                }
                progress.progress(n);
            }

            inputStream.close();
        } finally {
            if (connection != null) {
                connection.releaseInterface(intf);
                connection.close();
            }
        }

    }
}
