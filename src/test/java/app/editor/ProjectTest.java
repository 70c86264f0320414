/*
 * Robolectric tests of saving and reopening editor projects through the same controls and dialogs
 * a user taps. One saves two images, a text item and an audio layer, then reopens them in a fresh
 * activity from the list dialog. One sends two saves into a projects path that a plain file
 * blocks. One plants truncated JSON and checks that its row is marked damaged, refuses to open and
 * can be deleted. Saves are awaited by polling isBusy.
 */
package app.editor;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brirorio.movora.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectTest {
    /**
     * Taps Projects and returns the list view of the dialog Robolectric recorded last, so it must
     * run right after the tap.
     */
    private static ListView projects(MainActivity activity) {
        EditorTestSupport.tap(activity, "Projects");
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /** Lets the save thread finish and its result task run. */
    private static void awaitSave(TimelineView view) {
        // Gives up after 400 rounds of idle(50) instead of hanging, so a save that never ends
        // shows up as a failed status assertion.
        for (int i = 0; i < 400 && view.isBusy; i++) EditorTestSupport.idle(50);
    }

    @Test
    public void savedProjectOpensAfterRestart() throws Exception {
        TimelineView view = EditorTestSupport.open(EditorTestSupport.png("a.png", 64, 36, 0xFFCC3333), EditorTestSupport.png("b.png", 36, 64, 0xFF33CC33)).editorView;
        view.textItems.add(new TextItem("Hello", 0.5f, 0.4f, 1.0f, 0.0f, 0.0f, 2.0f, 0, 1));
        AudioLayer voice = new AudioLayer();
        voice.samples = new short[]{1, -2, 300};
        view.audioClips.add(voice);
        EditorTestSupport.tap(view.activity, "Save");
        awaitSave(view);
        assertEquals("Project saved", view.statusText);
        String name = view.activeText;

        MainActivity activity = EditorTestSupport.open();
        view = activity.editorView;
        ListView list = projects(activity);
        View row = list.getAdapter().getView(0, null, list);
        // The row's first text starts with the file name, with .json turned into a line break, so
        // a file saved as p.json is listed as "p\n" followed by more text.
        assertTrue(((android.widget.TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().startsWith(name.replace(".json", "\n")));
        row.performClick();
        // The reopened project's images load in the background, so polling stops once the first
        // track has its bitmap.
        for (int i = 0; i < 400 && view.getTrack(0).bitmap == null; i++) EditorTestSupport.idle(50);
        assertEquals("Project opened", view.statusText);
        assertEquals(name, view.activeText);
        assertEquals(1, view.activeMode);
        assertEquals(2, view.timelineClips.size());
        assertEquals("b.png", view.getTrack(view.timelineClips.get(1).track).name);
        assertNotNull(view.getTrack(0).bitmap);
        assertEquals("Hello", view.textItems.get(0).text);
        assertEquals(2.0f, view.textItems.get(0).end, 0.0f);
        assertArrayEquals(new short[]{1, -2, 300}, view.audioClips.get(0).samples);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void secondSaveIsRefusedAndFailedWriteIsReported() throws Exception {
        TimelineView view = EditorTestSupport.open(EditorTestSupport.png("a.png", 64, 36, 0xFFCC3333)).editorView;
        // A plain file where the projects folder belongs makes the write fail.
        new File(view.getContext().getFilesDir(), "projects").createNewFile();
        // The second call comes straight after the first, while the first save still holds isBusy,
        // so it is refused at once.
        view.runControl("Save");
        view.runControl("Save");
        assertEquals("Project save already running", view.statusText);
        awaitSave(view);
        assertEquals("Project save failed", view.statusText);
        assertFalse(view.isBusy);
    }

    @Test
    public void brokenProjectIsMarkedRefusedAndDeletable() throws Exception {
        MainActivity activity = EditorTestSupport.open();
        File broken = new File(activity.editorView.getProjectsDir(), "broken.json");
        try (FileWriter out = new FileWriter(broken)) {
            // JSON cut off after its first key, which cannot be parsed into a project.
            out.write("{\"media\":");
        }
        ListView list = projects(activity);
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("broken\nDamaged project", ((android.widget.TextView) row.getChildAt(0)).getText().toString());
        row.performClick();
        assertEquals("Project could not be opened", activity.editorView.statusText);
        assertEquals(0, activity.editorView.activeMode);
        // The row's second child deletes the file, and the adapter drops the row with it.
        row.getChildAt(1).performClick();
        assertFalse(broken.exists());
        assertEquals(0, list.getAdapter().getCount());
    }
}
