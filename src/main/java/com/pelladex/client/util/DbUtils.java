/*
 * Builds pieces of SQL text. The IN lists are comma-separated, and each string is quoted and
 * escaped by DatabaseUtils.sqlEscapeString. LIKE patterns get their wildcards escaped.
 */
package com.pelladex.client.util;

import android.database.DatabaseUtils;

public class DbUtils {

    /**
     * Values for an SQL IN list: {"a", "b"} gives 'a','b'.
     */
    public static String toSelectionString(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            // A comma goes before every item but the first; an empty array gives an empty string.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(DatabaseUtils.sqlEscapeString(value));
        }
        return sb.toString();
    }

    /**
     * Values for an SQL IN list: {1, 3} gives 1,3.
     */
    public static String toSelectionString(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Escapes the LIKE wildcards and the escape character itself for LIKE ... ESCAPE '\'.
     */
    public static String escapeString(String string) {
        // The backslash must be doubled first, or the backslashes added for % and _ would be
        // doubled again: "50%_a" gives "50\%\_a".
        return string.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

}
