// Stand-in for the ads SDK's insets helper.
package com.google.android.gms.internal.ads;

import android.view.WindowInsetsController;

public final class fn0 {
    public static void l(WindowInsetsController c) {
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
