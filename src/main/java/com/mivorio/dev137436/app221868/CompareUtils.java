/*
 * Null-aware equality: two nulls are equal, and otherwise a.equals(b) decides.
 */
package com.mivorio.dev137436.app221868;

public final class CompareUtils {

    private CompareUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
