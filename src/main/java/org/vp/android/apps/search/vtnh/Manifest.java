/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package org.vp.android.apps.search.vtnh;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "org.vp.android.apps.search.vtnh.permission.C2D_MESSAGE";
	}
}
