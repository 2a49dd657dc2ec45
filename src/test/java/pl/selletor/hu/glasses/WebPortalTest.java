package pl.selletor.hu.glasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

public class WebPortalTest extends AppTest {
    private static final String PORTAL = "https://www.glasses-portal.example/szemuveg/v1/";

    @Test
    public void portalLinksCredentialsAndLogout() {
        WebView webView = portal(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(webView, PORTAL + "hirek?page=2");
        assertEquals(PORTAL + "hirek?page=2", shadowOf(webView).getLastLoadedUrl());

        // the portal page stores the credentials after its login
        ((WebFragment) shadowOf(webView).getJavascriptInterface("GlassesNative")).storeCredentials("anna", "ti\"tok");
        client.onPageFinished(webView, PORTAL + "profil");
        assertEquals("javascript:(function() { window.creditsFromNative = {username:\"anna\", password:\"ti\\\"tok\"};})()",
                shadowOf(webView).getLastLoadedUrl());

        for (String other : new String[]{"https://www.glasses-service.example/szemuveg/", "http://www.glasses-portal.example/szemuveg/",
                "https://www.glasses-portal.example/mas/"}) {
            client.shouldOverrideUrlLoading(webView, PORTAL);
            client.onPageFinished(webView, other);
            assertEquals(other, PORTAL, shadowOf(webView).getLastLoadedUrl());
        }

        client.shouldOverrideUrlLoading(webView, PORTAL + "?q=logout");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertNull(preferences.getString("userName", null));
        assertNull(preferences.getString("password", null));
        assertEquals(PORTAL + "?q=logout", shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, PORTAL + "?q=logout");
        assertEquals(PORTAL + "?q=logout", shadowOf(webView).getLastLoadedUrl());
    }
}
