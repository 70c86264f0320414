// Stand-in for the ads SDK's mediation adapter registry.
package com.google.android.gms.internal.ads;

public final class tr {}
