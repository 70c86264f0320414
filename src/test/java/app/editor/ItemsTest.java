/*
 * Adds, edits and removes items over the preview: text through its prompt, stickers and video
 * layers through the picker, effects by long press, and the cover frame through a timeline drag
 * and a confirming tap. answerText and touch are the input helpers; touch holds the finger down
 * for a chosen time so long-press timers can fire before the move and up. Undo is checked to step
 * back one change at a time, newest first, and the showcase test draws items into a bitmap to
 * check a pixel.
 */
package app.editor;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.brirorio.movora.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static app.editor.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemsTest {
    static void answerText(String text) {
        // Fills the latest dialog's text field and presses its positive button, then lets the
        // result settle.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    static void touch(TimelineView view, float x, float y, float toX, float toY, long holdMs) {
        long now = SystemClock.uptimeMillis();
        // Actions 0, 2 and 1 are down, move and up; idling between down and move lets timers that
        // wait on a held finger run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, 0, x, y, 0));
        idle(holdMs);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, 2, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, 1, toX, toY, 0));
        idle(50);
    }

    @Test
    public void textIsAddedEditedMovedAndUndone() throws Exception {
        MainActivity activity = open(png("base.png", 64, 36, Color.BLACK));
        TimelineView view = activity.editorView;
        tap(activity, "Text");
        answerText("Hello");
        assertEquals("Hello", view.textItems.get(0).text);
        tap(activity, "Text");
        // A second Text tap with one item opens the prompt already filled with its text, and its
        // answer replaces that item instead of adding one.
        assertEquals("Hello", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        answerText("Bye");
        assertEquals(1, view.textItems.size());
        assertEquals("Bye", view.textItems.get(0).text);
        RectF p = view.previewRect;
        // Dragging right by a quarter of the preview width moves x from 0.5 to 0.75, so x is a
        // fraction of the preview width.
        touch(view, p.centerX(), p.centerY(), p.centerX() + p.width() / 4, p.centerY(), 0);
        assertEquals(0.75f, view.textItems.get(0).x, 0.01f);
        // Each Undo reverts one change, newest first: the move, then the edit, then the add; a
        // fourth finds nothing.
        tap(activity, "Undo");
        assertEquals(0.5f, view.textItems.get(0).x, 0.01f);
        tap(activity, "Undo");
        assertEquals("Hello", view.textItems.get(0).text);
        tap(activity, "Undo");
        assertTrue(view.textItems.isEmpty());
        tap(activity, "Undo");
        assertEquals("Nothing to undo", view.statusText);
    }

    @Test
    public void showcaseItemsDrawAndEffectsApplyByLongPress() throws Exception {
        Intent intent = new Intent(context(), MainActivity.class);
        // Uses the single movora_media_path extra rather than the path list, together with
        // movora_showcase.
        intent.putExtra("movora_media_path", png("show.png", 64, 36, Color.BLACK));
        intent.putExtra("movora_showcase", true);
        TimelineView view = start(intent).editorView;
        assertEquals("Showcase ready", view.statusText);
        assertEquals(4, view.stickers.size());
        assertEquals(2, view.effects.size());
        assertEquals("LIGHTNING STRIKE", view.effects.get(1).name);
        assertEquals(1, view.transitions.get(0).index);
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        // Draws only the items at 2.0 s into a 320x180 frame.
        view.drawItems(new Canvas(frame), new RectF(0, 0, 320, 180), 2.0f);
        // Samples the point at 0.24 and 0.3 of the frame, pixel (77, 54) after rounding, which
        // must be mostly red with little blue.
        int star = frame.getPixel(Math.round(320 * 0.24f), Math.round(180 * 0.3f));
        assertTrue(Color.red(star) > 200 && Color.blue(star) < 90);
        view.layoutAreas();
        RectF tile = view.cellRect(0);
        // Holding 700 ms before the move makes a long press on the first cell.
        touch(view, tile.centerX(), tile.centerY(), tile.centerX(), tile.centerY(), 700);
        assertEquals(3, view.effects.size());
        assertEquals("EXPLOSION BURST", view.effects.get(2).name);
        // The long press adds an effect that is no longer being applied and spans under 1 s.
        assertTrue(!view.applyingEffect && view.effects.get(2).end < view.effects.get(2).start + 1);
        // A plain tap on the same cell adds a fourth effect lasting 2.0 s.
        touch(view, tile.centerX(), tile.centerY(), tile.centerX(), tile.centerY(), 0);
        assertEquals(2.0f, view.effects.get(3).end - view.effects.get(3).start, 0.01f);
    }

    @Test
    public void pickerLayersAreStickersOrPictureInPicture() throws Exception {
        MainActivity activity = open(png("main.png", 64, 36, Color.BLACK));
        TimelineView view = activity.editorView;
        tap(activity, "Layer");
        // A photo picked for Layer becomes a sticker keeping the file's path.
        pick(activity, Uri.fromFile(new File(png("layer.png", 40, 40, Color.RED))));
        assertEquals("Photo layer added", view.statusText);
        assertTrue(view.stickers.get(0).path.endsWith("layer.png"));
        tap(activity, "Layer");
        pick(activity, media("clip.mp4", 4000, 64, 36));
        assertEquals("Video layer added", view.statusText);
        assertEquals(1, view.activeMode);
        // A 4000 ms video picked for Layer becomes a picture-in-picture item on track 2 ending at
        // 4.0 s.
        assertEquals(2, view.pipItems.get(0).track);
        assertEquals(4.0f, view.pipItems.get(0).end, 0.01f);
    }

    @Test
    public void coverFrameIsPickedOnTheTimelineAndConfirmedByATap() throws Exception {
        MainActivity activity = open(png("a.png", 64, 36, Color.BLACK), png("b.png", 64, 36, Color.BLACK));
        TimelineView view = activity.editorView;
        tap(activity, "Cover");
        // Item 0 of the Cover list puts the view in mode 14, where a timeline drag picks the
        // frame.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(14, view.activeMode);
        float x = view.xOfTime(4.0f);
        // Dragging the last 30 px to the x of 4 s leaves the playhead at 4.0 within 0.05.
        touch(view, x - 30, view.timelineRect.centerY(), x, view.timelineRect.centerY(), 0);
        assertEquals(4.0f, view.playhead, 0.05f);
        // A tap on the preview confirms the frame: coverIndex goes to -1 and coverFrameTime takes
        // the playhead.
        touch(view, view.previewRect.centerX(), view.previewRect.centerY(), view.previewRect.centerX(), view.previewRect.centerY(), 0);
        assertEquals("Cover frame set", view.statusText);
        assertEquals(-1, view.coverIndex);
        assertEquals(4.0f, view.coverFrameTime, 0.05f);
        assertEquals(1, view.activeMode);
    }
}
