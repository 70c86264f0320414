// Stand-in for the ads SDK's background executors a and b.
package h1;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class b_2 {
    public static final Executor a = Executors.newSingleThreadExecutor(b_2::t), b = Executors.newCachedThreadPool(b_2::t);
    static Thread t(Runnable r) {
        Thread x = new Thread(r, "ads-bg");
        x.setDaemon(true);
        return x;
    }
}
