/*
 * Calls the service's downloadData directly and records the progress and result broadcasts. The
 * tests cover a full run: usage upload, sound download, titles in slots 0 and 1, and a 300 ms
 * vibration. They also check that a second call made during a running download is dropped, and
 * that cancelling leaves the glasses unchanged with no result. A reply whose length differs from
 * Content-Length gives -2.
 */
package pl.selletor.hu.glasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pl.selletor.hu.glasses.stubs.Host;

/** Job 11: a call of the bound service, which nothing in the app makes yet. */
public class DataDownloadTest extends AppTest {
    private List<Integer> progress;
    private List<Integer> results;

    private void download(String... ids) {
        progress = broadcasts(CommunicationService.ACTION_DOWNLOAD_DATA_PROGRESS_UPDATE);
        results = broadcasts(CommunicationService.ACTION_DOWNLOAD_DATA_POST_EXECUTE);
        Host.service.downloadData(new ArrayList<>(Arrays.asList(ids)));
    }

    private int requests(String query) {
        // Counts the logged requests ending in the query while holding the server stub's monitor.
        synchronized (Host.server) {
            return (int) Host.server.requests.stream().filter(r -> r.endsWith(query)).count();
        }
    }

    @Test
    public void uploadsUsageAndLoadsSoundsAndMoviesOnce() {
        download("502", "503");
        // Issued right away while the first call still runs; the later checks show slots holding
        // only 502 and 503 and a single q=downloadCompilation request.
        download("501");
        Host.await("result", () -> !results.isEmpty());
        assertEquals(0, (int) results.get(0));
        assertTrue(progress.size() > 2);
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertArrayEquals(glasses.usageData(), Host.server.uploads.get("uploadUsageData"));
        assertArrayEquals(Host.server.sounds.get(7002L), glasses.sounds.get(7002L).toByteArray());
        // Sound 9001 is already on the glasses, so no request names it.
        assertEquals(0, requests("soundId=9001"));
        assertEquals("Hullámok", glasses.title(0));
        assertEquals("Tűzijáték", glasses.title(1));
        // the second call came while the first ran, and was dropped
        assertEquals(1, requests("q=downloadCompilation"));
    }

    @Test
    public void cancelStopsItBeforeTheMoviesAreLoaded() {
        download("501", "502");
        Host.service.cancelDownloadData();
        // Idling 8 s gives any remaining work time to run, so an unchanged slot 0 and no result
        // show the cancel held.
        Host.idle(Duration.ofMillis(8000));
        assertEquals("Tavaszi fények", glasses.title(0));
        assertTrue(results.isEmpty());
    }

    @Test
    public void aLengthOtherThanContentLengthEndsInAnError() {
        Host.server.chunked = true;
        download("501");
        Host.await("result", () -> !results.isEmpty());
        assertEquals(-2, (int) results.get(0));
        assertEquals("Tavaszi fények", glasses.title(0));
    }
}
