// Stands in for the coroutine runtime's cancellable continuation.
package async;

import frames.SuspendFrame;
import suspend.SuspendMarker;

// A result that comes before getResult is answered by it; one that comes after goes to the frame.
public final class ContinuationHandle {
    final SuspendFrame frame;
    int state; // 0 new, 1 prepared, 2 suspended, 3 done
    Object value;
    Throwable error;

    // Only mode 1 (cancellable) is used; nothing cancels here.
    public ContinuationHandle(int mode, Object interceptedFrame) { frame = (SuspendFrame) interceptedFrame; }

    public synchronized void prepare() {
        if (state != 0) throw new IllegalStateException("already prepared");
        state = 1;
    }

    public void resume(Object v, Throwable e) {
        synchronized (this) {
            if (state == 3) throw new IllegalStateException("already resumed");
            boolean suspended = state == 2;
            state = 3;
            if (!suspended) {
                value = v;
                error = e;
                return;
            }
        }
        frame.resumeWith(v, e);
    }

    public synchronized Object getResult() {
        if (state != 3) {
            state = 2;
            return SuspendMarker.COROUTINE_SUSPENDED;
        }
        if (error != null) ContinuationHandle.<RuntimeException>sneakyThrow(error);
        return value;
    }

    static <T extends Throwable> void sneakyThrow(Throwable t) throws T { throw (T) t; }
}
