package com.mivorio.dev137436.app221868;

/**
 * A {@link Cancelable} task.
 */
public interface CancelableTask extends Cancelable { }
