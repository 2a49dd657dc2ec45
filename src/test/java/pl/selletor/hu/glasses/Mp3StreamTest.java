/*
 * Tests MP3 streaming to the glasses through the radio list and through the service's
 * startStreamMp3 and stopStreamMp3. Progress is judged from glasses.streamed. growing waits for
 * more than 8192 new bytes, and stopped idles 600 ms twice and requires the count not to change
 * during the second period. The tests tell the two stations apart by the last streamed byte: 'e'
 * after the first and 'k' after the second.
 */
package pl.selletor.hu.glasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;

import pl.selletor.hu.glasses.models.StreamData;

import pl.selletor.hu.glasses.stubs.Host;

public class Mp3StreamTest extends AppTest {

    private int streamed() {
        return glasses.streamed.size();
    }

    private byte lastStreamed() {
        byte[] bytes = glasses.streamed.toByteArray();
        return bytes[bytes.length - 1];
    }

    private void growing(String what) {
        int before = streamed();
        // With 10000 bytes already streamed, the wait ends once more than 18192 have arrived.
        Host.await(what, () -> streamed() > before + 8192);
    }

    private void stopped() {
        // The first 600 ms lets bytes already on their way arrive; only the second window must add
        // nothing.
        Host.idle(Duration.ofMillis(600));
        int after = streamed();
        Host.idle(Duration.ofMillis(600));
        assertEquals(after, streamed());
    }

    @Test
    public void streamsTheTappedRadioToTheGlassesAndStopsRestartsAndSwitches() {
        tapMenu(R.id.action_mp3_stream);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals("Egyes rádió", text(list.getAdapter().getView(0, null, list), android.R.id.text1));

        list.performItemClick(null, 0, 0);
        growing("first stream's bytes");
        assertEquals('e', lastStreamed());
        Host.await("played name", () -> text(activity.getWindow().getDecorView(), R.id.text_played).equals("Egyes rádió"));

        // Stop followed by play restarts the same station, whose bytes must grow again.
        activity.findViewById(R.id.button_stop).performClick();
        stopped();

        activity.findViewById(R.id.button_play).performClick();
        growing("restarted stream");

        list.performItemClick(null, 1, 1);
        Host.await("second stream", () -> lastStreamed() == 'k');
        Host.await("played name", () -> text(activity.getWindow().getDecorView(), R.id.text_played).equals("Kettes rádió"));
        activity.findViewById(R.id.button_stop).performClick();
        stopped();

        // the next two commands after a stream both reach the glasses
        activity.onBackPressed();
        tapMenu(R.id.action_color_test);
        list = (ListView) activity.findViewById(R.id.listView);
        list.performItemClick(null, 2, 2);
        Host.await("blue on the glasses", () -> glasses.testColor == 0xFF0000FF);
        Host.idle(Duration.ofMillis(500)); // a tap while the last colour is still sent is skipped
        list.performItemClick(null, 1, 1);
        Host.await("green on the glasses", () -> glasses.testColor == 0xFF00FF00);
    }

    private int radioRequests(String path) {
        synchronized (Host.server) {
            // Counts exact matches of host plus path while holding the server stub's monitor.
            return (int) Host.server.requests.stream().filter(r -> r.equals("radio.glasses-streams.example" + path)).count();
        }
    }

    private java.util.List<Integer> results;

    private void listen() {
        results = broadcasts(CommunicationService.ACTION_MP3_STREAM_POST_EXECUTE);
    }

    @Test
    public void theSameStreamAgainKeepsRunningAndNoneRestartsIt() {
        listen();
        StreamData radio = new StreamData("Egyes rádió", "http://radio.glasses-streams.example/egyes.mp3");
        Host.service.startStreamMp3(radio);
        growing("stream");
        // Starting the station that already plays keeps its stream, so /egyes.mp3 is requested
        // once.
        Host.service.startStreamMp3(radio);
        growing("same stream");
        assertEquals(1, radioRequests("/egyes.mp3"));

        // A null StreamData restarts the current station, which shows up as a second request.
        Host.service.startStreamMp3(null);
        Host.await("restart", () -> radioRequests("/egyes.mp3") == 2);
        growing("restarted stream");
        Host.service.stopStreamMp3();
        stopped();
        // the cancelled tasks report no result
        assertTrue(results.isEmpty());
    }

    @Test
    public void glassesRefusingTheStreamEndInDeviceErrorAndAMissingStreamInServerError() {
        listen();
        // With FAULT_ECHO the glasses refuse the stream and the result is -2.
        Host.bluetooth.fault = pl.selletor.hu.glasses.stubs.BluetoothGlasses.FAULT_ECHO;
        Host.service.startStreamMp3(new StreamData("Egyes rádió", "http://radio.glasses-streams.example/egyes.mp3"));
        Host.await("result", () -> results.size() == 1);
        assertEquals(-2, (int) results.get(0));

        // A path the radio stub does not serve gives -3, and across both failures no byte reaches
        // the glasses.
        Host.service.startStreamMp3(new StreamData("Nincs", "http://radio.glasses-streams.example/nincs.mp3"));
        Host.await("result", () -> results.size() == 2);
        assertEquals(-3, (int) results.get(1));
        assertEquals(0, streamed());
    }

    @Test
    public void whileDisabledNothingIsStreamed() {
        // While disabled, a tapped station streams nothing within 1.5 s and shows no played name.
        tapMenu(R.id.action_bt_disconnect);
        tapMenu(R.id.action_mp3_stream);
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Host.idle(Duration.ofMillis(1500));
        assertEquals(0, streamed());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.text_played).isEmpty());
    }
}
