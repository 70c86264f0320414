// Stand-in for the consent SDK's retry listener: either outcome ends the retry.
package com.google.android.gms.internal.consent_sdk;

import d3.a_2;
import d3.b_2;
import d3.c_2;

public final class e2_2 implements b_2, a_2 {
    final b3_2 a;
    public e2_2(b3_2 a) { this.a = a; }
    public void b() {
        synchronized (a.e) {
            a.h = false;
        }
    }
    public void a(c_2 error) { b(); }
}
