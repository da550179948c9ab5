/*
 * A Binder for binding in the same process: the client casts the IBinder it receives to
 * ServiceBinder and calls reference.get(), checking the result for null.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so a client that keeps the binder
 * does not keep a destroyed service in memory; get() can then return null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        this.reference = new WeakReference<>(service);
    }
}
