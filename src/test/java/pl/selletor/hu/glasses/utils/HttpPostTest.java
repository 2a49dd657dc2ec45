package pl.selletor.hu.glasses.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.selletor.hu.glasses.communication.IOUtils;
import pl.selletor.hu.glasses.stubs.GlassesServer;

@RunWith(RobolectricTestRunner.class)
public class HttpPostTest {
    private static final String API = "https://api.glasses.example/szemuveg/v1/";
    private GlassesServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        server = GlassesServer.start();
    }

    private static ArrayList<HttpPost.PostData> hardware(String major, String minor) {
        ArrayList<HttpPost.PostData> params = new ArrayList<>();
        params.add(new HttpPost.PostData("hardwareMajor", major));
        params.add(new HttpPost.PostData("hardwareMinor", minor));
        return params;
    }

    @Test
    public void getFormAndByteBodiesAndErrorCodes() throws IOException {
        HttpPost.PostResponse get = HttpPost.postData(API + "?q=downloadSound&soundId=7002", null);
        assertEquals(0, get.errorCode);
        assertEquals(20000, get.responseLength);
        assertArrayEquals(server.sounds.get(7002L), IOUtils.toByteArray(get.inputStream));

        HttpPost.PostResponse form = HttpPost.postData(API + "native/get_last_fw_version", hardware("2", "1"));
        assertEquals("error=0&version=1.1.0&size=40000", new String(IOUtils.toByteArray(form.inputStream)));

        HttpPost.PostResponse bytes = HttpPost.postData(API + "?q=uploadUsageData&dataVersion=1", new byte[]{1, 2, 3});
        assertEquals(1234, ByteBuffer.wrap(IOUtils.toByteArray(bytes.inputStream)).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertArrayEquals(new byte[]{1, 2, 3}, server.uploads.get("uploadUsageData"));

        HttpPost.PostResponse missing = HttpPost.postData(API + "native/download_sound/1", null);
        assertEquals(404, missing.errorCode);
        assertNull(missing.inputStream);
    }

    @Test
    public void refusedRequestLogsInWithStoredCredentialsAndRetries() {
        server.requireLogin = true;
        assertEquals(403, HttpPost.postData(API + "native/get_last_fw_version", hardware("2", "1"), context).errorCode);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("userName", "anna").putString("password", "rossz").commit();
        assertEquals(403, HttpPost.postData(API + "native/get_last_fw_version", hardware("2", "1"), context).errorCode);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("password", "titok").commit();
        assertEquals(0, HttpPost.postData(API + "native/get_last_fw_version", hardware("2", "1"), context).errorCode);
    }

    /** The stand-in server's certificate, as a caller hands in its own CA. */
    private static InputStream ca() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, "changeit".toCharArray());
        }
        return new ByteArrayInputStream(store.getCertificate("stubs").getEncoded());
    }

    @Test
    public void aGivenCaServesTheLoginAndRetryAndOnlyTheHostsItNames() throws Exception {
        server.requireLogin = true;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("userName", "anna").putString("password", "titok").commit();
        assertEquals(0, HttpPost.postDataHttps(API + "native/get_last_fw_version", hardware("2", "1"), ca(), context).errorCode);

        // the certificate names no IP address
        assertEquals(-1, HttpPost.postDataHttps("https://127.0.0.1/szemuveg/v1/native/get_last_fw_version", hardware("2", "1"), ca()).errorCode);
    }

    @Test
    public void splitQueryDecodesKeysAndValues() throws IOException {
        Map<String, String> map = IOUtils.splitQuery("soundIds%5B0%5D=7&notification=Hello+world%21&path=a%2Fb%3Fc%3D1&empty=");
        assertEquals("7", map.get("soundIds[0]"));
        assertEquals("Hello world!", map.get("notification"));
        assertEquals("a/b?c=1", map.get("path"));
        assertEquals("", map.get("empty"));
    }
}
