/*
 * Follows one server event from notification to removal. The service's poll posts it under
 * NOTIFICATION_ID_BACKGROUND_EVENT, and sending its content intent opens MainActivity on the
 * event's portal path. A remove_notification link clears it only when both type and content_id
 * match. The test also checks that stopping and resuming the reopened activity keeps the last
 * page, and that onDestroy cancels the polling task.
 */
package pl.selletor.hu.glasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import pl.selletor.hu.glasses.stubs.GlassesServer;
import pl.selletor.hu.glasses.stubs.Host;

public class NotificationTest extends AppTest {

    private Notification shown() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(CommunicationService.NOTIFICATION_ID_BACKGROUND_EVENT);
    }

    private void clickLink(WebView webView, String query) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, CommunicationService.SERVER_URL + "?" + query);
    }

    /** Jobs 8 and 7: the first poll posts the server's event; a tap opens it; a portal link removes it. */
    @Test
    public void serverEventIsNotifiedOpenedAndRemoved() throws Exception {
        // The last argument is a time in seconds since the epoch, 100 s from now.
        Host.server.events.add(new GlassesServer.Event(1, 77, "Új tartalom", "tartalom/77", System.currentTimeMillis() / 1000 + 100));
        Host.await("the first poll's notification", () -> shown() != null);
        assertEquals("Új tartalom", shadowOf(shown()).getContentText());

        // The first activity is paused and stopped, and the started activity is built by hand from
        // the recorded intent, because Robolectric records activity starts without launching them.
        Host.main.pause().stop();
        shown().contentIntent.send();
        Host.idle(java.time.Duration.ZERO);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> reopened = Robolectric.buildActivity(MainActivity.class, opened).setup();
        Host.idle(java.time.Duration.ZERO);
        WebView webView = portal(reopened.get());
        assertEquals(CommunicationService.SERVER_URL + "tartalom/77", shadowOf(webView).getLastLoadedUrl());

        // content_id 78 does not match, and the next link has no type, so only the third link
        // removes the notification.
        clickLink(webView, "q=remove_notification&type=1&content_id=78");
        assertNotNull(shown());
        clickLink(webView, "q=remove_notification&content_id=77");
        assertNotNull(shown());
        clickLink(webView, "q=remove_notification&type=1&content_id=77");
        assertNull(shown());

        // leaving the app and coming back keeps the page that the user went on to
        clickLink(webView, "q=hirek");
        reopened.pause().stop().start().resume();
        Host.idle(java.time.Duration.ZERO);
        assertEquals(CommunicationService.SERVER_URL + "?q=hirek", shadowOf(portal(reopened.get())).getLastLoadedUrl());

        // polling ends with the service
        android.os.AsyncTask<?, ?, ?> polling = ReflectionHelpers.getField(Host.service, "mBackgroundTask");
        Host.service.onDestroy();
        assertTrue(polling.isCancelled());
    }
}
