// Stand-in for the consent SDK's consent information (a can request ads, b privacy-options status, c update called).
package com.google.android.gms.internal.consent_sdk;

import android.content.SharedPreferences;
import z2.f_2;

public final class b3_2 {
    public final d b;
    public final r_2 c;
    // d guards g (update called), e guards h (retry in progress).
    public final Object d = new Object(), e = new Object();
    public final c0 f;
    public boolean g, h;
    public f_2 i;
    final SharedPreferences p;

    public b3_2(d x) {
        b = x;
        c = (r_2) x.e.c();
        f = (c0) x.g.c();
        p = (SharedPreferences) x.d.c();
    }

    // Status 3 (obtained) is kept in preferences, so it holds on the next start.
    public boolean a() { return p.getInt("status", 1) == 3; }

    // 1 unknown, 2 not required, 3 required.
    public int b() { return p.getInt("privacy", 1); }

    public boolean c() {
        synchronized (d) {
            return g;
        }
    }

    public void j() { p.edit().putInt("status", 3).putInt("privacy", 3).commit(); }
}
