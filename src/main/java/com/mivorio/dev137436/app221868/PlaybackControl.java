/*
 * Declares release and enable or disable operations for a playback component.
 */
package com.mivorio.dev137436.app221868;

public interface PlaybackControl {
	public void release();
	
	public void setEnabled(boolean enable);
}
