/*
 * Starts the activity with two generated images of opposite orientation, 64x36 and 36x64, and
 * checks that it opens straight into mode 1 with both as timeline clips.
 */
package app.editor;

import com.brirorio.movora.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void intentWithTwoImagesOpensThemAsClips() throws Exception {
        String first = EditorTestSupport.png("first.png", 64, 36, 0xFFCC3333);
        String second = EditorTestSupport.png("second.png", 36, 64, 0xFF33CC33);
        MainActivity activity = EditorTestSupport.open(first, second);
        TimelineView view = activity.editorView;
        assertEquals(2, view.timelineClips.size());
        assertEquals(1, view.activeMode);
        assertEquals("Project opened", view.statusText);
        assertTrue(view.totalDuration > 5.9f);
        // No assertion follows: the draw passes as long as rendering the opened timeline into a
        // 320x480 bitmap throws nothing.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888)));
    }
}
