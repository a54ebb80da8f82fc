package com.google.android.gms.internal;

/**
 * Stand-in for the play-services ads type of this name that ll.java uses: the value a lease hands out.
 * The ads SDK is not part of this build; this plain type only lets ll.java compile and run.
 */
public class lm {
}
