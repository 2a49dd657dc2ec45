/*
 * Tests the firmware screen opened from the toolbar. The screen shows device details and the
 * current and latest firmware versions, and it enables the update button only for a newer server
 * image. After confirmation it writes that image to the glasses while showing download progress.
 * openAndConfirm waits for the latest version, can replace the server's image, then presses the
 * button and the dialog's positive button. Other cases check the texts shown for a missing image,
 * a required login and a FAULT_MAGIC device fault.
 */
package pl.selletor.hu.glasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pl.selletor.hu.glasses.stubs.BluetoothGlasses;
import pl.selletor.hu.glasses.stubs.GlassesServer;
import pl.selletor.hu.glasses.stubs.Host;

public class FirmwareUpdateTest extends AppTest {

    private String info() {
        return text(activity.getWindow().getDecorView(), R.id.firmwareInfo);
    }

    private View button() {
        return activity.findViewById(R.id.firmwareUpdateButton);
    }

    private boolean fwItemVisible() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_fw_update).isVisible();
    }

    private void openAndConfirm(byte[] imageChangedMeanwhile) {
        tapMenu(R.id.action_fw_update);
        Host.await("latest version", () -> info().contains("Legfrissebb firmware verzió: 1.1.0"));
        if (imageChangedMeanwhile != null) {
            // The image is replaced only after the screen has shown version 1.1.0, so the update
            // downloads an image other than the one whose details were read.
            Host.server.firmware.put("2.1", imageChangedMeanwhile);
        }
        button().performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsVersionsAndUpdatesTheGlasses() {
        openAndConfirm(null);
        assertTrue(info().contains("Hardware verzió: 2.1\nBluetooth cím: 00:1A:7D:DA:71:13\nDId: 4711\nProtokoll verzió: 3"));
        assertTrue(info().contains("Aktuális firmware verzió: 1.0.0"));
        // The firmware menu item stays hidden while this screen is shown and reappears after going
        // back.
        assertFalse(fwItemVisible());

        Host.await("end text", () -> info().contains(activity.getString(R.string.firmware_update_end_text)));
        assertArrayEquals(Host.server.firmware.get("2.1"), glasses.firmware);
        assertEquals("1.1.0", glasses.firmwareVersion);
        // Progress above 50 and a "Letöltés N %" line show that download progress was reported.
        assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() > 50);
        assertTrue(text(activity.getWindow().getDecorView(), R.id.text1).matches("Letöltés \\d+ %"));
        assertFalse(button().isEnabled());

        activity.onBackPressed();
        Host.idle(java.time.Duration.ZERO);
        assertTrue(fwItemVisible());
    }

    @Test
    public void sameVersionLeavesTheButtonDisabled() {
        // The server image carries 1.0.0, the same as the glasses' current version, so nothing
        // newer is offered.
        Host.server.firmware.put("2.1", GlassesServer.image("1.0.0", 100));
        tapMenu(R.id.action_fw_update);
        Host.await("latest version", () -> info().contains("Legfrissebb firmware verzió: 1.0.0"));
        assertFalse(button().isEnabled());
    }

    @Test
    public void serverErrorHttpErrorAndDeviceErrorShowTheirText() {
        // Three failures follow in turn, each left with back: no images on the server, a server
        // requiring login, then a glasses fault.
        Host.server.firmware.clear();
        tapMenu(R.id.action_fw_update);
        Host.await("server error", () -> info().equals(activity.getString(R.string.error_server_communication)));
        assertFalse(button().isEnabled());
        activity.onBackPressed();

        Host.server.reset();
        Host.server.requireLogin = true;
        tapMenu(R.id.action_fw_update);
        Host.await("server error", () -> info().equals(activity.getString(R.string.error_server_communication)));
        activity.onBackPressed();

        Host.server.requireLogin = false;
        Host.bluetooth.fault = BluetoothGlasses.FAULT_MAGIC;
        tapMenu(R.id.action_fw_update);
        Host.await("device error", () -> info().equals(activity.getString(R.string.error_device_communication)));
        assertFalse(button().isEnabled());
    }

    @Test
    public void aDownloadOfAnotherLengthEndsWithItsCodeAndAllowsARetry() {
        openAndConfirm(GlassesServer.image("1.1.0", 1000));
        // The error text ends with code -3, the button is enabled again for a retry, and the
        // glasses keep 1.0.0.
        Host.await("error text", () -> info().contains(activity.getString(R.string.firmware_update_error_text) + "-3"));
        assertTrue(button().isEnabled());
        assertEquals("1.0.0", glasses.firmwareVersion);
    }
}
