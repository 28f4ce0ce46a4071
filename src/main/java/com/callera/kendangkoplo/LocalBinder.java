/*
 * Lets a client bound in the same process reach the service through serviceReference, whose get
 * returns null once the service object has been collected.
 */
package com.callera.kendangkoplo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a service returns from onBind so that a client in the same process can reach the
 * service object itself. The reference is weak so a held binder does not keep a destroyed service
 * alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
