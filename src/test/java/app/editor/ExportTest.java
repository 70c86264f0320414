/*
 * Exports projects to MediaStore with fake encoders installed and reads back what was saved.
 * addEncoders registers video and audio codecs whose output records tag each sample and its input
 * size, so export can parse the saved bytes into a frame count and an audio byte total. dialog
 * drives the Bitrate and Size prompts; the tests use it to set export options, to check
 * rejections, and, with AbandonedSurfaceCodec, to check that export still completes when the
 * encoder's input surface is unusable. videoFormat is static and written by the codec's configure
 * callback, so it holds only the latest video configuration.
 */
package app.editor;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Surface;
import android.widget.EditText;

import com.brirorio.movora.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static app.editor.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    static MediaFormat videoFormat;

    /** The host's encoders: each output sample is a tag byte and the input's byte count; the video format is kept. */
    @Before
    public void addEncoders() {
        // The buffer size fits one 1920x1080 frame at 1.5 bytes per pixel, as in 4:2:0 YUV.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 8, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                // Empty inputs produce no record, so only real frames are counted.
                if (in.hasRemaining()) out.put((byte) 'V').putInt(in.remaining());
            }

            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                videoFormat = format;
            }
        }));
        // Audio records carry the tag 'A', so export can tell them from video.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8, (in, out) -> {
            if (in.hasRemaining()) out.put((byte) 'A').putInt(in.remaining());
        }));
    }

    /** An encoder whose input surface is abandoned, as on a device where the surface path fails. */
    @Implements(MediaCodec.class)
    public static class AbandonedSurfaceCodec extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            // Releasing right away means any draw into the returned surface fails, forcing the app
            // off the surface path.
            Surface surface = new Surface(new SurfaceTexture(1));
            surface.release();
            return surface;
        }
    }

    static void dialog(MainActivity activity, String control, String text) {
        tap(activity, control);
        // For Size, list item 4 leads to a text prompt, which the next lines fill.
        if (control.equals("Size")) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With 0 the loop in idle never steps; only pending tasks run.
        idle(0);
    }

    /** Taps Export and lets the worker finish; from the saved file: the video frames (each frameSize) and audio bytes. */
    static int[] export(MainActivity activity, int frameSize) {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        String uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1";
        // The shadow resolver writes the stream for this URI into saved; the assertion below
        // requires the app to report this same URI.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(uri), saved);
        tap(activity, "Export");
        TimelineView view = activity.editorView;
        // Waits up to 60 s of wall clock, running 100 ms of looper time each pass, until the
        // export worker clears exportRunning.
        for (long end = System.currentTimeMillis() + 60000; view.exportRunning && System.currentTimeMillis() < end; ) idle(100);
        // The status and audioPath together must read "Video saved Saved to" followed by the item
        // URI.
        assertEquals("Video saved Saved to " + uri, view.statusText + " " + view.audioPath);
        ByteBuffer file = ByteBuffer.wrap(saved.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int[] counts = new int[2];
        while (file.hasRemaining()) {
            // Each record is a tag byte and a little-endian int; a video record must carry exactly
            // frameSize bytes, and an audio record adds its size to counts[1].
            boolean video = file.get() == 'V';
            int size = file.getInt();
            if (video) assertEquals(frameSize, size);
            counts[video ? 0 : 1] += video ? 1 : size;
        }
        return counts;
    }

    @Test
    public void exportWritesVideoAndAudioAtTheChosenSize() throws Exception {
        // Two 3 s photos, one landscape and one portrait, make 6 s.
        MainActivity activity = open(png("a.png", 64, 36, 0xFFCC3333), png("b.png", 36, 64, 0xFF33CC33));
        tap(activity, "Size");
        // Item 2 of the Size list gives the 1280x720 checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The bitrate prompt takes megabits per second: "6" becomes 6000000.
        dialog(activity, "Bitrate", "6");
        int[] counts = export(activity, 1280 * 720 * 3 / 2);
        // 180 frames for 6 s is 30 per second, and the audio is 6 s of 44100 two-byte samples.
        assertEquals(180, counts[0]);
        assertEquals(6 * 44100 * 2, counts[1]);
        assertEquals("1280x720 6000000", videoFormat.getInteger(MediaFormat.KEY_WIDTH) + "x" + videoFormat.getInteger(MediaFormat.KEY_HEIGHT) + " " + videoFormat.getInteger(MediaFormat.KEY_BIT_RATE));
        activity.editorView.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        tap(activity, "Play");
        // After export, drawing and tapping Play must still leave the view in mode 1.
        assertEquals(1, activity.editorView.activeMode);
    }

    @Test
    @Config(shadows = AbandonedSurfaceCodec.class)
    public void aSurfaceThatFailsMidExportFallsBackToBuffers() throws Exception {
        MainActivity activity = open(png("a.png", 64, 36, 0xFFCC3333));
        // A free-typed "320x240" sets the size directly.
        dialog(activity, "Size", "320x240");
        int[] counts = export(activity, 320 * 240 * 3 / 2);
        // One 3 s photo gives 90 frames and 3 s of audio, even though the surface failed.
        assertEquals(90, counts[0]);
        assertEquals(3 * 44100 * 2, counts[1]);
        // The failed attempt's file is gone; the saved one went to the Movies collection.
        assertEquals(0, activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).list().length);
    }

    @Test
    public void dialogsReportBadInput() throws Exception {
        MainActivity activity = open(png("a.png", 64, 36, 0xFFCC3333));
        // Each row is control, typed text and expected status; "50" is over the limit and "7680 x
        // 4320" is over the 3840x2160 cap.
        String[][] cases = {{"Bitrate", "fast", "Invalid bitrate"}, {"Bitrate", "50", "Device bitrate limit 20.0 Mbps"},
                {"Size", "1920", "Use width x height"}, {"Size", "x1080", "Invalid resolution"}, {"Size", "7680 x 4320", "Resolution capped to 3840x2160"}};
        for (String[] c : cases) {
            dialog(activity, c[0], c[1]);
            assertEquals(c[2], activity.editorView.statusText);
        }
    }
}
