package com.google.android.gms.ads.internal;

/**
 * Stand-in for the play-services ads type of this name that ll.java uses: the ads singleton.
 * The ads SDK is not part of this build; this plain class only lets ll.java compile and run.
 */
public final class zzw {
    private static final zzw INSTANCE = new zzw();

    private zzw() {
    }

    public static zzw zzcM() {
        return INSTANCE;
    }
}
