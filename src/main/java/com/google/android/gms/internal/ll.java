/*
 * Caches one loaded entry and hands out reference-counted handles to it. b() returns a handle on
 * the current entry f, creating f through a() when none exists or when f.b() is -1, and posting a
 * new load through a() after the last load failed. a() posts the load task and registers callbacks
 * that, under lock a_4, either make a successful entry current and release the one it replaces, or
 * record the failure. Each entry d counts its live handles, and c() marks it for release. The
 * release step in d() runs only once that count reaches zero. A handle gives back its reference
 * once, through j_(), which e calls from finalize.
 */
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.internal.zzw;

@ok
public final class ll {
    d f;
    /**
     * Lock for f and g. The callbacks registered in a() take it too, so state changes from load
     * results and from b() never interleave.
     */
    final Object a_4 = new Object();
    // 0 = entry loaded, 1 = idle or last load failed, 2 = load in progress
    int g = 1;
    final String c_3;
    final Context b;
    final zzqh d;
    rr<li> e;
    /**
     * Given to every entry that a() creates. The no-op b is the default.
     */
    private rr<li> h;

    public ll(Context context, zzqh adConfig, String string) {
        this.c_3 = string;
        this.b = context.getApplicationContext();
        this.d = adConfig;
        this.e = new b<li>();
        this.h = new b<li>();
    }

    public ll(Context context, zzqh adConfig, String string, rr<li> resultListener, rr<li> resultListener2) {
        this(context, adConfig, string);
        this.e = resultListener;
        this.h = resultListener2;
    }

    protected final d a(ce request) {
        final d entry = new d(this.h);
        zzw.zzcM();
        zzpo.a(new ll$1(this, request, entry));
        entry.a(new sn.c() {
            @Override
            public final void a(Object o) {
                synchronized (ll.this.a_4) {
                    ll.this.g = 0;
                    // A previous entry that differs from the new one is released with c(). Its
                    // release step still waits until its handle count drops to zero.
                    if (ll.this.f != null && entry != ll.this.f) {
                        rj.a();
                        ll.this.f.c();
                    }
                    ll.this.f = entry;
                }
            }
        }, new sn.a() {
            @Override
            public final void a() {
                synchronized (ll.this.a_4) {
                    // A failure returns to state 1 so that the next b() retries, and the failed
                    // entry is released.
                    ll.this.g = 1;
                    rj.a();
                    entry.c();
                }
            }
        });
        return entry;
    }

    // Returns a handle on the current entry, starting a new load when needed.
    public final c b(ce request) {
        synchronized (this.a_4) {
            c handle;
            // A current entry whose b() is not -1 is reused, and in every state the handle is
            // taken on f itself.
            if (this.f != null && this.f.b() != -1) {
                if (this.g == 0) {
                    handle = this.f.k_();
                } else if (this.g == 1) {
                    // After a failure a new load starts, but f stays the old entry until the new
                    // one succeeds, so this caller still gets a handle on the old entry.
                    this.g = 2;
                    a(request);
                    handle = this.f.k_();
                } else if (this.g == 2) {
                    handle = this.f.k_();
                } else {
                    handle = this.f.k_();
                }
            } else {
                // With no usable entry, f is set to the loading entry at once, so callers arriving
                // in state 2 share it.
                this.g = 2;
                this.f = a(request);
                handle = this.f.k_();
            }
            return handle;
        }
    }

    static final class a {
        static int a = 60000;
        static int b = 10000;
    }

    /**
     * Wraps a handle and passes every call through to it. When collected, finalize gives the
     * handle back through j_().
     */
    public static final class e extends so {
        private ll.c a;

        public e(ll.c lease) {
            this.a = lease;
        }

        @Override
        public final void a() {
            this.a.a();
        }

        @Override
        public final void a(sn.c successCallback, sn.a failureCallback) {
            this.a.a(successCallback, failureCallback);
        }

        @Override
        public final void a(Object o) {
            lm payload = (lm) o;
            this.a.a(payload);
        }

        @Override
        public final int b() {
            return this.a.b();
        }

        @Override
        public final void finalize() {
            this.a.j_();
            this.a = null;
        }
    }

    public static final class c extends so<lm> {
        /**
         * Set by the first j_(), so the reference is given back at most once.
         */
        private boolean f;
        private final Object e = new Object();
        final d a;

        public c(d sharedEntry) {
            this.a = sharedEntry;
        }

        public final void j_() {
            synchronized (this.e) {
                if (!this.f) {
                    this.f = true;
                    // Both callbacks end by calling l_() on the shared entry, so success and
                    // failure each drop its handle count by one.
                    a(new ll$c$1(), new sn.b());
                    a(new sn.c() {
                        @Override
                        public final void a(Object o) {
                            rj.a();
                            ll.c.this.a.l_();
                        }
                    }, new sn.a() {
                        @Override
                        public final void a() {
                            ll.c.this.a.l_();
                        }
                    });
                }
            }
        }
    }

    public static final class d extends so<li> {
        private final Object e = new Object();
        rr<li> a;
        /**
         * True once c() has asked for release.
         */
        private boolean f;
        /**
         * Number of handles given out and not yet returned. The checks keep it from going below
         * zero.
         */
        private int g;

        public d(rr<li> resultListener) {
            this.a = resultListener;
            this.f = false;
            this.g = 0;
        }

        private void d() {
            synchronized (this.e) {
                com.google.android.gms.common.internal.c.a(this.g >= 0);
                // The release step is registered only when release was requested and no handles
                // remain. Otherwise it waits for the last l_().
                if (this.f && this.g == 0) {
                    rj.a();
                    a(new ll$d$3(this), new sn.b());
                } else {
                    rj.a();
                }
            }
        }

        public final void c() {
            synchronized (this.e) {
                com.google.android.gms.common.internal.c.a(this.g >= 0);
                rj.a();
                this.f = true;
                d();
            }
        }

        public final ll.c k_() {
            ll.c handle = new ll.c(this);
            synchronized (this.e) {
                a(new ll$d$1(handle), new ll$d$2(handle));
                com.google.android.gms.common.internal.c.a(this.g >= 0);
                // Each handle adds one to the count, which l_() later removes.
                this.g++;
                return handle;
            }
        }

        protected final void l_() {
            synchronized (this.e) {
                // Needs a prior k_(). A zero count fails the check.
                com.google.android.gms.common.internal.c.a(this.g > 0);
                rj.a();
                this.g--;
                d();
            }
        }
    }

    /**
     * Listener that ignores every result, used as the default for both listeners.
     */
    public static final class b<T> implements rr<T> {
        @Override
        public final void a(T o) {
        }
    }
}
