// Stands in for the direct executor of the media library.
package androidx.media3.exoplayer.offline;

import java.util.concurrent.Executor;

public final class a_2 implements Executor {
    @Override
    public void execute(Runnable r) {
        r.run();
    }
}
