/*
 * Builds a Google Maps camera update that frames a bounds rectangle using the device's display
 * size.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapHelper {
    // fits the given bounds to the screen size with 20dp padding
    public static CameraUpdate buildLatLngBoundsForMap(Context ctx, LatLngBounds latLngBounds) {
        // Passing explicit width and height, here the whole display in pixels, lets
        // CameraUpdateFactory build the update before the map view is measured. The padding is
        // converted from dp so it scales with screen density.
        return CameraUpdateFactory
                .newLatLngBounds(latLngBounds,
                        ctx.getResources().getDisplayMetrics().widthPixels,
                        ctx.getResources().getDisplayMetrics().heightPixels,
                        VPUtil.dpToPx(20, ctx.getResources()));
    }
}
