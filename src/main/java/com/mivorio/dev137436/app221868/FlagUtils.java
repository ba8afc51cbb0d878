/*
 * Checks whether the bit with value 8 is set in an event flag integer.
 */
package com.mivorio.dev137436.app221868;

public final class FlagUtils {
	public static boolean hasEndCreativeView(int evtflg) {
		return (evtflg & 8) != 0;
	}

}
