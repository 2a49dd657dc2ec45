package pl.selletor.hu.glasses.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.selletor.hu.glasses.models.ColorMovieMetaData;
import pl.selletor.hu.glasses.models.PlayStateData;
import pl.selletor.hu.glasses.stubs.GlassesDevice;
import pl.selletor.hu.glasses.stubs.GlassesServer;
import pl.selletor.hu.glasses.stubs.Host;
import pl.selletor.hu.glasses.stubs.UsbGlassesConnection;

/** Job 12: GlassesUsb, which a caller creates instead of GlassesBluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbGlassesConnection.class)
public class GlassesUsbTest {
    private final GlassesDevice glasses = new GlassesDevice();
    private final GlassesUsb usb = new GlassesUsb(RuntimeEnvironment.getApplication());
    private UsbDevice usbDevice;

    @Before
    public void attachAndInit() throws Exception {
        usbDevice = UsbGlassesConnection.attach(glasses);
        usb.init();
        UsbGlassesConnection.grant(usbDevice);
        Host.idle(Duration.ZERO);
    }

    private File file(byte[] data) throws IOException {
        File file = File.createTempFile("usb", ".dat");
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void everyCommandRunsOverUsb() throws Exception {
        assertEquals("00:1A:7D:DA:71:13", usb.commandGetVersionNumber().bdAddress);
        assertEquals(3.9f, usb.commandGetBatteryState().batteryVoltage, 0.0001f);
        usb.commandSetDateTime();
        assertEquals(0, ChronoUnit.MINUTES.between(glasses.clock, LocalDateTime.now()), 1);
        usb.commandTestColor(0xFF336699);
        assertEquals(0xFF336699, glasses.testColor);

        PlayStateData state = new PlayStateData();
        state.state = PlayStateData.PLAY_STATE_PLAY_RANDOM | PlayStateData.PLAY_STATE_ABS_VOLUME;
        state.randomPlay = 1;
        state.volume = 640;
        usb.commandSetPlayState(state);
        assertEquals(1, glasses.isPlaying);
        assertEquals(640, state.volume);

        ColorMovieMetaData.ColorMovieMetaDataParam v1 = new ColorMovieMetaData.ColorMovieMetaDataParam();
        usb.commandGetColorMovieMetaData(1, v1);
        assertEquals("bela", v1.colorMovieMetaData[1].username);
        glasses.protocolVersion = 2;
        ColorMovieMetaData.ColorMovieMetaDataParam v2 = new ColorMovieMetaData.ColorMovieMetaDataParam();
        usb.commandGetColorMovieMetaDataV2(1, v2);
        assertEquals("Nyári eső", v2.colorMovieMetaData[1].title);

        byte[] sound = GlassesServer.image("snd", 40000);
        usb.commandLoadMp3(77, file(sound), n -> 1);
        assertArrayEquals(sound, glasses.sounds.get(77L).toByteArray());
        assertEquals(new ArrayList<>(java.util.List.of(9001L, 77L)), usb.commandGetMp3List());

        usb.commandStreamMp3(new ByteArrayInputStream(new byte[10000]), n -> 1);
        assertEquals(10000, glasses.streamed.size());
        usb.commandStreamMp3(new ByteArrayInputStream(new byte[10000]), n -> 0);
        assertEquals(10000, glasses.streamed.size());

        byte[] records = new GlassesDevice().records.clone();
        records[17] = 'X';
        usb.commandLoadColorMovies(records, 1);
        assertEquals("X", glasses.title(0).substring(0, 1));

        assertArrayEquals(glasses.usageData(), usb.commandGetUsageData().rawData);
        assertEquals(8, usb.commandGetSensorData().rawData.length);

        byte[] image = GlassesServer.image("2.0.0", 50000);
        usb.commandUpdateFirmware(file(image), n -> 1);
        assertEquals("2.0.0", glasses.firmwareVersion);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        Host.idle(Duration.ZERO);
        try {
            usb.commandGetBatteryState();
            fail();
        } catch (IOException e) {
            assertEquals("Device not find", e.getMessage());
        }
    }

    private void assertStatus(String message, Runnable setUp) {
        setUp.run();
        try {
            usb.commandGetVersionNumber();
            fail(message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void wrongEchoNonOkStatusAndShortTransferFail() throws IOException {
        assertStatus("Status error: 81", () -> UsbGlassesConnection.fault = UsbGlassesConnection.FAULT_ECHO);
        assertStatus("Status receive error: 32", () -> UsbGlassesConnection.fault = UsbGlassesConnection.FAULT_SHORT);
        try {
            usb.commandLoadColorMovies(new byte[10], 1);
            fail("non-OK status");
        } catch (IOException e) {
            assertEquals("Status error: 5", e.getMessage());
        }
    }

    @Test
    public void mp3ListComesWithoutPadding() throws IOException {
        for (long id = 1; id <= 19; id++) {
            glasses.sounds.put(id, new ByteArrayOutputStream());
            glasses.soundLengths.put(id, 0);
        }
        assertEquals(20, usb.commandGetMp3List().size());
    }
}
