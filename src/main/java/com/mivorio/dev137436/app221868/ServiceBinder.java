package com.mivorio.dev137436.app221868;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it holds the service through a reference that
 * can be cleared.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients must check get() for null; the binder does not keep the service alive.
     */
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
