/*
 * Each check is a stateless static test on one string. URLs and reserved names must match a
 * pattern as a whole, while forbidden symbols are searched anywhere in the name. Passwords are
 * scanned character by character. The password and name checks need non-null input; only the URL
 * check accepts null.
 */
package com.pelladex.client.util;

import java.util.regex.Pattern;

/**
 * Checks of user input: server URLs, passwords and node names.
 */
public class ValidationUtils {

    // Scheme, host and optional port, with no path: what Retrofit's base URL and
    // PelladexApplication.buildPelladexApiUrl both take.
    private static final Pattern SERVER_URL_PATTERN = Pattern.compile(
            "^https?://[a-z0-9]([a-z0-9.-]*[a-z0-9])?(:[0-9]{1,5})?$", Pattern.CASE_INSENSITIVE);

    // Device names that file systems reserve, alone or with an extension.
    private static final Pattern RESERVED_NAME_PATTERN = Pattern.compile(
            "^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?$", Pattern.CASE_INSENSITIVE);

    // The symbols named in the node name error message.
    private static final Pattern FORBIDDEN_SYMBOL_PATTERN = Pattern.compile("[\\\\<>:\"|?*/]");

    private static final int PASSWORD_MIN_LENGTH = 8;

    public static boolean checkIsValidServerUrl(String url) {
        return url != null && SERVER_URL_PATTERN.matcher(url).matches();
    }

    /**
     * The basic rule is a minimum length. The strong rule adds a lower case letter, an upper case
     * letter, a digit and a special character.
     */
    public static boolean checkIsPasswordSecure(String password, boolean strong) {
        // A null password throws NullPointerException here.
        if (password.length() < PASSWORD_MIN_LENGTH) {
            return false;
        }

        if (!strong) {
            return true;
        }

        boolean hasLower = false;
        boolean hasUpper = false;
        boolean hasDigit = false;
        boolean hasSpecial = false;
        // Each character counts for the first class it fits, so anything that is not a cased
        // letter or digit, a space included, counts as special. "Passw0rd" has no special
        // character and fails the strong rule.
        for (char c : password.toCharArray()) {
            if (Character.isLowerCase(c)) {
                hasLower = true;
            } else if (Character.isUpperCase(c)) {
                hasUpper = true;
            } else if (Character.isDigit(c)) {
                hasDigit = true;
            } else {
                hasSpecial = true;
            }
        }

        return hasLower && hasUpper && hasDigit && hasSpecial;
    }

    public static boolean checkIsNameReserved(String name) {
        // The whole name must match: "con.txt" and "COM1" are reserved, "CONSOLE" and "COM0" are
        // not.
        return RESERVED_NAME_PATTERN.matcher(name).matches();
    }

    public static boolean checkHasNameForbiddenSymbol(String name) {
        // find, not matches, so one symbol anywhere is enough: "a/b" gives true.
        return FORBIDDEN_SYMBOL_PATTERN.matcher(name).find();
    }
}
