// Stand-in for the consent SDK's form client factory; its parts go unused, as there is no screen.
package c1;

import com.google.android.gms.internal.consent_sdk.b6;
import com.google.android.gms.internal.consent_sdk.e7;
import com.google.android.gms.internal.consent_sdk.g_2;

public final class n_2 {
    public n_2(b6 a, e7 b, e7 c, g_2 d, b6 e, e7 f) {}
}
