package pl.selletor.hu.glasses.communication;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.selletor.hu.glasses.stubs.GlassesServer;
import pl.selletor.hu.glasses.stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    private final GlassesServer server = GlassesServer.start();
    private final List<Long> published = Collections.synchronizedList(new ArrayList<>());
    private volatile Thread thread;
    private final long now = System.currentTimeMillis() / 1000;

    private class Task extends BackgroundTask {
        @Override
        protected Integer doInBackground(BackgroundTaskParam... params) {
            thread = Thread.currentThread();
            return super.doInBackground(params);
        }

        @Override
        protected void onProgressUpdate(BackgroundTaskEvent... values) {
            for (BackgroundTaskEvent event : values) {
                published.add(event.contentId);
            }
        }
    }

    private int polls() {
        synchronized (server) {
            return (int) server.requests.stream().filter(r -> r.endsWith("get_background_data")).count();
        }
    }

    /** An interrupt ends the task's 30 s wait, so each call makes one poll at once. */
    private void poll() {
        int before = polls();
        Host.await("task thread", () -> thread != null);
        thread.interrupt();
        Host.await("a poll", () -> polls() > before);
        Host.idle(java.time.Duration.ofMillis(300));
    }

    private Task start() {
        Task task = new Task();
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new BackgroundTask.BackgroundTaskParam(RuntimeEnvironment.getApplication(), null));
        return task;
    }

    @Test
    public void eachEventIsPublishedOnceAsTheTimeMovesToItsStart() {
        server.events.add(new GlassesServer.Event(1, 11, "a", "p/11", now + 10));
        server.events.add(new GlassesServer.Event(1, 12, "b", "p/12", now + 20));
        Task task = start();
        poll();
        poll();
        poll();
        task.cancel(true);
        assertEquals(List.of(11L, 12L), published);
    }

    @Test
    public void otherTypesAndMissingFieldsAreDropped() {
        server.events.add(new GlassesServer.Event(2, 21, "a", "p/21", now + 10));
        Task task = start();
        poll();
        server.events.set(0, new GlassesServer.Event(1, 22, "a", null, now + 10));
        poll();
        server.events.set(0, new GlassesServer.Event(1, 23, null, "p/23", now + 10));
        poll();
        server.events.set(0, new GlassesServer.Event(1, 0, "a", "p/0", now + 10));
        poll();
        task.cancel(true);
        assertEquals(List.of(), published);
    }
}
