/*
 * Combines a seed with Arrays.hashCode. For example, seed 2 and an empty array give 31*2+1 = 63.
 */
package com.mivorio.dev137436.app221868;

import java.util.Arrays;

public final class HashUtils {

    private HashUtils() {
    }

    public static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
