// Stand-in for the ads SDK's initialisation manager singleton.
package c1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;

public final class j2_2 {
    static j2_2 s;
    public final Object d = new Object(), h = new Object();
    // e: listeners waiting for init, f: initialising, g: initialised.
    public final ArrayList e = new ArrayList();
    public boolean f, g;
    public f1_2 i;
    public g2_2 a, b, c;

    public static synchronized j2_2 d() {
        if (s == null) s = new j2_2();
        return s;
    }

    public void b(Context x) {
        if (i == null) i = new f1_2(x.getApplicationContext());
    }

    // Initialises on the calling thread; the service's completion hook (or k directly) ends it.
    public void c() {
        f1_2 v = i;
        if (v != null && v.a != null) v.a.run();
        else k();
    }

    public f1_2 e() {
        synchronized (d) {
            if (!g) throw new IllegalStateException("Ads are not initialised yet.");
            return i;
        }
    }

    public void k() {
        ArrayList l;
        synchronized (d) {
            f = false;
            g = true;
            l = new ArrayList(e);
            e.clear();
        }
        Handler m = new Handler(Looper.getMainLooper());
        for (Object o : l) m.post(((InitListener) o)::onInitComplete);
    }
}
