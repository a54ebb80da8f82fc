package com.google.android.gms.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the play-services ads type of this name that ll.java uses: a settable promise.
 * a(value) resolves it, a() rejects it, a(success, failure) adds callbacks (run at once when it is
 * already settled), b() tells its state: 0 pending, 1 resolved, -1 rejected. The ads SDK is not
 * part of this build.
 */
public class so<T> {
    private final Object lock = new Object();
    private final List<sn.c<? super T>> successCallbacks = new ArrayList<>();
    private final List<sn.a> failureCallbacks = new ArrayList<>();
    private int state;
    private T value;

    public void a(sn.c<? super T> successCallback, sn.a failureCallback) {
        synchronized (lock) {
            if (state == 0) {
                successCallbacks.add(successCallback);
                failureCallbacks.add(failureCallback);
                return;
            }
        }
        if (state == 1) {
            successCallback.a(value);
        } else {
            failureCallback.a();
        }
    }

    public void a(T value) {
        List<sn.c<? super T>> callbacks;
        synchronized (lock) {
            if (state != 0) {
                return;
            }
            this.value = value;
            state = 1;
            callbacks = new ArrayList<>(successCallbacks);
            successCallbacks.clear();
            failureCallbacks.clear();
        }
        for (sn.c<? super T> callback : callbacks) {
            callback.a(value);
        }
    }

    public void a() {
        List<sn.a> callbacks;
        synchronized (lock) {
            if (state != 0) {
                return;
            }
            state = -1;
            callbacks = new ArrayList<>(failureCallbacks);
            successCallbacks.clear();
            failureCallbacks.clear();
        }
        for (sn.a callback : callbacks) {
            callback.a();
        }
    }

    public int b() {
        synchronized (lock) {
            return state;
        }
    }
}
