package pl.selletor.hu.glasses.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.selletor.hu.glasses.CommunicationService;
import pl.selletor.hu.glasses.LogoActivity;
import pl.selletor.hu.glasses.MainActivity;

/**
 * STAND-IN for the Android system's part in starting the app (Robolectric does not create
 * services or launch the activities that the app starts): brings the server and glasses stand-ins
 * up, creates
 * CommunicationService and hands its binder to every bindService, launches LogoActivity, lets its
 * 250 ms task run and launches the MainActivity that it starts.
 */
public class Host {
    public static GlassesDevice glasses;
    public static BluetoothGlasses bluetooth;
    public static CommunicationService service;
    public static GlassesServer server;
    public static ActivityController<MainActivity> main;

    public static MainActivity start() {
        return start(new GlassesDevice());
    }

    public static MainActivity start(GlassesDevice device) {
        if (service != null) {
            service.stopBackgroundTask(); // the previous run's service is gone with its process
        }
        server = GlassesServer.start();
        glasses = device;
        bluetooth = BluetoothGlasses.start(device);
        Application app = RuntimeEnvironment.getApplication();
        Intent serviceIntent = new Intent(app, CommunicationService.class);
        service = Robolectric.buildService(CommunicationService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommunicationService.class), service.onBind(serviceIntent));

        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();
        idle(Duration.ofMillis(250));
        Intent next = shadowOf(app).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        logo.pause().stop().destroy();
        settle();
        return main.get();
    }

    /** Waits until the play panel's requests to the glasses are answered and no new one follows. */
    public static void settle() {
        for (int round = 0; round < 3; round++) {
            await("the play-state task", () -> {
                android.os.AsyncTask<?, ?, ?> task = org.robolectric.util.ReflectionHelpers.getField(service, "mSetPlayStateTask");
                return task == null || task.getStatus() == android.os.AsyncTask.Status.FINISHED;
            });
            idle(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper for this long, in real time too, as the app's threads go on. */
    public static void idle(Duration duration) {
        long end = System.currentTimeMillis() + duration.toMillis();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, duration.toMillis())));
            if (System.currentTimeMillis() < end) {
                sleep(10);
            }
        } while (System.currentTimeMillis() < end);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, as the app's threads finish their work. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 40000;
        while (true) {
            idle(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }
}
