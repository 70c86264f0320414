/*
 * Builds the host side the editor tests need: image and placeholder media files in the app cache,
 * Robolectric shadow metadata that lets MainActivity treat those files as audio or video, and
 * helpers that start the activity, advance the main looper and fake user taps and picker results.
 * register feeds the DataSource keys that the shadows match when the app opens a URI, so media
 * must run before the activity opens that file. tap, pick and idle all end by running the main
 * looper, so UI work posted by a step has happened before the next assertion.
 */
package app.editor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.brirorio.movora.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** Host setup shared by the editor tests: media files, the activity and the clock. */
public final class EditorTestSupport {
    /**
     * The Robolectric application; its cache directory holds every file written here, so equal
     * names overwrite.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes a solid-colour PNG and returns its path. */
    public static String png(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Writes a placeholder file and registers it as a video (or, with width 0, audio). */
    public static Uri media(String name, long durationMs, int width, int height) throws Exception {
        File file = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 64 zero bytes only make the file exist; what the app learns of it comes from
            // register.
            out.write(new byte[64]);
        }
        Uri uri = Uri.fromFile(file);
        register(uri, durationMs, width, height);
        return uri;
    }

    /** Describes a media file to the retriever and player shadows, which know nothing of real files. */
    public static void register(Uri uri, long durationMs, int width, int height) {
        // Both shadows look up entries by this DataSource, so the app must open the same URI for
        // them to match.
        DataSource source = DataSource.toDataSource(context(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // Width 0 marks the file as audio only, with no size and no frames.
        ShadowMediaMetadataRetriever.addMetadata(source, width > 0 ? MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO : MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        if (width > 0) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF3366CC);
            // Adds one frame every 0.5 s from 0 to the end inclusive, counted in microseconds:
            // 4000 ms gives frames at 0, 500000 ... 4000000, nine in all.
            for (long us = 0; us <= durationMs * 1000; us += 500_000) ShadowMediaMetadataRetriever.addFrame(source, us, frame);
        }
        // The player gets the same duration in ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
    }

    /** Starts MainActivity with movora_media_paths naming paths, and lets the start-up settle. */
    public static MainActivity open(String... paths) {
        Intent intent = new Intent(context(), MainActivity.class);
        // With no paths the extra is left off, so the activity opens with no media.
        if (paths.length > 0) intent.putStringArrayListExtra("movora_media_paths", new ArrayList<>(Arrays.asList(paths)));
        return start(intent);
    }

    public static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; the second of looper time
        // that follows lets start-up work finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(1000);
        return activity;
    }

    /** Runs the main looper for ms of app time, letting worker threads finish on the way. */
    public static void idle(long ms) {
        // Steps of 50 ms: 1000 ms is 20 steps, and 0 runs none, leaving just the final idle.
        for (long t = 0; t < ms; t += 50) {
            shadowMainLooper().idleFor(Duration.ofMillis(50));
            try {
                // Gives real threads a little wall-clock time between looper steps, since idleFor
                // only advances the fake clock.
                Thread.sleep(2);
            } catch (InterruptedException ignored) {
            }
        }
        // Runs anything due right now, after the last step.
        shadowMainLooper().idle();
    }

    /** A tap on the editor's labelled control, or on an open panel's Close button. */
    public static void tap(MainActivity activity, String control) {
        TimelineView view = activity.editorView;
        // Lays out first so the rects reflect the current view size and panel.
        view.layoutAreas();
        // indexOf returns -1 for any label not in CONTROLS, which selects closeRect.
        int index = Arrays.asList(TimelineView.CONTROLS).indexOf(control);
        android.graphics.RectF rect = index < 0 ? view.closeRect() : view.controlRect(index);
        long now = android.os.SystemClock.uptimeMillis();
        // Actions 0 and 1 are ACTION_DOWN and ACTION_UP, sent 50 ms apart at the rect's centre.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, rect.centerX(), rect.centerY(), 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, 1, rect.centerX(), rect.centerY(), 0));
        shadowMainLooper().idle();
    }

    /** The system picker's answer to request 120. */
    public static void pick(MainActivity activity, Uri... uris) {
        Intent data = new Intent();
        // One URI goes in data; several go in ClipData, the first as the raw item and the rest
        // added after; none leaves the intent empty.
        if (uris.length == 1) data.setData(uris[0]);
        else if (uris.length > 1) {
            data.setClipData(android.content.ClipData.newRawUri("media", uris[0]));
            for (int i = 1; i < uris.length; i++) data.getClipData().addItem(new android.content.ClipData.Item(uris[i]));
        }
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // getNext consumes the pending request, so each pick answers the picker started by the
        // last tap and a second pick needs another tap.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, MainActivity.RESULT_OK, data);
        shadowMainLooper().idle();
    }
}
