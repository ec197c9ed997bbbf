package org.vp.android.apps.search.common.helpers;

import android.graphics.Color;

/**
 * Turns colour strings that may use the RGBA order into Android colour ints.
 */
public class ColorHelper {
    private static final String _TAG = ColorHelper.class.getName();

    /**
     * A modified form of the static Color.parseColor, which handles String color representations
     * from iOS (RGBA).
     */
    public static int parseColor(String color) {
        return parseColor(color, Color.WHITE);
    }


    /**
     * Strings Color.parseColor rejects fall back to defaultColor, and the failure is logged.
     */
    public static int parseColor(String color, int defaultColor) {
        int tmpColor = defaultColor;

        // Input may arrive with or without the leading '#'. It is normalised first, so the length
        // check below always counts the '#'.
        if (!color.startsWith("#")) {
            color = "#" + color;
        }

        // Nine characters means '#' plus eight hex digits, treated as RGBA. The alpha pair is
        // rotated to the front to give Android's ARGB order: "#FF000080" becomes "#80FF0000".
        if (color.length() == 9) {
            color = "#" + translateiOSColor(color.substring(1, color.length()));
        }

        try {
            tmpColor = Color.parseColor(color);
        } catch (IllegalArgumentException iae) {
            VPLog.w(_TAG, "Could not parse color: " + iae.toString());
        }

        return tmpColor;
    }

    /**
     * Function to translate from iOS RGBA to Android.
     *
     * @param color color
     * @return the color with its last two characters moved to the front
     */
    private static String translateiOSColor(String color) {
        if (StringHelper.isStringValid(color) && color.length() > 2) {
            // Moves the last two characters to the front. "FF000080" becomes "80FF0000".
            color = color.substring(color.length() - 2) + color.substring(0, color.length() - 2);
        } else {
            VPLog.w(_TAG, "Could not translate iOS color " + color);
        }
        return color;
    }

}
