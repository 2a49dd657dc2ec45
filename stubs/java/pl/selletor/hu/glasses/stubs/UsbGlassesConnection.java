package pl.selletor.hu.glasses.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the glasses on USB (a device these machines lack): a device with vendor id 1240 and
 * product id 84 whose interface 0 has bulk endpoints 2 (IN) and 3 (OUT), and a shadow of
 * UsbDeviceConnection that is the device's end of the bulk transfers. It answers GlassesUsb's
 * 64-byte frames (code at 0, version at 4, parameters at 8) through GlassesDevice, then each
 * command's data phase. Register it with @Config(shadows = UsbGlassesConnection.class).
 */
@Implements(UsbDeviceConnection.class)
public class UsbGlassesConnection {
    public static final int FAULT_ECHO = 1, FAULT_SHORT = 2;

    public static GlassesDevice device;
    /** A fault for the next status frame: a wrong echoed code, or a short transfer. */
    public static volatile int fault;
    private byte[] toHost = new byte[0];
    private int toHostOffset;
    private int dataIn;

    /** The host's part: attaches the device and grants the permission that the app asks for. */
    public static UsbDevice attach(GlassesDevice glasses) {
        device = glasses;
        fault = 0;
        UsbInterface usbInterface = new UsbInterface(0, 0, "glasses", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x03, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "glasses", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 1240, 84, 0, 0, 0, "maker", "glasses", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
        return usbDevice;
    }

    public static void grant(UsbDevice usbDevice) throws PendingIntent.CanceledException {
        Context context = RuntimeEnvironment.getApplication();
        PendingIntent.getBroadcast(context, 0, new Intent("USB_PERMISSION"), 0).send(context, 0,
                new Intent().putExtra(UsbManager.EXTRA_DEVICE, usbDevice).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            int n = Math.min(length, toHost.length - toHostOffset);
            System.arraycopy(toHost, toHostOffset, buffer, 0, n);
            toHostOffset += n;
            return n;
        }
        if (dataIn != 0) {
            device.dataIn(buffer, 0, length);
            dataIn -= dataIn > 0 ? length : 0;
            return length;
        }
        if (length != 64) {
            return -1;
        }
        byte[] status = device.command(Arrays.copyOf(buffer, 64), 0);
        byte[] out = device.dataOut;
        if ((buffer[0] & 0xFF) == 0x70 && out.length % 64 != 0) {
            out = Arrays.copyOf(out, (out.length / 64 + 1) * 64); // metadata in whole 64-byte packets
        }
        boolean ok = status[1] == GlassesDevice.STATUS_OK;
        if (fault == FAULT_ECHO) status[0]++;
        toHost = ok ? concat(status, out) : status;
        if (fault == FAULT_SHORT) toHost = Arrays.copyOf(status, 32);
        fault = 0;
        toHostOffset = 0;
        dataIn = ok ? device.dataInLength : 0;
        return length;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
