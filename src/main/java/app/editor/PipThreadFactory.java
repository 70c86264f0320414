package app.editor;

import a3.a_2;

import java.util.concurrent.ThreadFactory;

public final class PipThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        // Threads are daemon at the lowest priority, so decoding never keeps the process alive and yields
        // to other work.
        Thread thread = new Thread(new a_2(6, runnable), "pip-frame-decode");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}
