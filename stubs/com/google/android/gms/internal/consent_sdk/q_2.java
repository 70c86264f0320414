// Stand-in for the consent SDK's two-role class: (activity, callback) shows a loaded form; the (web view provider, client factory) one is unused.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;
import app.editor.ConsentCallback;

public final class q_2 {
    Activity a;
    ConsentCallback b;
    public q_2(Activity a, ConsentCallback b) {
        this.a = a;
        this.b = b;
    }
    public q_2(e7 a, c1.n_2 b) {}
    public void a(m form) { form.a(a, b); }
}
