// Stand-in for the consent SDK's main-thread executor.
package com.google.android.gms.internal.consent_sdk;

import java.util.concurrent.Executor;

public final class g_2 implements Executor {
    public void execute(Runnable r) { h0_2.a.post(r); }
}
