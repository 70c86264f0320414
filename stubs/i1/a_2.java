// Stand-in for the ads SDK's interstitial ad base class and its static loader.
package i1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.internal.ads.oq;
import v0.f_2;
import v0.k_2;

public abstract class a_2 {
    // Reports on the main looper: any well-formed unit id fills.
    public static void a(Context x, String id, f_2 request, b_2 cb) {
        Handler h = new Handler(Looper.getMainLooper());
        if (id != null && id.matches("ca-app-pub-\\d{16}/\\d{10}")) {
            oq ad = new oq(id, request);
            h.post(() -> cb.f(ad));
        } else {
            h.post(() -> cb.c(new k_2(3, "Invalid ad unit id", "com.google.android.gms.ads")));
        }
    }
}
