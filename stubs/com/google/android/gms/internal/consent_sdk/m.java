// Stand-in for the consent SDK's form: b loads it, a shows it (no screen: showing records consent).
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;
import android.content.Context;
import app.editor.ConsentCallback;

public final class m {
    final Context a;
    final s_2 c;
    public boolean n;

    public m(Context a, s_2 c) {
        this.a = a;
        this.c = c;
    }

    public void b(q_2 onLoaded, b6 onFailed) {
        h0_2.a();
        if (c == null) {
            onFailed.b(new p1_2(3, "No available form can be built.").a());
            return;
        }
        ((r_2) d.c(a).e.c()).d.set(this);
        h0_2.a.post(() -> onLoaded.a(this));
    }

    public void a(Activity x, ConsentCallback cb) {
        h0_2.a();
        ((b3_2) d.c(a).h.c()).j();
        h0_2.a.post(() -> cb.onConsentResult(null));
    }
}
