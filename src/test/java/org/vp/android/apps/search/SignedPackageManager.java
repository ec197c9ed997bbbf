/*
 * Robolectric shadow of the package manager that takes the default package info and, when a caller
 * asks for signatures and the installed entry has none, returns it with one fixed signature.
 */
package org.vp.android.apps.search;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Host part: an installed app is always signed, but Robolectric installs this one without
 * signatures. Hands out a (non-debug) release signature, as a device would for a signed APK.
 * Registered in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        // Both checks are needed: an entry that already has signatures keeps them, and a caller
        // that did not ask for GET_SIGNATURES gets the info unchanged, so only signature reads see
        // the added value.
        if (info.signatures == null && (flags & PackageManager.GET_SIGNATURES) != 0) {
            info.signatures = new Signature[] {new Signature("0a0b0c0d")};
        }
        return info;
    }
}
