// Stand-in for the consent SDK's form-manager task: code 1 loads a fresh presenter for the next show.
package com.google.android.gms.internal.consent_sdk;

public final class j_2 implements Runnable {
    final int a;
    final r_2 b;
    public j_2(int a, r_2 b) {
        this.a = a;
        this.b = b;
    }
    public void run() {
        Object config = b.c.get();
        if (a == 1 && config != null) b.d.set(new m(b.e, (s_2) config));
    }
}
