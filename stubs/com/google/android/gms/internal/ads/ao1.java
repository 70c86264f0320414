// Stand-in for the ads SDK's float clamp helper.
package com.google.android.gms.internal.ads;

public final class ao1 {
    public static float a(float total, float sub, float lo, float hi) { return Math.min(Math.max(total - sub, lo), hi); }
}
