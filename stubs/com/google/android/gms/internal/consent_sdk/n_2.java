// Stand-in for the consent SDK's form factory: builds a form from the app context and form config.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;
import java.util.function.Supplier;

public final class n_2 implements Supplier {
    final b6 a, e;
    public n_2(b6 a, e7 b, e7 c, e7 d, b6 e, q_2 f, e7 g) {
        this.a = a;
        this.e = e;
    }
    public Object get() { return new m((Context) a.c(), (s_2) e.c()); }
}
