// Stand-in for the consent SDK's form client factory; it only holds its parts, as there is no screen.
package c1;

import com.google.android.gms.internal.consent_sdk.b6;
import com.google.android.gms.internal.consent_sdk.e7;
import com.google.android.gms.internal.consent_sdk.g_2;

public final class n_2 {
    public final b6 a, e;
    public final e7 b, c, f;
    public final g_2 d;

    public n_2(b6 a, e7 b, e7 c, g_2 d, b6 e, e7 f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
