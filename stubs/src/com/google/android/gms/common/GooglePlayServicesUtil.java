// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the stand-ins in
// stubs/ serve every call on this device, so the answer is always SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    // There is no Google Play services app to install or update here, so no error is recoverable.
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // A bare message with no action, unlike the library's dialog, which offers to resolve the
        // error.
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
