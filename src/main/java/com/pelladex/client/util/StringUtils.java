package com.pelladex.client.util;

import android.text.TextUtils;

/**
 * Converts between string arrays and one comma-joined string and searches arrays and strings; null
 * input gives null, false or 0 rather than an exception.
 */
public class StringUtils {

    private static final String SEPARATOR = ",";

    /**
     * Inverse of join: "a,b" gives {"a", "b"}, "" gives an empty array, null gives null.
     */
    public static String[] split(String string) {
        if (string == null) {
            return null;
        }
        // The -1 limit keeps trailing empty items, so "a," gives {"a", ""} and joins back to "a,".
        // An item that itself contains a comma does not survive the round trip.
        return string.isEmpty() ? new String[0] : string.split(SEPARATOR, -1);
    }

    /**
     * Joins with ",": {"a", "b"} gives "a,b", null gives null.
     */
    public static String join(String[] strings) {
        return (strings != null) ? TextUtils.join(SEPARATOR, strings) : null;
    }

    /**
     * A null array gives false; a null item matches a null string through ObjectUtils.equals.
     */
    public static boolean contains(String[] strings, String string) {
        if (strings != null) {
            for (String s : strings) {
                if (ObjectUtils.equals(s, string)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Number of occurrences of a character, 0 for null.
     */
    public static int count(String string, char c) {
        int count = 0;
        if (string != null) {
            for (int i = 0; i < string.length(); i++) {
                if (string.charAt(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

}
