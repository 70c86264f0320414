/*
 * Drives the editor screen through MainActivity the way a user would, using EditorTestSupport to
 * start the activity, tap labelled controls and answer the document picker, then checks
 * TimelineView fields such as statusText, timelineClips and playhead. Raw touches go straight to
 * TimelineView.dispatchTouchEvent, so gestures reach the view without any window input. Each test
 * starts its own activity. Every pick must follow a tap that launched a picker, since the helper
 * answers the next started request.
 */
package app.editor;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.brirorio.movora.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorScreenTest {
    /**
     * Sends one event whose down time and event time are both now; callers pair ACTION_DOWN with
     * ACTION_MOVE or ACTION_UP themselves to form a gesture.
     */
    static void touch(TimelineView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static Uri image(String name) throws Exception {
        // Each call writes a 48x27 single-colour PNG into the cache directory, so photos need no
        // media registration.
        return Uri.fromFile(new File(EditorTestSupport.png(name, 48, 27, 0xFF4080C0)));
    }

    @Test
    public void pickerOpensThenAddsMedia() throws Exception {
        MainActivity activity = EditorTestSupport.open();
        TimelineView view = activity.editorView;
        assertEquals(0, view.activeMode);
        EditorTestSupport.tap(activity, "Open");
        // Only peeks at the started request, leaving it in place for pick to answer below.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A photo plus a registered 4000 ms video: the total of 7.0 s means the photo takes 3 s on
        // the timeline.
        EditorTestSupport.pick(activity, image("a.png"), EditorTestSupport.media("v.mp4", 4000, 64, 36));
        assertEquals("Project opened", view.statusText);
        assertEquals(2, view.timelineClips.size());
        assertEquals(7.0f, view.totalDuration, 0.01f);
        EditorTestSupport.tap(activity, "Add");
        EditorTestSupport.pick(activity, image("b.png"));
        assertEquals("Media added", view.statusText);
        assertEquals(3, view.timelineClips.size());
        // The added photo lands at index 2 with position 7.0, right after the 7 s already there.
        assertEquals(7.0f, view.timelineClips.get(2).position, 0.01f);
    }

    @Test
    public void timelineThumbnailsSeekAndEdgeAutoScroll() throws Exception {
        Uri video = EditorTestSupport.media("long.mp4", 20000, 64, 36);
        MainActivity activity = EditorTestSupport.open(video.getPath());
        TimelineView view = activity.editorView;
        // One draw into a 320x470 bitmap, then 500 ms of idle time for any worker threads, must
        // leave frames in frameCache.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 470, android.graphics.Bitmap.Config.ARGB_8888)));
        EditorTestSupport.idle(500);
        assertFalse(view.frameCache.isEmpty());
        float y = view.timelineRect.centerY();
        // A down and up at the x of 2 s, with no move between, must put the playhead at 2 s within
        // 0.05.
        touch(view, MotionEvent.ACTION_DOWN, view.xOfTime(2.0f), y);
        touch(view, MotionEvent.ACTION_UP, view.xOfTime(2.0f), y);
        assertEquals(2.0f, view.playhead, 0.05f);
        touch(view, MotionEvent.ACTION_DOWN, view.timelineRect.centerX(), y);
        // Holding a drag 2 px inside the right edge, then idling 300 ms with no further events,
        // must scroll the timeline on its own and carry the playhead past 2 s.
        touch(view, MotionEvent.ACTION_MOVE, view.timelineRect.right - 2, y);
        EditorTestSupport.idle(300);
        assertTrue(view.scrollOffset > 0);
        assertTrue(view.playhead > 2.0f);
        touch(view, MotionEvent.ACTION_UP, view.timelineRect.right - 2, y);
    }

    @Test
    public void backClosesWhatIsOpenThenFinishes() throws Exception {
        MainActivity activity = EditorTestSupport.open(EditorTestSupport.png("c.png", 32, 18, 0xFF808080));
        TimelineView view = activity.editorView;
        // Sets the panel directly instead of through a tap; the first back must clear it without
        // finishing, the second must finish.
        view.activePanel = 4;
        activity.onBackPressed();
        assertEquals(0, view.activePanel);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void audioOnlyPickBecomesALayerOfTheOpenProject() throws Exception {
        MainActivity activity = EditorTestSupport.open();
        Uri audio = EditorTestSupport.media("only.mp3", 3000, 0, 0);
        EditorTestSupport.tap(activity, "Open");
        // With nothing open, an audio-only pick is refused and the project stays empty.
        EditorTestSupport.pick(activity, audio);
        assertEquals("Choose video or photo files", activity.editorView.statusText);
        EditorTestSupport.tap(activity, "Open");
        EditorTestSupport.pick(activity, image("f.png"));
        EditorTestSupport.tap(activity, "Add");
        // The same audio file, added once a photo is open, becomes an audio layer backed by its
        // file.
        EditorTestSupport.pick(activity, audio);
        assertEquals("Audio added", activity.editorView.statusText);
        assertTrue(activity.editorView.audioClips.get(0).fileBacked);
    }

    @Test
    public void pickErrorsShowTheirStatus() throws Exception {
        MainActivity activity = EditorTestSupport.open(EditorTestSupport.png("d.png", 32, 18, 0xFF808080));
        TimelineView view = activity.editorView;
        File text = new File(EditorTestSupport.context().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not media".getBytes());
        }
        Uri audio = EditorTestSupport.media("song.mp3", 3000, 0, 0);
        Uri video = EditorTestSupport.media("w.mp4", 3000, 64, 36);
        // Each row is control label, cover flag, picked URIs and expected status; an empty URI
        // array makes pick send no data at all, and the text file is never registered as media.
        Object[][] cases = {
                {"Open", null, new Uri[0], "No file selected"},
                {"Open", null, new Uri[]{Uri.fromFile(text)}, "Unsupported file"},
                {"Layer", null, new Uri[]{audio}, "Choose a photo, video or GIF layer"},
                {"Audio", null, new Uri[]{image("e.png")}, "Choose audio or video"},
                {"Open", "cover", new Uri[]{video}, "Choose an image for cover"},
        };
        for (Object[] c : cases) {
            // Only the cover row sets choosingCover; the others clear it so an earlier row does
            // not leak into the next.
            view.choosingCover = c[1] != null;
            EditorTestSupport.tap(activity, (String) c[0]);
            EditorTestSupport.pick(activity, (Uri[]) c[2]);
            assertEquals(c[3], view.statusText);
            // Puts the view back in mode 1 before the next row's tap.
            view.activeMode = 1;
        }
    }
}
