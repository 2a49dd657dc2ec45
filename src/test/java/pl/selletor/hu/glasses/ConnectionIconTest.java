/*
 * Checks the toolbar connection icon. The disconnect item shows bt_disabled and keeps it when the
 * glasses' own disconnect follows, and connect brings back bt_icon and rereads the volume. A
 * failed play command shows bt_icon_not_connected, and while disabled a play tap leaves the
 * glasses not playing.
 */
package pl.selletor.hu.glasses;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import pl.selletor.hu.glasses.stubs.BluetoothGlasses;
import pl.selletor.hu.glasses.stubs.Host;

public class ConnectionIconTest extends AppTest {

    @Test
    public void disconnectItemDisablesAndConnectItemEnablesAgain() {
        tapMenu(R.id.action_bt_disconnect);
        Host.await("disabled icon", () -> connectionIcon().equals("bt_disabled"));
        // the glasses' ACL disconnect arrives too, but a disabled state is kept
        Host.idle(java.time.Duration.ofMillis(300));
        assertEquals("bt_disabled", connectionIcon());

        // Set before reconnecting, so a seek bar at 123 proves the play state was read again.
        glasses.volume = 123;
        tapMenu(R.id.action_connect);
        Host.await("connected icon", () -> connectionIcon().equals("bt_icon"));
        Host.await("refreshed play state", () -> ((android.widget.SeekBar) activity.findViewById(R.id.seekBarVolume)).getProgress() == 123);
    }

    @Test
    public void aFailedPlayStateShowsNotConnected() {
        Host.bluetooth.fault = BluetoothGlasses.FAULT_ECHO;
        activity.findViewById(R.id.button_play).performClick();
        Host.await("not-connected icon", () -> connectionIcon().equals("bt_icon_not_connected"));
    }

    @Test
    public void whileDisabledNothingIsSentToTheGlasses() {
        tapMenu(R.id.action_bt_disconnect);
        activity.findViewById(R.id.button_play).performClick();
        Host.idle(java.time.Duration.ofMillis(500));
        assertEquals(0, glasses.isPlaying);
    }
}
