// Stand-in for the ads SDK's logger.
package h1;

import android.util.Log;

public final class i_2 {
    public static void a(String msg) { Log.i("Ads", msg); }
    public static void g(String msg, Throwable t) { Log.w("Ads", msg, t); }
    public static void i(String msg, Throwable t) { Log.w("Ads", msg, t); }
}
