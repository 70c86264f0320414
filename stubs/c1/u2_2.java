// Stand-in for the ads SDK's paid-event listener wrapper.
package c1;

import com.google.android.gms.internal.ads.x91;

public final class u2_2 {
    public u2_2(x91 a) {}
}
