/*
 * Lenient conversions of arbitrary objects to strings and numbers, where null or unparsable input
 * yields an empty string or zero instead of an exception.
 */
package org.vp.android.apps.search.common.helpers;

public class StringHelper {
	private static final String _TAG = StringHelper.class.getName();

	public static String strSafe(Object str) {
		return (str != null) ? str.toString() : "";
	}

	public static double doubleValue(Object o) {
		double val = 0;
		try {
			val = Double.parseDouble(strSafe(o));
		} catch (Exception e) {

		}
		return val;
	}

	public static long longValue(Object o) {
		long val = 0;
		try {
			val = Long.parseLong(strSafe(o));
		} catch(Exception e) {
			try {
				// Fallback for decimal text: "3.7" fails Long.parseLong, parses as 3.7 and
				// truncates to 3. Text that fails both parses returns 0.
				val = (long) doubleValue(o);
			} catch (Exception f) {

			}
		}
		return val;
	}

	public static int intValue(Object o) {
		int val = 0;
		try {
			val = Integer.parseInt(strSafe(o));
		} catch (Exception e) {
			try {
				// Out-of-range values clamp on the cast, so "3000000000" gives Integer.MAX_VALUE.
				val = (int) doubleValue(o);
			} catch (Exception f) {

			}
		}
		return val;
	}

	public static float floatValue(Object o) {
		float val = 0f;
		try {
			val = Float.parseFloat(strSafe(o));
		} catch (Exception e) {
			try {
				val = (float) doubleValue(o);
			} catch (Exception f) {

			}
		}
		return val;
	}

	/**
	 * Only a non-empty String passes; a StringBuilder or other CharSequence returns false.
	 */
	public static boolean isStringValid(Object o) {
		if (o == null) {
			return false;
		} else if (!(o instanceof String)) {
			return false;
		} else if (((String) o).length() > 0) {
			return true;
		}
		return false;
	}

}
