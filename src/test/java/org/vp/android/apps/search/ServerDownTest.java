package org.vp.android.apps.search;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.common.activities.DefaultActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start with the server down: the launcher's own alert after its wait. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {

    @Test
    public void launcherTellsThatItCannotConnect() {
        Robolectric.buildActivity(DefaultActivity.class).setup();

        String expected = "Could not connect to the internet. Please verify your phones connection settings and re-try the application.";
        assertTrue(AppHost.waitFor(20000, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && expected.equals(String.valueOf(shadowOf(dialog).getMessage()));
        }));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
