package org.vp.android.apps.search;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.vp.android.apps.search.common.activities.DefaultActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's host: starts the replacement server, starts the launcher as Android
 * does, and starts the activities that the app asks for. It does the host's part and no more.
 */
public final class AppHost {

    private AppHost() {
    }

    private static vpserver.ApiServer server;

    /** Starts the replacement server; waits while another run on this machine holds its port. */
    public static void startServer() throws java.io.IOException, InterruptedException {
        long end = System.currentTimeMillis() + 300000;
        while (server == null) {
            try {
                server = vpserver.ApiServer.start(vpserver.ApiServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** The running server's data and state. */
    public static vpserver.Store store() {
        return server.store;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper while the app's background work goes on, until cond holds. The
     * device's clock moves on with the wall clock, so delayed messages come due as on a device.
     */
    public static boolean waitFor(long millis, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Starts the launcher activity and follows the app until it starts an activity of type cls. */
    public static <T extends Activity> T launch(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, DefaultActivity.class);
        Robolectric.buildActivity(DefaultActivity.class, main).setup();
        return follow(cls, 20000);
    }

    /** Waits until the app starts an activity of type cls, and starts it as Android would. */
    public static <T extends Activity> T follow(Class<T> cls, long millis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        boolean ok = waitFor(millis, () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                started[0] = i;
            }
            return started[0] != null;
        });
        if (!ok) {
            throw new AssertionError("the app did not start " + cls.getSimpleName());
        }
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }
}
