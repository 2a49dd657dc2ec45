package pl.selletor.hu.glasses.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

    @Test
    public void splitQueryDecodesKeysAndValues() throws IOException {
        Map<String, String> map = IOUtils.splitQuery("soundIds%5B0%5D=7&notification=Hello+world%21&path=a%2Fb%3Fc%3D1&empty=");
        assertEquals("7", map.get("soundIds[0]"));
        assertEquals("Hello world!", map.get("notification"));
        assertEquals("a/b?c=1", map.get("path"));
        assertEquals("", map.get("empty"));
    }
}
