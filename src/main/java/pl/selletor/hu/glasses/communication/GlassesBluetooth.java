/*
 * Talks to a bonded Bluetooth device over an RFCOMM socket using fixed 64-byte command and status
 * frames, plus optional bulk payloads in either direction. Device selection picks a bonded device
 * that advertises SERVICE_UUID, and two broadcast receivers registered by init re-run that
 * selection or report connection changes to the ConnectionListener. Every command method follows
 * the same path: require a selected device, open the shared socket if needed and wait a second,
 * write a frame of magic, command code and protocol version, read a status frame, check its magic,
 * echoed code and OK byte, then parse fields or move payload bytes. An IOException inside that
 * exchange closes the socket so the next command reconnects, and the exception is rethrown. All
 * socket reads and writes go through the timeout helpers, which run each blocking stream call on a
 * short-lived executor thread.
 */
package pl.selletor.hu.glasses.communication;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import pl.selletor.hu.glasses.models.ColorMovieMetaData;
import pl.selletor.hu.glasses.models.PlayStateData;
import pl.selletor.hu.glasses.models.SensorData;
import pl.selletor.hu.glasses.models.UsageData;
import pl.selletor.hu.glasses.utils.ConnectionListener;

/**
 * One instance holds at most one socket and nothing in the class locks, so callers must issue one
 * command at a time; commands sleep and block, so they belong off the main thread.
 */
public class GlassesBluetooth implements GlassesCommunication {

    private static final String TAG = GlassesBluetooth.class.getSimpleName();

    /**
     * Written as a little-endian int at offset 20 of every command (16 magic bytes, the code byte,
     * then three zero bytes).
     */
    private static final int BT_PROTOCOL_VERSION = 3;
    /**
     * Both frames are exactly 64 bytes; the command array starts zero-filled, so any field a
     * command does not set goes out as zero, and a status is only accepted once all 64 bytes have
     * arrived.
     */
    private static final int BT_COMMAND_LENGTH = 64;
    private static final int BT_STATUS_LENGTH = 64;

    /**
     * Each code is stored in the single byte at offset 16, right after the magic; the constants
     * are ints that fit in a byte, so assigning them to a byte element compiles as a constant
     * narrowing.
     */
    private static final int COMMAND_CODE_GET_VERSION_NUMBER = 1;
    private static final int COMMAND_CODE_GET_BATTERY_STATE = 16;
    /**
     * Negative values stand for codes with the high bit set: cast to byte, -128 is 0x80, -64 is
     * 0xC0 and -2 is 0xFE.
     */
    private static final int COMMAND_CODE_STREAM_MP3 = -128;
    private static final int COMMAND_CODE_STREAM_COLOR_MOVIE = -64;
    private static final int COMMAND_CODE_GET_MP3_LIST = 64;
    private static final int COMMAND_CODE_UPDATE_FIRMWARE = -2;
    private static final int COMMAND_CODE_LOAD_MP3 = 32;
    private static final int COMMAND_CODE_SET_DATE_TIME = 2;
    private static final int COMMAND_CODE_TEST_COLOR = 4;
    private static final int COMMAND_CODE_LOAD_COLOR_MOVIES = 12;
    private static final int COMMAND_CODE_LOAD_USER_DEFAULT_COLOR_MOVIES = 8;
    private static final int COMMAND_CODE_GET_COLOR_MOVIE_META_DATA = 112;
    private static final int COMMAND_CODE_SET_PLAY_STATE = 100;
    private static final int COMMAND_CODE_GET_USAGE_DATA = 96;
    private static final int COMMAND_CODE_GET_SENSOR_DATA = 97;

    /**
     * Sixteen-byte prefix copied to the start of every command frame; its length fixes every later
     * offset, so changing it shifts the whole layout.
     */
    private static final byte[] BT_COMMAND_MAGIC = new byte[]{(byte) 0x06, (byte) 0x62, (byte) 0xE8, (byte) 0x42, (byte) 0x6B, (byte) 0xC2, (byte) 0xDD, (byte) 0x70, (byte) 0xA1, (byte) 0xBA, (byte) 0xBE, (byte) 0x03, (byte) 0x92, (byte) 0x67, (byte) 0x77, (byte) 0x1E};
    /**
     * Every status frame must begin with these sixteen bytes or the command fails with a status
     * error.
     */
    private static final byte[] BT_STATUS_MAGIC = new byte[]{(byte) 0x32, (byte) 0x19, (byte) 0x7E, (byte) 0x55, (byte) 0x44, (byte) 0xC3, (byte) 0x71, (byte) 0xCD, (byte) 0x1C, (byte) 0xAE, (byte) 0x0E, (byte) 0x69, (byte) 0x7F, (byte) 0x11, (byte) 0x4B, (byte) 0x32};

