/*
 * Computes a file's MD5 digest as lowercase hex and compares it, ignoring case, with an expected
 * hex string. checkMD5 is the only entry point. calculateMD5 reads the file in 8 KB blocks, so the
 * whole file is never held in memory, and it turns any read or digest failure into a null result.
 */
package com.pelladex.client.media;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 check of a local file against the hex hash the server keeps for its node.
 */
public class MD5 {

    private static final String LOG_TAG = MD5.class.getSimpleName();

    private MD5() {
    }

    /**
     * False when no hash is known, the file can't be read, or the hashes differ (case ignored).
     */
    public static boolean checkMD5(String expectedHex, File file) {
        if (expectedHex == null || expectedHex.isEmpty()) {
            Log.d(LOG_TAG, "No hash to compare with.");
            return false;
        }
        String fileHex = calculateMD5(file);
        // A null from calculateMD5, meaning the file could not be read or hashed, always yields
        // false.
        return fileHex != null && fileHex.equalsIgnoreCase(expectedHex);
    }

    private static String calculateMD5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes exactly two lowercase hex digits, so the 16-byte digest gives
                // 32 characters. For example 0x0a gives "0a", and the byte -1 gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "MD5 of '" + file + "' failed!", e);
            return null;
        } finally {
            // A failure while closing is ignored, so the hash already computed or the null already
            // chosen still stands.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignore) {
                // Nothing to do
            }
        }
    }
}
