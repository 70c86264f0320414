// Stand-in for the ads SDK's feature flags.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;

public final class sl {
    static final ArrayList<sl> all = new ArrayList<>();
    public static final sl Bc = new sl("init_off_main"), bg = new sl("init_bg"), pool = new sl("init_pool");
    final String k;
    volatile boolean v;
    sl(String k) {
        this.k = k;
        all.add(this);
    }
    // Flags are off unless set in the app's "ads_flags" preferences.
    public static void a(Context x) {
        SharedPreferences p = x.getSharedPreferences("ads_flags", 0);
        for (sl f : all) f.v = p.getBoolean(f.k, false);
    }
}
