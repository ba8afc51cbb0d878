/*
 * Declares a reset operation and a readiness query for implementing types.
 */
package com.mivorio.dev137436.app221868;

public interface Controllable {
	public void reset();
	public boolean isReady();
}
