package net.mivorio.dev130378.app158040;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients. It holds the service through a weak
 * reference, so get() can return null once the service has gone.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Holding only a weak reference, the binder never keeps the service from being collected.
        serviceRef = new WeakReference<>(service);
    }
}
