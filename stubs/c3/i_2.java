// Stand-in for the consent SDK's info-update task; results reach the listeners on the main thread.
package c3;

import android.app.Activity;
import com.google.android.gms.internal.consent_sdk.d;
import com.google.android.gms.internal.consent_sdk.h0_2;
import com.google.android.gms.internal.consent_sdk.j_2;
import com.google.android.gms.internal.consent_sdk.r_2;
import com.google.android.gms.internal.consent_sdk.s_2;
import d3.a_2;
import d3.b_2;
import d3.c_2;
import z2.f_2;

public final class i_2 implements Runnable {
    final d a;
    final Activity b;
    final f_2 c;
    final b_2 d;
    final a_2 e;

    public i_2(d a, Activity b, f_2 c, b_2 d, a_2 e, int f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }

    // The update always finds a form available and preloads it.
    public void run() {
        if (c == null || b == null) {
            h0_2.a.post(() -> e.a(new c_2(1, "Missing activity or request parameters.")));
            return;
        }
        r_2 r = (r_2) a.e.c();
        r.c.set(new s_2());
        r.b.execute(new j_2(1, r));
        h0_2.a.post(d::b);
    }
}
