// Stand-in for the ads SDK's loaded interstitial (c takes the paid-event listener).
package com.google.android.gms.internal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import c1.k0_2;
import f1.i_2;
import i1.a_2;
import v0.f_2;
import v0.s_2;

public final class oq extends a_2 {
    public final k0_2 c = new k0_2();
    public s_2 d;
    public boolean e;

    public oq(String a, f_2 b) {}

    public void setFullScreenContentCallback(s_2 cb) { d = cb; }

    // Shows once (no screen): posts g, e, then b; or d when reused or the activity is going away.
    public void show(Activity x) {
        s_2 l = d != null ? d : new s_2() {};
        String err = e ? "The ad has already been shown." : x == null || x.isFinishing() || x.isDestroyed() ? "The activity is not available." : null;
        int code = e ? 1 : 3;
        e = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (err != null) {
                l.d(new i_2(code, err));
                return;
            }
            l.g();
            l.e();
            l.b();
        });
    }
}
