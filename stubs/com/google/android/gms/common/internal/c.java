package com.google.android.gms.common.internal;

/**
 * Stand-in for the play-services type of this name that ll.java uses: a state check.
 * The play-services SDK is not part of this build.
 */
public final class c {

    private c() {
    }

    /** Throws IllegalStateException when the state is not as expected. */
    public static void a(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
