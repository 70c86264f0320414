/*
 * Plays projects of one video and one photo and checks the playhead, the player and audio output.
 * CountingAudioTrack replaces the platform AudioTrack so samples that reach it are counted and
 * take their real play time, which lets a test see that an audio layer is heard. ShadowMediaPlayer
 * entries from EditorTestSupport.media supply each video's length, and addException turns a source
 * into a failing one.
 */
package app.editor;

import android.media.AudioTrack;
import android.net.Uri;

import com.brirorio.movora.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static app.editor.EditorTestSupport.idle;
import static app.editor.EditorTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlaybackTest.CountingAudioTrack.class)
public class PlaybackTest {
    /** The host's AudioTrack: counts the non-silent samples that reach it, taking as long as they play. */
    @Implements(AudioTrack.class)
    public static class CountingAudioTrack extends ShadowAudioTrack {
        /**
         * Static and atomic because the test thread reads it while writes may come from another
         * thread.
         */
        static final AtomicInteger loud = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Counts each non-zero sample from offset up to offset + size.
            for (int i = offset; i < offset + size; i++) if (data[i] != 0) loud.incrementAndGet();
            try {
                // Sleeps as long as the samples take to play at 44100 per second: 4410 samples
                // take 100 ms.
                Thread.sleep(size * 1000L / 44100);
            } catch (InterruptedException ignored) {
            }
            // Reports every sample as written.
            return size;
        }
    }

    static MainActivity openVideoAndPhoto(Uri video) throws Exception {
        return EditorTestSupport.open(video.getPath(), EditorTestSupport.png("photo.png", 64, 36, 0xFFCC3333));
    }

    @Test
    public void playThenPauseWithAnAudioLayer() throws Exception {
        MainActivity activity = openVideoAndPhoto(EditorTestSupport.media("clip.mp4", 2000, 320, 180));
        TimelineView view = activity.editorView;
        AudioLayer layer = new AudioLayer();
        // Five seconds of constant non-zero samples, added straight to audioClips without a file.
        layer.samples = new short[44100 * 5];
        Arrays.fill(layer.samples, (short) 8000);
        layer.duration = 5;
        view.audioClips.add(layer);
        tap(activity, "Play");
        idle(600);
        assertTrue(view.isPlaying);
        assertTrue(view.mainPlayer.isPlaying());
        assertEquals(0, view.mainPlayer.getCurrentMediaItemIndex());
        // After 600 ms of looper time the playhead must sit between 0.4 and 0.8 s.
        assertTrue(view.playhead > 0.4f && view.playhead < 0.8f);
        // Polls up to 200 times, 10 ms of wall clock each, for the first loud sample.
        for (int i = 0; i < 200 && CountingAudioTrack.loud.get() == 0; i++) Thread.sleep(10);
        assertTrue(CountingAudioTrack.loud.get() > 0);
        // A second Play tap pauses; the playhead must not move over the next 500 ms.
        tap(activity, "Play");
        float stopped = view.playhead;
        idle(500);
        assertFalse(view.isPlaying);
        assertFalse(view.mainPlayer.isPlaying());
        assertEquals(stopped, view.playhead, 0.0f);
    }

    @Test
    public void playsThroughThePhotoToTheEnd() throws Exception {
        MainActivity activity = openVideoAndPhoto(EditorTestSupport.media("short.mp4", 1000, 320, 180));
        TimelineView view = activity.editorView;
        tap(activity, "Play");
        // 1 s of video plus a 3 s photo make 4 s; at 2 s playback is on item 1.
        idle(2000);
        assertTrue(view.isPlaying);
        assertEquals(1, view.mainPlayer.getCurrentMediaItemIndex());
        assertTrue(view.playhead > 1.5f);
        // 4.5 s in total passes the end, so playback stops with the playhead exactly at
        // totalDuration.
        idle(2500);
        assertFalse(view.isPlaying);
        assertEquals(view.totalDuration, view.playhead, 0.0f);
        // Play from the end restarts near 0.
        tap(activity, "Play");
        assertTrue(view.isPlaying);
        assertTrue(view.playhead < 0.1f);
        // Pausing the activity stops playback and drops the player.
        activity.onPause();
        assertFalse(view.isPlaying);
        assertNull(view.mainPlayer);
    }

    @Test
    public void aPlayerErrorStopsPlayback() throws Exception {
        Uri video = EditorTestSupport.media("broken.mp4", 2000, 320, 180);
        // The player shadow throws this IOException when the app sets this source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EditorTestSupport.context(), video), new IOException("no decoder"));
        MainActivity activity = openVideoAndPhoto(video);
        TimelineView view = activity.editorView;
        tap(activity, "Play");
        idle(200);
        // The failure shows as a status, stops playback and leaves no player.
        assertEquals("Unsupported media codec", view.statusText);
        assertFalse(view.isPlaying);
        assertNull(view.mainPlayer);
    }
}
