package org.vp.android.apps.search;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.EditText;
import android.view.ViewGroup;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.vp.android.apps.search.common.activities.DefaultActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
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
        return launched(cls).get();
    }

    /** As launch, with the controller that can recreate the activity. */
    public static <T extends Activity> ActivityController<T> launched(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, DefaultActivity.class);
        Robolectric.buildActivity(DefaultActivity.class, main).setup();
        return started(cls, 20000);
    }

    /** Waits until the app starts an activity of type cls, and starts it as Android would. */
    public static <T extends Activity> T follow(Class<T> cls, long millis) {
        return started(cls, millis).get();
    }

    /** As follow, with the controller that can recreate the activity. */
    public static <T extends Activity> ActivityController<T> started(Class<T> cls, long millis) {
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
        return Robolectric.buildActivity(cls, started[0]).setup();
    }

    /** The first shown view under root whose text contains text, or a shown field whose hint is text; or null. */
    public static View find(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)
                || root instanceof EditText && text.equals(String.valueOf(((EditText) root).getHint()))) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    public static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    public static boolean shows(View root, String text) {
        return AppHost.waitFor(10000, () -> find(root, text) != null);
    }

    public static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    /** Taps the view under root showing text (or its nearest clickable parent). */
    public static void tap(View root, String text) {
        assertTrue("no " + text, shows(root, text));
        View v = find(root, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppHost.waitFor(0, () -> true);
    }

    /** Types into the shown field whose hint is hint ("" clears it). */
    public static void type(Activity a, String hint, String text) {
        type(a.getWindow().getDecorView(), hint, text);
    }

    public static void type(View root, String hint, String text) {
        assertTrue("no " + hint, shows(root, hint));
        ((EditText) find(root, hint)).setText(text);
    }
}
