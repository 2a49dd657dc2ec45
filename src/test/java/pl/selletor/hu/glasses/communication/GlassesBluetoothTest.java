package pl.selletor.hu.glasses.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.selletor.hu.glasses.models.ColorMovieMetaData;
import pl.selletor.hu.glasses.models.PlayListItemData;
import pl.selletor.hu.glasses.models.PlayStateData;
import pl.selletor.hu.glasses.stubs.BluetoothGlasses;
import pl.selletor.hu.glasses.stubs.GlassesDevice;
import pl.selletor.hu.glasses.stubs.Host;

/** The glasses commands through the GlassesBluetooth that the started service made. */
@RunWith(RobolectricTestRunner.class)
public class GlassesBluetoothTest {
    private GlassesDevice glasses;
    private GlassesBluetooth bluetooth;

    @Before
    public void startApp() {
        Host.start();
        glasses = Host.glasses;
        bluetooth = ReflectionHelpers.getField(Host.service, "mGlassesCommunication");
    }

    @Test
    public void batteryStateIsTheGlasses() throws IOException {
        glasses.batteryVoltage = 3.7f;
        BatteryState state = bluetooth.commandGetBatteryState();
        assertEquals(1, state.charging);
        assertEquals(3.7f, state.batteryVoltage, 0.0001f);
        assertEquals(0, state.mains);
    }

    private void assertFrameRejected(String message, int fault) throws IOException {
        Host.bluetooth.fault = fault;
        try {
            bluetooth.commandGetVersionNumber();
            fail(message);
        } catch (IOException expected) {
            assertNull("socket dropped", ReflectionHelpers.getField(bluetooth, "mSocket"));
            Host.await("the glasses to see the socket closed", () -> !Host.bluetooth.connected);
        }
    }

    @Test
    public void badMagicWrongEchoAndNonOkStatusThrowAndDropTheSocket() throws IOException {
        assertFrameRejected("bad magic", BluetoothGlasses.FAULT_MAGIC);
        assertFrameRejected("wrong echo", BluetoothGlasses.FAULT_ECHO);
        try {
            bluetooth.commandLoadColorMovies(new byte[10], 1);
            fail("non-OK status");
        } catch (IOException expected) {
            assertEquals("Status error: " + GlassesDevice.STATUS_ERROR_PARAMETER, expected.getMessage());
            assertNull(ReflectionHelpers.getField(bluetooth, "mSocket"));
            Host.await("the glasses to see the socket closed", () -> !Host.bluetooth.connected);
        }
        // the next command connects again
        assertEquals("1.0.0", bluetooth.commandGetVersionNumber().firmwareVersion);
    }

    @Test
    public void versionDataIsReadFromItsOffsets() throws IOException {
        DeviceVersion version = bluetooth.commandGetVersionNumber();
        assertEquals(3, version.protocolVersion);
        assertEquals(4711, version.deviceId);
        assertEquals("00:1A:7D:DA:71:13", version.bdAddress);
        assertEquals(2, version.hardwareVersionMajor);
        assertEquals(1, version.hardwareVersionMinor);
    }

    @Test
    public void metadataV1HasUserNamesV2NoneAndEmptySlotsNoDate() throws IOException {
        glasses.setRecord(1, 7, 8, 1690000000L, 10, "AB\0CD", "zoe");
        ColorMovieMetaData.ColorMovieMetaDataParam v1 = new ColorMovieMetaData.ColorMovieMetaDataParam();
        bluetooth.commandGetColorMovieMetaData(1, v1);
        assertEquals("Tavaszi fények", v1.colorMovieMetaData[0].title);
        assertEquals("anna", v1.colorMovieMetaData[0].username);
        assertEquals(185, v1.colorMovieMetaData[0].timeLength);
        assertEquals("AB", v1.colorMovieMetaData[1].title);
        assertNull(v1.colorMovieMetaData[4].createDate);
        assertEquals("", v1.colorMovieMetaData[4].title);

        glasses.protocolVersion = 2;
        ColorMovieMetaData.ColorMovieMetaDataParam v2 = new ColorMovieMetaData.ColorMovieMetaDataParam();
        bluetooth.commandGetColorMovieMetaDataV2(1, v2);
        assertEquals("Őszi köd", v2.colorMovieMetaData[2].title);
        assertEquals("", v2.colorMovieMetaData[2].username);
        assertEquals(1690200000000L, v2.colorMovieMetaData[2].createDate.getTime());
    }

    @Test
    public void playStateBitsChangeOnlyWhatTheyName() throws IOException {
        PlayStateData state = new PlayStateData();
        state.state = PlayStateData.PLAY_STATE_ABS_VOLUME | PlayStateData.PLAY_STATE_BASE_BRIGHTNESS;
        state.volume = 900;
        state.baseBrightness = 0.25f;
        state.bassTrebleControl.bass = 12;
        bluetooth.commandSetPlayState(state);
        assertEquals(900, state.volume);
        assertEquals(0.25f, state.baseBrightness, 0.0001f);
        assertEquals(7, state.bassTrebleControl.bass);

        state.state = PlayStateData.PLAY_STATE_PLAY_RANDOM;
        state.randomPlay = 3;
        bluetooth.commandSetPlayState(state);
        assertEquals(1, state.isPlaying);
        assertEquals(3, state.randomPlay);

        state.state = PlayStateData.PLAY_STATE_STOP | PlayStateData.PLAY_STATE_REL_VOLUME;
        state.volume = -100;
        bluetooth.commandSetPlayState(state);
        assertEquals(0, state.isPlaying);
        assertEquals(800, state.volume);
        assertEquals(1700000000000L, state.userColorMovieLoadDate.getTime());
    }

    @Test
    public void mp3ListPaddingIsReadAndDropped() throws IOException {
        for (long id = 1; id <= 19; id++) {
            glasses.sounds.put(id, new java.io.ByteArrayOutputStream());
            glasses.soundLengths.put(id, 0);
        }
        ArrayList<Long> list = bluetooth.commandGetMp3List();
        assertEquals(20, list.size());
        assertEquals(9001L, (long) list.get(0));
        assertEquals(19L, (long) list.get(19));
        // the 48 bytes of padding were read with the list, so the next reply is read whole
        assertEquals(4711, bluetooth.commandGetVersionNumber().deviceId);
    }

    @Test
    public void clockIsSentInBcd() throws IOException {
        bluetooth.commandSetDateTime();
        assertTrue(Math.abs(ChronoUnit.SECONDS.between(glasses.clock, LocalDateTime.now())) < 5);
        assertEquals(42, Bcd.bcdToDec8(0x42));
        assertEquals(0x59, Bcd.decToBcd8(59));
    }

    @Test
    public void playlistTimeText() {
        PlayListItemData item = new PlayListItemData();
        item.setTimeLength(3601);
        assertEquals("60:01", item.timeLengthString);
        item.setTimeLength(0);
        assertEquals("", item.timeLengthString);
    }
}
