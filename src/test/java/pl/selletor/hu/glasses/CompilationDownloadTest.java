/*
 * Tests the compilation download started when the portal follows a link with
 * q=download_humet_compilation. The test passes the link straight to the WebView client and
 * records the progress and result broadcasts. The cases are a full run, glasses with no usage
 * data, a disabled connection, and three failures, each of which ends with result -3.
 */
package pl.selletor.hu.glasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.selletor.hu.glasses.stubs.GlassesServer;
import pl.selletor.hu.glasses.stubs.Host;

public class CompilationDownloadTest extends AppTest {
    private List<Integer> progress;
    private List<Integer> results;

    /**
     * Both receivers are registered before the link is followed, so no broadcast is missed.
     */
    private void clickLink(String query) {
        progress = broadcasts(CommunicationService.ACTION_DOWNLOAD_DATA_PROGRESS_UPDATE);
        results = broadcasts(CommunicationService.ACTION_DOWNLOAD_DATA_POST_EXECUTE);
        WebView webView = portal(activity);
        // Hands the client SERVER_URL plus "?" and the query, as when the page follows a link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, CommunicationService.SERVER_URL + "?" + query);
    }

    private int result() {
        Host.await("the download's result", () -> !results.isEmpty());
        // Only the first result broadcast is read, since each test starts a single download.
        return results.get(0);
    }

    private boolean vibrated() {
        // True when the shadow's last vibration lasted 300 ms; the tests expect this both for a
        // finished download and for a refused link.
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 300;
    }

    @Test
    public void portalLinkLoadsTheCompilationIntoTheGlasses() {
        // Copied before the download, so the comparison below shows the existing sound's bytes
        // were left untouched.
        byte[] heldSound = glasses.sounds.get(9001L).toByteArray();
        clickLink("q=download_humet_compilation&scId0=501&scId1=0&scId2=502&scId4=503");
        assertEquals(0, result());
        assertTrue(vibrated());
        assertTrue(progress.size() > 2);
        assertArrayEquals(Host.server.sounds.get(7001L), glasses.sounds.get(7001L).toByteArray());
        assertArrayEquals(Host.server.sounds.get(7002L), glasses.sounds.get(7002L).toByteArray());
        // a sound already on the glasses is neither downloaded nor loaded again
        assertArrayEquals(heldSound, glasses.sounds.get(9001L).toByteArray());
        assertFalse(Host.server.requests.contains("www.glasses-service.example/szemuveg/v1/native/download_sound/9001"));
        assertArrayEquals(glasses.usageData(), Host.server.uploads.get("usageData"));

        tapMenu(R.id.action_connect);
        // After reconnecting, the list shows slot numbers as position plus one: slots 0, 2 and 4
        // get titles, while 1 (scId1=0) and 3 (never sent) stay empty.
        Host.await("new titles", () -> text(row(0), R.id.textViewMainTitle).equals("1. Csillagok"));
        assertEquals("", text(row(1), R.id.textViewMainTitle));
        assertEquals("3. Hullámok", text(row(2), R.id.textViewMainTitle));
        assertEquals("", text(row(3), R.id.textViewMainTitle));
        assertEquals("5. Tűzijáték", text(row(4), R.id.textViewMainTitle));
    }

    @Test
    public void glassesWithoutUsageDataStillGetTheCompilation() {
        // With every play count zero, the usage upload is empty, yet the compilation still reaches
        // slot 0.
        java.util.Arrays.fill(glasses.playCounts, 0);
        clickLink("q=download_humet_compilation&scId0=501");
        assertEquals(0, result());
        assertEquals(0, Host.server.uploads.get("usageData").length);
        assertEquals("Csillagok", glasses.title(0));
    }

    @Test
    public void whileDisabledTheLinkShowsAToastAndVibrates() {
        tapMenu(R.id.action_bt_disconnect);
        clickLink("q=download_humet_compilation&scId0=501");
        assertEquals(activity.getString(R.string.error_device_communication_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(vibrated());
        // Slot 0 keeps its earlier title, so nothing was loaded.
        assertEquals("Tavaszi fények", glasses.title(0));
    }

    @Test
    public void anErrorReplyEndsWithServerError() {
        clickLink("q=download_humet_compilation&scId0=999");
        assertEquals(-3, result());
    }

    @Test
    public void aMissingSoundSizeEndsWithServerError() {
        // Without sound 7002 on the server, compilation 502 cannot be completed; the result is -3
        // and slot 0 is unchanged.
        Host.server.sounds.remove(7002L);
        clickLink("q=download_humet_compilation&scId0=502");
        assertEquals(-3, result());
        assertEquals("Tavaszi fények", glasses.title(0));
    }

    @Test
    public void aFailedSoundDownloadEndsWithServerError() {
        // The test expects the glasses to hold no sound 7001 afterwards, so a partly received
        // sound is not kept.
        Host.server.lostSounds.add(7001L);
        clickLink("q=download_humet_compilation&scId0=501");
        assertEquals(-3, result());
        assertFalse(glasses.sounds.containsKey(7001L));
    }
}
