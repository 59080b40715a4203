/*
 * Formats byte counts with 1024-based unit prefixes and scales transfer progress into ints. The
 * interval format and both progress methods derive their exponent from total/5, so all three must
 * receive the same total for the numbers and the unit to agree.
 */
package com.pelladex.client.util;

public class FormatUtils {

    private static final int KIB = 1024;
    private static final String UNIT_PREFIXES = "KMGTPE";

    public static String createReadableByteCountString(long bytes) {
        String result;

        if (bytes < KIB) {
            result = bytes + " B";
        } else {
            // exp is the floor of log base 1024. For example, 1536 gives exp 1 and "1.5 KB", with
            // the decimal separator taken from the default locale.
            int exp = (int) (Math.log(bytes) / Math.log(KIB));
            char unit = UNIT_PREFIXES.charAt(exp - 1);
            result = String.format("%.1f %sB", bytes / Math.pow(KIB, exp), unit);
        }

        return result;
    }

    public static String createReadableByteIntervalFormat(long bytes) {
        String result;

        if (bytes / 5 < KIB) {
            result = "%d/%d B";
        } else {
            int exp = (int) (Math.log(bytes / 5) / Math.log(KIB));
            char unit = UNIT_PREFIXES.charAt(exp - 1);
            result = "%d/%d " + unit + "B";
        }

        return result;
    }

    /**
     * Dividing by 5 keeps the scaled total at least 5. Example: 5,000,000 bytes gives exp 1 and a
     * total of 4882, in the KB of createReadableByteIntervalFormat.
     */
    public static int calculateTotalBytesProgress(long totalBytes) {
        int result;

        if (totalBytes / 5 < KIB) {
            result = (int) totalBytes;
        } else {
            int exp = (int) (Math.log(totalBytes / 5) / Math.log(KIB));
            result = (int) (totalBytes / Math.pow(KIB, exp));
        }

        return result;
    }

    /**
     * The exponent comes from totalBytes, not currentBytes, so the current value shares the
     * total's unit in the "%d/%d" format.
     */
    public static int calculateCurrentBytesProgress(long currentBytes, long totalBytes) {
        int result;

        if (totalBytes / 5 < KIB) {
            result = (int) currentBytes;
        } else {
            int exp = (int) (Math.log(totalBytes / 5) / Math.log(KIB));
            result = (int) (currentBytes / Math.pow(KIB, exp));
        }

        return result;
    }
}
