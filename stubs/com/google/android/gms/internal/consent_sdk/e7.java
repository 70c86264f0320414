// Stand-in for the consent SDK's lazy provider; also an Executor when what it provides is one.
package com.google.android.gms.internal.consent_sdk;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

public final class e7 implements Executor {
    final Supplier a;
    Object b;
    public e7(Supplier a) { this.a = a; }
    public static e7 a(Supplier p) { return new e7(p); }
    public synchronized Object c() {
        if (b == null) b = a.get();
        return b;
    }
    public void execute(Runnable r) { ((Executor) c()).execute(r); }
}
