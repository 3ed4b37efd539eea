/*
 * Gives an in-process client a direct, weakly held reference to its service instead of an IPC
 * interface.
 */
package com.cyrevik.nihayat_alalam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process: serviceRef.get() is the bound service. The
 * reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check the result.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
