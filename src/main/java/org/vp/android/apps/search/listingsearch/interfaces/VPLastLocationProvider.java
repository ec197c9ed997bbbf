/*
 * Declares a source of the latest Android Location, plus a shared key constant.
 */
package org.vp.android.apps.search.listingsearch.interfaces;

import android.location.Location;

public interface VPLastLocationProvider {
	String LAST_KNOWN_LOCATION = "LAST_KNOWN_LOCATION";
	Location getLastLocation();
}