    /**
     * Required value of status byte 17 (magic length + 1); any other value makes the command throw
     * with the received byte in the message.
     */
    private static final int COMMAND_STATUS_OK = 81;

    private static final int COMMAND_STATUS_ERROR_SD_CARD_ERROR = 1;
    private static final int COMMAND_STATUS_ERROR_SD_CARD_NOT_FORMATTED = 2;
    private static final int COMMAND_STATUS_ERROR_SD_CARD_WRONG_VERSION = 3;
    private static final int COMMAND_STATUS_WRONG_VERSION = 4;
    private static final int COMMAND_STATUS_ERROR_PARAMETER = 5;
    private static final int COMMAND_STATUS_ERROR_USB_TIMEOUT = 6;

    /**
     * Milliseconds the calling thread sleeps after opening a new socket, before the first frame is
     * written; skipped when the socket is already connected.
     */
    private static final long WAIT_AFTER_CONNECT = 1000;

    /**
     * Set by selectDevice or initDevice; while it is null every command throws before touching the
     * socket.
     */
    private BluetoothDevice mDevice = null;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Single socket shared by all commands; null after disconnect, which sends the next command
     * down the connect path.
     */
    private BluetoothSocket mSocket;

    private Context mContext;
    /**
     * Receives connection state codes from deviceConnectionChangedReceiver, and only for events
     * about the selected device.
     */
    private final ConnectionListener mConnectionListener;
    private PendingIntent mPermissionIntent;

    /**
     * Used twice: to keep only bonded devices that list it among their service UUIDs, and as the
     * service record when opening the RFCOMM socket.
     */
    private static final String SERVICE_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * Stores the context and listener only; no Bluetooth work happens until init.
     */
    public GlassesBluetooth(Context context, ConnectionListener connectionListener) {
        this.mContext = context;
        this.mConnectionListener = connectionListener;
    }

    @Override
    public void init() {
        initDevice();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // ACL events arrive for links to any device; the receiver filters them against mDevice by
        // address.
        mContext.registerReceiver(deviceConnectionChangedReceiver, filter);

        IntentFilter filterState = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(bluetoothAdapterStateChangeReceiver, filterState);

    }

    @Override
    public void destroy() {
        mContext.unregisterReceiver(deviceConnectionChangedReceiver);
        mContext.unregisterReceiver(bluetoothAdapterStateChangeReceiver);
    }

