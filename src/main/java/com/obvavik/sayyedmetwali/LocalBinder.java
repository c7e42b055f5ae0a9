/*
 * Holds the service only weakly, so the binder does not keep it alive; callers must check get()
 * for null.
 */
package com.obvavik.sayyedmetwali;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * An in-process binder that hands out the service that returned it from onBind.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
