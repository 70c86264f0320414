package a3;

import android.os.Process;

/**
 * The app's own thread body. Code 6: the picture-in-picture frame decoder, which runs its task at
 * background priority.
 */
public final class a_2 implements Runnable {
    public final int code;
    public final Runnable task;

    public a_2(int code, Runnable task) {
        this.code = code;
        this.task = task;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        task.run();
    }
}
