// Stand-in for the consent SDK's form component, which holds the graph e.
package com.google.android.gms.internal.consent_sdk;

public final class c_2 {
    public final d e;
    public c_2(d e) { this.e = e; }
}
