/*
 * Tests the automatic login the app runs from credentials kept in the keystore. It saves an email
 * with a server-style hashed password, asks AccountHelper to validate, and waits for DataManager
 * to hold the client and agent that the local server returns. It then overwrites the hash with one
 * made from a wrong password, validates again, and expects the session to be cleared. Both halves
 * share one test and must run in this order.
 */
package org.vp.android.apps.search.common;

import android.app.Application;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.common.application.VPPublicApplication;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.common.helpers.StringHelper;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Staying logged in: stored credentials are validated as at a start; refused ones clear the session. */
@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    @Test
    public void storedCredentialsAreValidatedAndRefusedOnesCleared() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AppHost.waitFor(15000, () -> VPPublicApplication.getInstance().isInitialized()));

        HashMap<String, Object> creds = new HashMap<>();
        creds.put("email", "demo@example.com");
        // The hash is built with the server's own function, so the stored value matches what the
        // server keeps for this account.
        creds.put("hashedPass", vpserver.Store.hashPass("demo@example.com", "demo1234"));
        KeystoreUserPass.getInstance().save(app, creds);
        AccountHelper.getInstance().validateAccount(app);
        // Validation runs asynchronously; the client id turning into the server's value is how
        // acceptance shows up.
        assertTrue(AppHost.waitFor(10000, () -> "1001".equals(DataManager.getInstance().getClientId())));
        assertEquals("201", DataManager.getInstance().getClientAgent());

        creds.put("hashedPass", vpserver.Store.hashPass("demo@example.com", "wrong"));
        KeystoreUserPass.getInstance().save(app, creds);
        AccountHelper.getInstance().validateAccount(app);
        // A refused login leaves no error to catch; it shows only as an empty client id and,
        // below, as the stored credentials being removed.
        assertTrue(AppHost.waitFor(10000, () -> !StringHelper.isStringValid(DataManager.getInstance().getClientId())));
        assertNull(KeystoreUserPass.getInstance().load(app));
    }
}
