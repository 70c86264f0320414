// Stand-in for the consent SDK's error builder: a() makes the ConsentError.
package com.google.android.gms.internal.consent_sdk;

import consent.ConsentError;

public final class p1_2 {
    final int b;
    final String c;
    public p1_2(int b, String c) {
        this.b = b;
        this.c = c;
    }
    public ConsentError a() { return new ConsentError(b, c); }
}
