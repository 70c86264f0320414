// Stand-in for the consent SDK's two-role class: (activity, callback) shows a loaded form; (web view provider, client factory) only holds its parts, as there is no screen.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;

import app.editor.ConsentCallback;

public final class q_2 {
    public final Object a, b;

    public q_2(Activity a, ConsentCallback b) {
        this.a = a;
        this.b = b;
    }

    public q_2(e7 a, c1.n_2 b) {
        this.a = a;
        this.b = b;
    }

    public void a(m form) {
        form.a((Activity) a, (ConsentCallback) b);
    }
}
