/*
 * Null-safe emptiness check; a string of only spaces counts as non-empty.
 */
package de.solnotor.bpc.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
