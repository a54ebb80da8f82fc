package com.google.android.gms.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in for the play-services ads type of this name that ll.java uses: runs a task on a
 * background thread. The ads SDK is not part of this build.
 */
public final class zzpo {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private zzpo() {
    }

    public static Future<?> a(Runnable task) {
        return EXECUTOR.submit(task);
    }
}
