// Stand-in for the consent SDK's per-process object graph.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;
import java.util.concurrent.Executor;

public final class d {
    static d s;
    public final Context a;
    public final b6 b;
    public final e7 c, d, e, f, g, h;
    public final g_2 i = new g_2();

    d(Context x) {
        a = x;
        b = new b6(0, x);
        c = new e7(() -> (Executor) Runnable::run);
        d = new e7(() -> x.getSharedPreferences("consent_stub", 0));
        e = new e7(() -> new r_2(this));
        f = new e7(() -> h0_2.a);
        g = new e7(c0::new);
        h = new e7(() -> new b3_2(this));
    }

    // One graph per application (each test's new application gets a new one).
    public static synchronized d c(Context x) {
        Context a = x.getApplicationContext();
        if (a == null) a = x;
        if (s == null || s.a != a) s = new d(a);
        return s;
    }
}
