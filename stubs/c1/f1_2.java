// Stand-in for the ads SDK's settings service: M3 takes the completion hook, V1 the adapter registry.
package c1;

import android.content.Context;
import com.google.android.gms.internal.ads.tr;

public final class f1_2 {
    Runnable a;
    public f1_2(Context c) {}
    public void M3(Runnable done) { a = done; }
    public void V1(tr adapters) {}
}
