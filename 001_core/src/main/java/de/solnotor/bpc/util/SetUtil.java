/*
 * Builds a mutable HashSet from varargs; duplicates collapse and order is not kept.
 */
package de.solnotor.bpc.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class SetUtil {

    private SetUtil() {
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }
}
