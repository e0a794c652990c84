/*
 * Binder that returns the object given at construction, so a same-process client can call it
 * directly.
 */
package com.zennorex.kalthoum.music;

import android.os.Binder;

/**
 * Hands a local client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