    /**
     * Picks the first matching bonded device in the iteration order of the adapter's set; when
     * none match, mDevice keeps its previous value instead of being cleared.
     */
    private void initDevice() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ArrayList<BluetoothDevice> ownDevices = getBondedDevices();
        if (ownDevices.size() > 0) {
            // Passing the address through selectDevice rebuilds the bonded list and assigns
            // mDevice from it.
            selectDevice(ownDevices.get(0).getAddress());
        }
    }

    /**
     * Filters the adapter's bonded set down to devices whose known service UUIDs include
     * SERVICE_UUID, returning an empty list rather than null when none match; mBluetoothAdapter
     * must already be set by initDevice.
     */
    public ArrayList<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Iterator<BluetoothDevice> iter = pairedDevices.iterator();
        ArrayList<BluetoothDevice> ownDevices = new ArrayList<>();
        while(iter.hasNext()) {
            BluetoothDevice device = iter.next();
            if (checkWhetherOwnDevice(device))
                ownDevices.add(device);
        }
        return ownDevices;
    }

    private boolean checkWhetherOwnDevice(BluetoothDevice device) {
        UUID serviceUUID = UUID.fromString(SERVICE_UUID);
        // getUuids gives the UUIDs cached from the last service discovery and null when none are
        // known; such a device counts as not matching.
        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
            for (int i = 0; i < uuids.length; i++) {
                if (uuids[i].getUuid().equals(serviceUUID)) {
                    return true;
                }
            }
        } else
            return false;
        return false;
    }

    /**
     * Clears mDevice before searching, so an address not among the matching bonded devices leaves
     * no device selected and returns null; the comparison is an exact string match, so letter case
     * must agree with getAddress.
     */
    public BluetoothDevice selectDevice(String address) {
        ArrayList<BluetoothDevice> ownDevices = getBondedDevices();
        mDevice = null;
        Iterator<BluetoothDevice> iter = ownDevices.iterator();
        while(iter.hasNext()) {
            BluetoothDevice device = iter.next();
            if (device.getAddress().equals(address)) {
                mDevice = device;
                break;
            }
        }
        return mDevice;
    }

    @Override
    public void connect() throws IOException {
        if (mDevice == null)
            throw new IOException();
        if (mSocket == null || !mSocket.isConnected()) {
            mSocket = mDevice.createRfcommSocketToServiceRecord(UUID.fromString(SERVICE_UUID));
            // Discovery is cancelled first because an active scan slows down an RFCOMM connect; a
            // false result is only logged and the connect still goes ahead.
            boolean ret = mBluetoothAdapter.cancelDiscovery();
            if (!ret)
                Log.d(TAG, "cancelDiscovery failed");
            // Blocks until the link is up or throws IOException; after a failure mSocket holds an
            // unconnected socket, which the next call replaces because isConnected is false.
            mSocket.connect();
        }
    }

    @Override
    public void disconnect() throws IOException {
        if (mSocket != null) {
            mSocket.getInputStream().close();
            mSocket.getOutputStream().close();
            mSocket.close();
            mSocket = null;
        }
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    /**
     * Runs the blocking read loop on a fresh executor thread and waits at most timeout
     * milliseconds for it; InputStream.read may deliver fewer bytes than asked, so the loop keeps
     * filling data from readCount until length bytes are in.
     */
    protected static int readWithTimeout(final InputStream inputStream,
                                  final byte[] data, final int length,
                                  int timeout) throws IOException {
        ExecutorService executor = Executors.newCachedThreadPool();
        Callable<Integer> task = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int readCount = 0;
                do {
                    readCount += inputStream.read(data, readCount, length - readCount);
                } while(readCount < length);
                return readCount;
            }
        };
        Future<Integer> future = executor.submit(task);
        try {
            // On success the result is the byte count gathered, equal to length, and the pool is
            // shut down so its worker thread does not linger.
            int ret = future.get(timeout, TimeUnit.MILLISECONDS);
            executor.shutdownNow();
            return ret;
        }
        catch (Exception e) {
            future.cancel(true);
            executor.shutdownNow();
            throw new IOException("Bluetooth read timeout.");
        }
    }

    /**
     * Same pattern as readWithTimeout for one write of length bytes from offset 0; it returns 0 on
     * success, so callers ignore the result and rely on the exception.
     */
    protected static int writeWithTimeout(final OutputStream outputStream,
                                  final byte[] data, final int length,
                                  int timeout) throws IOException {
        ExecutorService executor = Executors.newCachedThreadPool();
        Callable<Integer> task = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                outputStream.write(data, 0, length);
                return 0;
            }
        };
        Future<Integer> future = executor.submit(task);
        try {
            int ret = future.get(timeout, TimeUnit.MILLISECONDS);
            executor.shutdownNow();
            return ret;
        }
        catch (Exception e) {
            future.cancel(true);
            executor.shutdownNow();
            throw new IOException("Bluetooth write timeout.");
        }
    }

    @Override
    public DeviceVersion commandGetVersionNumber() throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];

        if (mDevice == null)
            throw new IOException("Device not find");

        // Opens the socket on demand and waits WAIT_AFTER_CONNECT; an interrupt during that sleep
        // is printed and ignored, so the command still proceeds.
        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Connecting and fetching the streams happen outside the try, so failures up to here
        // propagate without a disconnect; from the try on, every IOException closes the socket
        // before being rethrown.
        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;

            // Little-endian order makes putInt store the least significant byte first, so protocol
            // version 3 becomes 03 00 00 00 at offsets 20 to 23.
            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Frame layout shared by all commands: magic at 0..15, command code at 16, 17..19 left
            // zero, protocol version at 20..23, command parameters from 24 on.
            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_GET_VERSION_NUMBER;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            writeWithTimeout(outputStream, command, command.length, 1000);

            ret = readWithTimeout(inputStream, status, status.length, 1000);
            // readWithTimeout either returns the full length or throws, so this check restates the
            // helper's contract.
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            // A reply is accepted only if it starts with the status magic, echoes the sent command
            // code at 16 and carries COMMAND_STATUS_OK at 17, so a reply meant for another command
            // fails the echo check. The message always shows byte 17, even when the magic or the
            // echo was what failed.
            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK)
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Six address bytes at offsets 40..45 are printed as two uppercase hex digits each,
            // colon separated, in received order; bytes 01 23 45 67 89 AB give 01:23:45:67:89:AB.
            StringBuilder bdAddress = new StringBuilder(17);
            for (int i = 0; i < 6; i++) {
                if (i > 0)
                    bdAddress.append(':');
                // Masking with 0xFF turns the signed byte into 0..255 so 0xAB prints as AB and not
                // as a negative value.
                bdAddress.append(String.format("%02X", status[BT_STATUS_MAGIC.length + 24 + i] & 0xFF));
            }

            // The ints at 20 and 24 are widened to unsigned longs, so bytes FF FF FF FF give
            // 4294967295 rather than -1; the 12 bytes at 28..39 are decoded with the platform
            // charset and cut at the first NUL; the last two values read ints at 46 and 48 but
            // keep only their low 16 bits, which are bytes 46-47 and 48-49.
            DeviceVersion deviceVersion = new DeviceVersion(
                    statusBuffer.getInt(BT_STATUS_MAGIC.length + 4) & 0xFFFFFFFFL,
                    statusBuffer.getInt(BT_STATUS_MAGIC.length + 8) & 0xFFFFFFFFL,
                    new String(status, BT_STATUS_MAGIC.length + 12, 12).split("\0")[0],
                    bdAddress.toString(),
                    statusBuffer.getInt(BT_STATUS_MAGIC.length + 30) & 0xffff,
                    statusBuffer.getInt(BT_STATUS_MAGIC.length + 32) & 0xffff
            );
            return deviceVersion;
        }
        catch (IOException e) {
            // Closing the socket on any failure, a status mismatch included, makes the next
            // command start from a fresh connection.
            disconnect();
            throw e;
        }
    }

    @Override
    public BatteryState commandGetBatteryState() throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_GET_BATTERY_STATE;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            writeWithTimeout(outputStream, command, command.length, 1000);

            ret = readWithTimeout(inputStream, status, status.length, 1000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK)
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);

            BatteryState batteryState = new BatteryState(
                    statusBuffer.getInt(BT_STATUS_MAGIC.length + 4) & 0xFFFFFFFFL,
                    statusBuffer.getFloat(BT_STATUS_MAGIC.length + 8),
                    statusBuffer.getInt(BT_STATUS_MAGIC.length + 12) & 0xFFFFFFFFL
            );
            return batteryState;
        }
        catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public void commandSetDateTime() throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_SET_DATE_TIME;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            // Calendar.getInstance uses the default time zone, so the device receives local
            // wall-clock time.
            Calendar calendar = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is sent unchanged.
            command[BT_COMMAND_MAGIC.length + 8] = (byte) Bcd.decToBcd8(calendar.get(Calendar.DAY_OF_WEEK));
            command[BT_COMMAND_MAGIC.length + 9] = (byte) Bcd.decToBcd8(calendar.get(Calendar.DAY_OF_MONTH));
            // Calendar.MONTH is zero-based, so adding 1 maps January from 0 to 1 and December from
            // 11 to 12.
            command[BT_COMMAND_MAGIC.length + 10] = (byte) Bcd.decToBcd8(calendar.get(Calendar.MONTH) + 1);
            // Only the years past 2000 are sent, which keeps the value to two decimal digits in
            // one byte.
            command[BT_COMMAND_MAGIC.length + 11] = (byte) Bcd.decToBcd8(calendar.get(Calendar.YEAR) - 2000);
            // Offset 28 goes out as zero, between the date bytes 24..27 and the time bytes 29..31,
            // which run seconds, minutes, hours.
            command[BT_COMMAND_MAGIC.length + 12] = 0;
            command[BT_COMMAND_MAGIC.length + 13] = (byte) Bcd.decToBcd8(calendar.get(Calendar.SECOND));
            command[BT_COMMAND_MAGIC.length + 14] = (byte) Bcd.decToBcd8(calendar.get(Calendar.MINUTE));
            // HOUR_OF_DAY is the 24-hour value 0..23.
            command[BT_COMMAND_MAGIC.length + 15] = (byte) Bcd.decToBcd8(calendar.get(Calendar.HOUR_OF_DAY));

            writeWithTimeout(outputStream, command, command.length, 1000);

            ret = readWithTimeout(inputStream, status, status.length, 1000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);
            }
        }
        catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public void commandTestColor(int color) throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_TEST_COLOR;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            // Color.red, green, blue and alpha each extract one 0..255 channel; the bytes go out
            // as R, G, B, A at offsets 24..27, so alpha travels last, and 0x80FF4020 is sent as FF
            // 40 20 80.
            command[BT_COMMAND_MAGIC.length + 8] = (byte) Color.red(color);
            command[BT_COMMAND_MAGIC.length + 9] = (byte) Color.green(color);
            command[BT_COMMAND_MAGIC.length + 10] = (byte) Color.blue(color);
            command[BT_COMMAND_MAGIC.length + 11] = (byte) Color.alpha(color);

            writeWithTimeout(outputStream, command, command.length, 1000);

            ret = readWithTimeout(inputStream, status, status.length, 1000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);
            }
        }
        catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public void commandLoadColorMovies(byte[] data, int type) throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_LOAD_COLOR_MOVIES;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            // The byte count at 24 and the caller's type at 28 tell the device how much to expect;
            // data must not be null since its length is read here.
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 8, data.length);
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 12, type);

            writeWithTimeout(outputStream, command, command.length, 3000);

            ret = readWithTimeout(inputStream, status, status.length, 3000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);
            }

            // The whole blob goes out in a single write, so the 5-second limit has to cover the
            // entire transfer.
            writeWithTimeout(outputStream, data, data.length, 5000);
            outputStream.flush();

        } catch (IOException e) {
            disconnect();
            throw e;
        }

    }

    @Override
    public ArrayList<Long> commandGetMp3List() throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];
        ArrayList<Long> mp3List = new ArrayList<>();

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_GET_MP3_LIST;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            writeWithTimeout(outputStream, command, command.length, 1000);

            ret = readWithTimeout(inputStream, status, status.length, 3000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Number of 4-byte entries that follow the status frame on the stream.
            int count = statusBuffer.getInt(BT_STATUS_MAGIC.length + 4);

            // Zero, negative values from the signed read and anything 65536 or above skip the list
            // read, leaving the returned list empty.
            if (count > 0 && count < 65536) {

                // the list is padded to whole 64-byte blocks
                byte[] mp3ListRaw = new byte[count % 16 != 0 ? (count * 4 / 64 + 1) * 64 : count * 4];
                // The size rounds count*4 up to a multiple of 64 unless count is a multiple of 16:
                // count 20 needs 80 bytes and reads 128, count 32 reads exactly 128. The wait is
                // 2000 ms plus 1 ms per 25 entries, so 500 entries allow 2020 ms.
                int listRet = readWithTimeout(inputStream, mp3ListRaw, mp3ListRaw.length, 2000 + count / 25);
                if (listRet != mp3ListRaw.length)
                    throw new IOException("Mp3 list receive error: " + listRet);

                ByteBuffer mp3ListBuffer = ByteBuffer.wrap(mp3ListRaw);
                mp3ListBuffer.order(ByteOrder.LITTLE_ENDIAN);

                for (int i = 0; i < count; i++) {
                    // Only the first count entries are decoded and the padding read after them is
                    // dropped; the mask keeps IDs above 2^31 positive.
                    mp3List.add(mp3ListBuffer.getInt(i * 4) & 0xFFFFFFFFL);
                }
            }

            return mp3List;
        }
        catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public void commandLoadMp3(long soundId, File soundFile, ProgressCallback progress) throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_LOAD_MP3;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            // soundId and the file length are both cast to int; the length field always carries
            // the full file size, even when the upload resumes part way.
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 8, (int) soundId);
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 12, (int) soundFile.length());

            writeWithTimeout(outputStream, command, command.length, 1000);

            ret = readWithTimeout(inputStream, status, status.length, 10000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Bytes already stored for this ID: 0 means a full upload, and a value equal to the
            // file length means the seek lands at the end and nothing is sent.
            int currentSize = statusBuffer.getInt(BT_STATUS_MAGIC.length + 4);
            // The callback first receives the resumed size and then each chunk size, so summing
            // its arguments tracks how many bytes the device holds.
            if (progress != null)
                progress.progress(currentSize);

            // resume from the size already stored on the device
            byte[] fileBuffer = new byte[16384];
            RandomAccessFile randomAccessFile = new RandomAccessFile(soundFile, "r");
            randomAccessFile.seek(currentSize);
            int bytesRead;
            // Chunks of up to 16384 bytes: a 40000-byte file resumed at 10000 sends 16384 and then
            // 13616 bytes.
            while ((bytesRead = randomAccessFile.read(fileBuffer, 0, fileBuffer.length)) != -1) {
                if (progress != null) {
                    // A callback result of 0 stops before the current chunk is written; the method
                    // then flushes and returns normally, so a cancel looks like completion to the
                    // caller.
                    if (progress.progress(bytesRead) == 0)
                        break;
                }
                // Each chunk may take up to three minutes to write.
                writeWithTimeout(outputStream, fileBuffer, bytesRead, 3*60*1000);
            }
            randomAccessFile.close();

            outputStream.flush();
        }
        catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public void commandStreamMp3(InputStream mp3InputStream, ProgressCallback progress) throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];
        int sentBytes = 0;

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_STREAM_MP3;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            writeWithTimeout(outputStream, command, command.length, 1000);

            ret = readWithTimeout(inputStream, status, status.length, 1000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);
            }

            byte[] streamBuffer = new byte[4096];
            int bytesRead;
            // A read may fill less than the 4096-byte buffer, so only bytesRead bytes are written
            // each round, each within 10 seconds.
            while ((bytesRead = mp3InputStream.read(streamBuffer)) != -1) {
                if (progress != null) {
                    if (progress.progress(bytesRead) == 0)
                        break;
                }
                writeWithTimeout(outputStream, streamBuffer, bytesRead, 10000);
                sentBytes += bytesRead;
            }
            mp3InputStream.close();

            outputStream.flush();
        }
        catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public UsageData commandGetUsageData() throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];
        UsageData usageData = new UsageData();

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_GET_USAGE_DATA;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            writeWithTimeout(outputStream, command, command.length, 1000);

            ret = readWithTimeout(inputStream, status, status.length, 3000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);
            usageData.version = statusBuffer.getInt(BT_STATUS_MAGIC.length + 4);
            int readLength = statusBuffer.getInt(BT_STATUS_MAGIC.length + 8);

            // Outside 1..15999 no block is read and rawData is not assigned here, so it keeps the
            // value a new UsageData starts with.
            if (readLength > 0 && readLength < 16000) {
                usageData.rawData = new byte[readLength];
                int dataRet = readWithTimeout(inputStream, usageData.rawData, usageData.rawData.length, 5000);
                if (dataRet != usageData.rawData.length)
                    throw new IOException("Data receive error: " + dataRet);
            }

            return usageData;
        }
        catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public SensorData commandGetSensorData() throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];
        SensorData sensorData = new SensorData();

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_GET_SENSOR_DATA;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            writeWithTimeout(outputStream, command, command.length, 1000);

            ret = readWithTimeout(inputStream, status, status.length, 3000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);
            sensorData.version = statusBuffer.getInt(BT_STATUS_MAGIC.length + 4);
            int readLength = statusBuffer.getInt(BT_STATUS_MAGIC.length + 8);

            // Same 1..15999 bound as the usage block; a reported length of 512 reads exactly 512
            // bytes within 5 seconds.
            if (readLength > 0 && readLength < 16000) {
                sensorData.rawData = new byte[readLength];
                int dataRet = readWithTimeout(inputStream, sensorData.rawData, sensorData.rawData.length, 5000);
                if (dataRet != sensorData.rawData.length)
                    throw new IOException("Data receive error: " + dataRet);
            }

            return sensorData;
        }
        catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public void commandSetPlayState(PlayStateData playState) throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_SET_PLAY_STATE;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            // state is cast to int and volume written as an int, at 24 and 28; the four tone bytes
            // and randomPlay take one byte each at 32..36, and baseBrightness goes as a
            // little-endian float at 40, leaving 37..39 zero.
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 8, (int) playState.state);
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 12, playState.volume);
            command[BT_COMMAND_MAGIC.length + 16] = (byte) playState.bassTrebleControl.bass;
            command[BT_COMMAND_MAGIC.length + 17] = (byte) playState.bassTrebleControl.bassFreq;
            command[BT_COMMAND_MAGIC.length + 18] = (byte) playState.bassTrebleControl.treble;
            command[BT_COMMAND_MAGIC.length + 19] = (byte) playState.bassTrebleControl.trebleFreq;
            command[BT_COMMAND_MAGIC.length + 20] = (byte) playState.randomPlay;
            commandBuffer.putFloat(BT_COMMAND_MAGIC.length + 24, playState.baseBrightness);

            writeWithTimeout(outputStream, command, command.length, 3000);

            ret = readWithTimeout(inputStream, status, status.length, 3000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // The reply has its own layout: single bytes at 20, 21 and 22, volume as an int at 24,
            // bass byte at 28, treble byte at 30, brightness float at 32 and a timestamp at 36;
            // bassFreq and trebleFreq are not updated.
            playState.isPlaying = status[BT_STATUS_MAGIC.length + 4];
            playState.randomPlay = status[BT_STATUS_MAGIC.length + 5];
            playState.userColorMovieUpdated = status[BT_STATUS_MAGIC.length + 6];
            playState.volume = statusBuffer.getInt(BT_STATUS_MAGIC.length + 8);
            playState.bassTrebleControl.bass = status[BT_STATUS_MAGIC.length + 12];
            playState.bassTrebleControl.treble = status[BT_STATUS_MAGIC.length + 14];
            playState.baseBrightness = statusBuffer.getFloat(BT_STATUS_MAGIC.length + 16);
            // The timestamp is read as unsigned seconds and widened to long before multiplying by
            // 1000, which avoids int overflow; a raw 1000 becomes a Date 1000000 ms after the
            // epoch.
            playState.userColorMovieLoadDate = new Date((statusBuffer.getInt(BT_STATUS_MAGIC.length + 20) & 0xFFFFFFFFL) * 1000L);

        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public void commandGetColorMovieMetaDataV2(int type, ColorMovieMetaData.ColorMovieMetaDataParam colorMovieMetaDataParam) throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;
            int dataRet;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_GET_COLOR_MOVIE_META_DATA;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            // The caller's type goes to offset 24; this and commandGetColorMovieMetaData send the
            // same code and differ only in the record size they read back.
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 8, type);

            writeWithTimeout(outputStream, command, command.length, 3000);

            ret = readWithTimeout(inputStream, status, status.length, 3000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Flag byte at status offset 20, copied unchanged.
            colorMovieMetaDataParam.userColorMovieOutDated = status[BT_STATUS_MAGIC.length + 4];

            // The status gives no length for the records, so both sides must agree on
            // RAW_LENGTH_V2 and COLOR_MOVIE_COUNT; a mismatch leaves bytes on the stream or times
            // out.
            int dataLength = ColorMovieMetaData.RAW_LENGTH_V2 * ColorMovieMetaData.COLOR_MOVIE_COUNT;
            byte[] data = new byte[dataLength];
            dataRet = readWithTimeout(inputStream, data, dataLength, 3000);
            if (dataRet != dataLength)
                throw new IOException("Status receive error: " + dataRet);

            ByteBuffer dataBuffer = ByteBuffer.wrap(data);
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < ColorMovieMetaData.COLOR_MOVIE_COUNT; i++) {
                int recordOffset = i * ColorMovieMetaData.RAW_LENGTH_V2;

                // Per record: ID at +0, user ID at +4, creation seconds at +8, length at +12, all
                // unsigned 32-bit, then a type byte at +16.
                colorMovieMetaDataParam.colorMovieMetaData[i].colorMovieId = dataBuffer.getInt(recordOffset) & 0xFFFFFFFFL;
                colorMovieMetaDataParam.colorMovieMetaData[i].userId = dataBuffer.getInt(recordOffset + 4) & 0xFFFFFFFFL;
                long createDateRaw = dataBuffer.getInt(recordOffset + 8) & 0xFFFFFFFFL;
                // A zero creation time means no date and yields null rather than the epoch.
                colorMovieMetaDataParam.colorMovieMetaData[i].createDate = createDateRaw != 0 ? new Date(createDateRaw * 1000L) : null;
                colorMovieMetaDataParam.colorMovieMetaData[i].timeLength = dataBuffer.getInt(recordOffset + 12) & 0xFFFFFFFFL;
                colorMovieMetaDataParam.colorMovieMetaData[i].type = data[recordOffset + 16];

                // Title bytes +17 up to +84 (67 bytes) are decoded as ISO-8859-2 and cut at the
                // first NUL, so bytes 'A', 'b', 0 give "Ab". The leading-byte check matters
                // because splitting a string that is all NULs returns an empty array, which could
                // not be indexed.
                byte[] titleRaw = Arrays.copyOfRange(data, recordOffset + 17, recordOffset + 84);
                colorMovieMetaDataParam.colorMovieMetaData[i].title = titleRaw[0] != 0 ? new String(titleRaw, "ISO8859-2").split("\0")[0] : "";

                colorMovieMetaDataParam.colorMovieMetaData[i].username = "";
            }
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public void commandGetColorMovieMetaData(int type, ColorMovieMetaData.ColorMovieMetaDataParam colorMovieMetaDataParam) throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;
            int dataRet;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_GET_COLOR_MOVIE_META_DATA;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 8, type);

            writeWithTimeout(outputStream, command, command.length, 3000);

            ret = readWithTimeout(inputStream, status, status.length, 3000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);
            colorMovieMetaDataParam.userColorMovieOutDated = status[BT_STATUS_MAGIC.length + 4];

            // RAW_LENGTH records follow the status directly, read with the same 3-second limit as
            // the status.
            int dataLength = ColorMovieMetaData.RAW_LENGTH * ColorMovieMetaData.COLOR_MOVIE_COUNT;
            byte[] data = new byte[dataLength];
            dataRet = readWithTimeout(inputStream, data, dataLength, 3000);
            if (dataRet != dataLength)
                throw new IOException("Status receive error: " + dataRet);

            ByteBuffer dataBuffer = ByteBuffer.wrap(data);
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < ColorMovieMetaData.COLOR_MOVIE_COUNT; i++) {
                int recordOffset = i * ColorMovieMetaData.RAW_LENGTH;

                colorMovieMetaDataParam.colorMovieMetaData[i].colorMovieId = dataBuffer.getInt(recordOffset) & 0xFFFFFFFFL;
                colorMovieMetaDataParam.colorMovieMetaData[i].userId = dataBuffer.getInt(recordOffset + 4) & 0xFFFFFFFFL;
                long createDateRaw = dataBuffer.getInt(recordOffset + 8) & 0xFFFFFFFFL;
                colorMovieMetaDataParam.colorMovieMetaData[i].createDate = createDateRaw != 0 ? new Date(createDateRaw * 1000L) : null;
                colorMovieMetaDataParam.colorMovieMetaData[i].timeLength = dataBuffer.getInt(recordOffset + 12) & 0xFFFFFFFFL;
                colorMovieMetaDataParam.colorMovieMetaData[i].type = data[recordOffset + 16];

                byte[] titleRaw = Arrays.copyOfRange(data, recordOffset + 17, recordOffset + 84);
                colorMovieMetaDataParam.colorMovieMetaData[i].title = titleRaw[0] != 0 ? new String(titleRaw, "ISO8859-2").split("\0")[0] : "";

                // Username occupies +84 up to +116 and is decoded and NUL-trimmed like the title.
                byte[] usernameRaw = Arrays.copyOfRange(data, recordOffset + 84, recordOffset + 116);
                colorMovieMetaDataParam.colorMovieMetaData[i].username = usernameRaw[0] != 0 ? new String(usernameRaw, "ISO8859-2").split("\0")[0] : "";
            }
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public void commandUpdateFirmware(File fwFile, ProgressCallback progress) throws IOException {
        byte[] command = new byte[BT_COMMAND_LENGTH];
        byte[] status = new byte[BT_STATUS_LENGTH];

        if (mDevice == null)
            throw new IOException("Device not find");

        if (mSocket == null || !mSocket.isConnected()) {
            connect();
            try {
                Thread.sleep(WAIT_AFTER_CONNECT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = mSocket.getInputStream();
        OutputStream outputStream = mSocket.getOutputStream();

        try {
            int ret;

            ByteBuffer commandBuffer = ByteBuffer.wrap(command);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(BT_COMMAND_MAGIC, 0, command, 0, BT_COMMAND_MAGIC.length);
            command[BT_COMMAND_MAGIC.length] = COMMAND_CODE_UPDATE_FIRMWARE;
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 4, BT_PROTOCOL_VERSION);

            // The file size, cast to int, is the only parameter sent.
            commandBuffer.putInt(BT_COMMAND_MAGIC.length + 8, (int) fwFile.length());

            writeWithTimeout(outputStream, command, command.length, 1000);

            ret = readWithTimeout(inputStream, status, status.length, 10000);
            if (ret != BT_STATUS_LENGTH)
                throw new IOException("Status receive error: " + ret);

            if (!Arrays.equals(Arrays.copyOfRange(status, 0, BT_STATUS_MAGIC.length), BT_STATUS_MAGIC) ||
                    status[BT_STATUS_MAGIC.length] != command[BT_COMMAND_MAGIC.length] ||
                    status[BT_STATUS_MAGIC.length + 1] != COMMAND_STATUS_OK) {
                throw new IOException("Status error: " + status[BT_STATUS_MAGIC.length + 1]);
            }

            ByteBuffer statusBuffer = ByteBuffer.wrap(status);
            statusBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Progress starts with 0, then each chunk size is reported before that chunk is
            // written.
            if (progress != null)
                progress.progress(0);

            // 16 KB chunks, each allowed up to three minutes; the loop ends when the file is
            // exhausted.
            byte[] fileBuffer = new byte[16384];
            RandomAccessFile randomAccessFile = new RandomAccessFile(fwFile, "r");
            int bytesRead;
            while ((bytesRead = randomAccessFile.read(fileBuffer, 0, fileBuffer.length)) != -1) {
                if (progress != null)
                    progress.progress(bytesRead);
                writeWithTimeout(outputStream, fileBuffer, bytesRead, 3*60*1000);
            }
            randomAccessFile.close();

            outputStream.flush();
        }
        catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    /**
     * Only events for the selected device reach the listener: connected gives STATE_CONNECTED,
     * disconnected STATE_DISCONNECTED, found STATE_FOUND.
     */
    private final BroadcastReceiver deviceConnectionChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // EXTRA_DEVICE may be absent, hence the null check on device in every branch.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // Devices are matched by address string, since each broadcast carries its own
                // BluetoothDevice instance.
                if (mDevice != null && device != null && mDevice.getAddress().equals(device.getAddress())) {
                    //Specified device connected
                    mConnectionListener.connectionChanged(ConnectionListener.STATE_CONNECTED);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (mDevice != null && device != null && mDevice.getAddress().equals(device.getAddress())) {
                    //Specified device disconnected
                    mConnectionListener.connectionChanged(ConnectionListener.STATE_DISCONNECTED);
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (mDevice != null && device != null && mDevice.getAddress().equals(device.getAddress())) {
                    //Specified device found
                    mConnectionListener.connectionChanged(ConnectionListener.STATE_FOUND);
                } else if (device != null && checkWhetherOwnDevice(device)) {
                    // A found device that is not the selected one but lists SERVICE_UUID triggers
                    // a fresh selection; initDevice picks from the bonded list, so a found device
                    // that is not bonded is not selected this way.
                    initDevice();
                }
            }
        }
    };


    /**
     * Re-runs device selection when the adapter turns on; other states, off included, leave
     * mDevice and mSocket as they are.
     */
    private final BroadcastReceiver bluetoothAdapterStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR as the default means a missing extra matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        //Bluetooth enabled
                        initDevice();
                        break;
                }
            }
        }
    };
}
