package com.google.android.gms.internal;

/*
 * Stand-ins for the play-services ads classes ll$1, ll$c$1 and ll$d$1..3 that ll.java creates by
 * these names. The ads SDK is not part of this build: no ad is ever loaded, so a load fails and
 * there is nothing to release. These classes must be compiled in the same javac run as ll.java,
 * which then names its own anonymous classes ll$2, ll$3, ll$c$2 and ll$c$3.
 */

/** The load task: without an ads SDK no ad loads, so the entry is rejected. */
final class ll$1 implements Runnable {
    private final ll.d entry;

    ll$1(ll owner, ce request, ll.d entry) {
        this.entry = entry;
    }

    @Override
    public void run() {
        entry.a();
    }
}

/** Runs when a released lease had its value: there is no ad to release. */
final class ll$c$1 implements sn.c<lm> {
    @Override
    public void a(lm payload) {
    }
}

/** The entry loaded: the lease gets its value. */
final class ll$d$1 implements sn.c<li> {
    private final ll.c lease;

    ll$d$1(ll.c lease) {
        this.lease = lease;
    }

    @Override
    public void a(li loaded) {
        lease.a(new lm());
    }
}

/** The entry failed: the lease fails too. */
final class ll$d$2 implements sn.a {
    private final ll.c lease;

    ll$d$2(ll.c lease) {
        this.lease = lease;
    }

    @Override
    public void a() {
        lease.a();
    }
}

/** The entry's cleanup once nothing holds it: there is no ad to destroy. */
final class ll$d$3 implements sn.c<li> {
    ll$d$3(ll.d entry) {
    }

    @Override
    public void a(li loaded) {
    }
}
