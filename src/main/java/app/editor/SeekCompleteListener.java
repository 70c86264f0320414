package app.editor;

import android.media.MediaPlayer;

/**
 * done is a one-element array, so the waiting thread shares the flag through the same reference.
 */
public final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener{
    public final Object lock;
    public final boolean[] done;

    public SeekCompleteListener(Object lock, boolean[] done) {
        this.lock = lock;
        this.done = done;
    }

    // Marks the seek as finished and wakes threads waiting on the lock.
    @Override
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        Object lock = this.lock;
        boolean[] done = this.done;
        // Setting done under the lock before notifyAll means a waiter that checks done[0] under
        // the lock cannot miss the wake-up.
        synchronized ( lock ) {
            done[0] = true;
            lock.notifyAll();
        }
    }
}
