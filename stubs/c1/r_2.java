// Stand-in for the ads SDK's client singleton e, whose c reads flags.
package c1;

import com.google.android.gms.internal.ads.um;

public final class r_2 {
    public static final r_2 e = new r_2();
    public final um c = new um(null);
}
