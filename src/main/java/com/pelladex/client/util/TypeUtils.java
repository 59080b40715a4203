package com.pelladex.client.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts long[] to Long[] and converts Uri lists to string lists and back, with null lists
 * giving empty ones.
 */
public class TypeUtils {

    public static Long[] toLongArray(long[] values) {
        Long[] result = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value is autoboxed; a null array throws NullPointerException on values.length.
            result[i] = values[i];
        }
        return result;
    }

    /**
     * Uris as strings, e.g. for an intent extra. Null gives an empty list.
     */
    public static ArrayList<String> toStringArrayList(List<Uri> uris) {
        ArrayList<String> result = new ArrayList<>();
        if (uris != null) {
            for (Uri uri : uris) {
                // Uri.toString and Uri.parse undo each other, so the list survives an intent round
                // trip.
                result.add(uri.toString());
            }
        }
        return result;
    }

    /**
     * Inverse of toStringArrayList. Null gives an empty list.
     */
    public static ArrayList<Uri> toUriArrayList(ArrayList<String> strings) {
        ArrayList<Uri> result = new ArrayList<>();
        if (strings != null) {
            for (String string : strings) {
                result.add(Uri.parse(string));
            }
        }
        return result;
    }

}
