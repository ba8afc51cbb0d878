package com.mivorio.dev137436.app221868;

/**
 * Object that can be canceled.
 */
public interface Cancelable {
	/**
	 * The force flag asks for cancellation even when the work has begun; the result reports
	 * success.
	 */
	public boolean cancel(boolean force);
}
