/*
 * Robolectric tests of the editor's audio library, audio layers and voice recording, run on a
 * 411×891 dp screen. open starts the activity with a 64×36 PNG as its media, lays out the view and
 * waits for the library to load. tap turns a library row button or filter tab into a down/up touch
 * pair. record feeds ShadowAudioRecord synthetic samples, toggles Record and confirms the name
 * dialog. Several tests call open again to check that favourites and recordings persist into a new
 * activity.
 */
package app.editor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.EditText;

import com.brirorio.movora.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AudioTest {
    MainActivity activity;
    TimelineView view;

    void open(Intent intent) throws Exception {
        activity = EditorTestSupport.start(intent.putExtra("movora_media_path", EditorTestSupport.png("a.png", 64, 36, -1)));
        view = activity.editorView;
        view.layoutAreas();
        waitFor(() -> view.libraryLoaded);
    }

    /**
     * Polls for up to 200 rounds of 10 ms sleep plus 20 ms of looper time, then asserts, so a
     * condition that never becomes true fails instead of hanging.
     */
    void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            EditorTestSupport.idle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A tap on button k of count in the library's first row (count 0: filter tab k). */
    void tap(int k, int count) {
        // With count 0 the target is cell k of the 4 filter tabs at the panel top; otherwise it is
        // button k of count in the first list row.
        android.graphics.RectF r = count == 0 ? view.libraryCell(k, 4, view.panelRect.top) : view.libraryButton(view.libraryListTop(), k, count);
        // Action 0 is ACTION_DOWN and action 1 is ACTION_UP; the view needs both to register a
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, r.centerX(), r.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, 1, r.centerX(), r.centerY(), 0));
        EditorTestSupport.idle(0);
    }

    void record(int reads, String name) throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int read;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Sets the odd byte of each 16-bit sample to 0x1F, giving a steady positive level
                // of about 0x1F00.
                for (int i = offset + 1; i < offset + size; i += 2) data[i] = 0x1F;
                // Returns full buffers for the first `reads` calls and 0 after that, so reads 0
                // yields no samples at all.
                return read++ < reads ? size : 0;
            }
        });
        EditorTestSupport.tap(activity, "Record");
        Thread.sleep(100);
        // The second tap stops the capture after about 100 ms and opens the dialog that asks for a
        // name.
        EditorTestSupport.tap(activity, "Record");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditorTestSupport.idle(0);
    }

    @Test
    public void libraryListsEachCollectionAndKeepsFavourites() throws Exception {
        open(new Intent());
        EditorTestSupport.tap(activity, "Music");
        HashSet<String> music = new HashSet<>(), sounds = new HashSet<>();
        for (LibrarySound clip : view.musicLibrary) music.add(clip.title);
        for (LibrarySound clip : view.soundLibrary) if (clip.soundEffect) sounds.add(clip.title);
        // Titles are collected in sets, so duplicates count once: music titles plus sound-effect
        // titles total 16.
        assertEquals(16, music.size() + sounds.size());
        assertEquals(0.3f, view.musicLibrary.get(0).duration, 0.01f);
        // Tap filter tab 1, then button 2 of 3 in the first row; after reopening, the first
        // sound's label appears among the favourites.
        tap(1, 0);
        tap(2, 3);
        view.draw(new Canvas(Bitmap.createBitmap(411, 891, Bitmap.Config.ARGB_8888)));
        String favourite = TimelineView.labelOf(view.soundLibrary.get(0));
        open(new Intent());
        assertTrue(view.favouriteLabels.contains(favourite));
        // Filter 2 leaves exactly one library entry.
        view.setFilterIndex(2);
        assertEquals(1, view.libraryEntries().size());
    }

    @Test
    public void entriesBecomeAudioLayers() throws Exception {
        // The auto-audio extra adds the named asset as the first layer, stored with an
        // asset:audio/ path.
        open(new Intent().putExtra("movora_auto_audio_asset", "kenney_rpg/tone_880hz.wav"));
        waitFor(() -> "Track ready".equals(view.statusText));
        assertEquals("asset:audio/kenney_rpg/tone_880hz.wav", view.audioClips.get(0).path);
        EditorTestSupport.tap(activity, "Music");
        // New library layers start at the playhead, so the layer asserted below begins at 1.5 s.
        view.playhead = 1.5f;
        // Button 0 previews the first music entry; previewTitle empties when the preview ends.
        tap(0, 3);
        assertEquals(view.musicLibrary.get(0).name, view.previewTitle);
        waitFor(() -> view.previewTitle.isEmpty());
        assertNotEquals("Preview unavailable", view.statusText);
        // Clearing the status lets the next wait see a fresh "Track ready" and not the earlier
        // one.
        view.statusText = "";
        tap(1, 3);
        AudioLayer layer = view.audioClips.get(1);
        waitFor(() -> "Track ready".equals(view.statusText));
        assertFalse(layer.fileBacked);
        assertEquals(1.5f, layer.startTime, 0.001f);
        assertEquals(0.3f, layer.duration, 0.001f);
        EditorTestSupport.tap(activity, "Audio");
        EditorTestSupport.pick(activity, EditorTestSupport.media("song.mp3", 8000, 0, 0));
        AudioLayer song = view.audioClips.get(2);
        assertTrue(song.fileBacked);
        assertEquals(1.5f, song.duration, 0.01f);
        assertEquals("Audio added", view.statusText);
    }

    @Test
    public void recordingIsSavedWithItsEffectRestoredAndDeleted() throws Exception {
        open(new Intent());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Effect 1 is the one whose title the assertion below gives as "Robot".
        view.voiceEffect = 1;
        // The padded name is trimmed to "My take" when the recording is saved.
        record(20, "  My take ");
        LibrarySound take = view.recordings.get(0);
        assertEquals("My take Recorded voice - Robot", take.name + " " + take.title);
        // A steady level, ring-modulated, swings below zero in the saved file.
        byte[] saved = Files.readAllBytes(new File(take.path).toPath());
        int negative = 0;
        for (int i = 1; i < saved.length; i += 2) if (saved[i] < 0) negative++;
        // Only odd bytes are counted, so there are length/2 candidates; more than length/6
        // negative means over a third of samples went negative.
        assertTrue(negative > saved.length / 6);
        waitFor(() -> "Track ready".equals(view.statusText));
        open(new Intent());
        assertEquals(take.path, view.recordings.get(0).path);
        EditorTestSupport.tap(activity, "Music");
        // Filter tab 3 shows the recordings, and button 3 of 4 asks to delete one; the positive
        // dialog button confirms it.
        tap(3, 0);
        tap(3, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditorTestSupport.idle(0);
        assertTrue(view.recordings.isEmpty());
        assertFalse(new File(take.path).exists());
        assertEquals("Recording deleted", view.statusText);
    }

    @Test
    public void captureWithoutSamplesSavesNothing() throws Exception {
        open(new Intent());
        // The microphone permission has not been granted yet, so Record only sets a hint and no
        // capture starts.
        EditorTestSupport.tap(activity, "Record");
        assertFalse(view.isRecording);
        assertEquals("Allow the microphone, then tap Record", view.statusText);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With zero buffers read, nothing is saved and the status reports that no recording was
        // captured.
        record(0, "");
        assertEquals("No recording captured", view.statusText);
        assertTrue(view.recordings.isEmpty());
    }
}
