// Stand-in for the consent SDK's form manager: a form component, b main executor, c form config, d loaded presenter.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public final class r_2 {
    public final e7 a;
    public final Executor b;
    public final AtomicReference c = new AtomicReference(), d = new AtomicReference();
    final Context e;
    public r_2(d x) {
        a = new e7(() -> new c_2(x));
        b = x.i;
        e = x.a;
    }
}
