// Stand-in for the consent SDK's int-coded helper: 0 app context, 2 failure reporter, 4 form host context, 7 form delegate, 8 form config.
package com.google.android.gms.internal.consent_sdk;

import app.editor.ConsentCallback;
import consent.ConsentError;
import java.util.function.Supplier;

public final class b6 implements Supplier {
    final int a;
    final Object b;
    public e7 f;

    public b6(int a) { this(a, null); }

    public b6(int a, Object b) {
        this.a = a;
        this.b = b;
    }

    public Object c() {
        switch (a) {
            case 4: return ((b6) b).c();
            case 7: return f.c();
            default: return b;
        }
    }

    public void b(ConsentError e) { ((ConsentCallback) b).onConsentResult(e); }
    public Object get() { return c(); }
}
