// Stand-in for the ads SDK's per-format preloader slot.
package c1;

import android.content.Context;
import v0.a_2;

public final class g2_2 {
    public g2_2(Context a, a_2 b) {}
}
