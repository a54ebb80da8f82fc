package com.google.android.gms.internal;

/**
 * Stand-in for the play-services ads type of this name that ll.java uses: the callbacks of a
 * promise (so). The ads SDK is not part of this build; these plain types only let ll.java compile
 * and run.
 */
public final class sn {

    private sn() {
    }

    /** Called with the value once the promise is resolved. */
    public interface c<T> {
        void a(T value);
    }

    /** Called once the promise is rejected. */
    public interface a {
        void a();
    }

    /** A failure callback that does nothing. */
    public static class b implements a {
        @Override
        public void a() {
        }
    }
}
