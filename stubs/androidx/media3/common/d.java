// Stand-in for media3's outlined API-27 window helpers (d).
package androidx.media3.common;

import android.app.Activity;

public final class d {
    // What these two did to the window is not known from the first commit: left as no-ops.
    public static void l(Activity activity) {}

    public static void p(Activity activity) {}
}
