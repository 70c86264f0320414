/*
 * Robolectric tests of sticker search, run through the Stickers dialog against a URL stored in
 * shared preferences, with results read from the editor view once searching ends. One test serves
 * three GIFs from a temporary folder, checks which names a query keeps, taps a result into a
 * sticker and tries a query with no match. One feeds a download that is cut off mid-body. One
 * searches a server that has already stopped.
 */
package app.editor;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.brirorio.movora.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import stickers.StickerSearchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerSearchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Points the setting at url and searches query through the Stickers control and its dialog. */
    private static TimelineView search(MainActivity activity, String url, String query) {
        // commit writes synchronously, so the URL is stored before the Stickers control is tapped.
        EditorTestSupport.context().getSharedPreferences("movora_editor_prefs", 0).edit().putString("sticker_search_url", url).commit();
        EditorTestSupport.tap(activity, "Stickers");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(query);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TimelineView view = activity.editorView;
        EditorTestSupport.idle(100);
        // Polls up to 50 rounds of idle(100) until the search is over and no preview is loading,
        // so the results carry their bitmaps.
        for (int i = 0; i < 50 && (view.searching || !view.loadingPreviews.isEmpty()); i++) EditorTestSupport.idle(100);
        return view;
    }

    @Test
    public void searchShowsResultsAndATapAddsTheGifAsASticker() throws Exception {
        // A 1x1 GIF padded past 512 bytes with a comment extension.
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        gif.write(new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xFF, 0, 0, 0, 0, 0, 0x21, (byte) 0xFE});
        // Each round writes a length byte of 200 and then 200 zero bytes, 603 bytes in all, which
        // brings the file to 21 + 603 + 17 = 641 bytes, past 512.
        for (int i = 0; i < 3; i++) {
            gif.write(200);
            gif.write(new byte[200]);
        }
        gif.write(new byte[]{0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B});
        // The "cat" search must ignore case to find two: cat_dance and Happy-Cat match, while dog
        // does not.
        for (String name : new String[]{"cat_dance.gif", "Happy-Cat.gif", "dog.gif"}) Files.write(new File(folder.getRoot(), name).toPath(), gif.toByteArray());
        StickerSearchServer server = new StickerSearchServer(folder.getRoot(), 0);
        try {
            MainActivity activity = EditorTestSupport.open(EditorTestSupport.png("photo.png", 64, 36, 0xFF3366CC));
            TimelineView view = search(activity, server.url(), "cat");
            assertEquals("2 stickers found", view.statusText);
            assertEquals(2, view.gifResults.size());
            for (GifMetadata result : view.gifResults) assertNotNull(result.cachedBitmap);
            // Titles lose the extension and have - and _ turned into spaces. Happy Cat comes
            // first, so tile 1 below is cat dance.
            assertEquals("Happy Cat", view.gifResults.get(0).title);
            view.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
            RectF tile = view.stickerTileRect(1);
            long now = SystemClock.uptimeMillis();
            // A down and an up 50 ms apart at the centre of tile 1 make the tap. The view was
            // drawn before its tile rectangle was read.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tile.centerX(), tile.centerY(), 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, tile.centerX(), tile.centerY(), 0));
            for (int i = 0; i < 50 && view.stickers.isEmpty(); i++) EditorTestSupport.idle(100);
            assertEquals("Sticker added", view.statusText);
            GifItem sticker = view.stickers.get(0);
            assertEquals("GIF:cat dance", sticker.label);
            assertTrue(new File(sticker.path).length() > 512);
            assertEquals(3.0f, sticker.end - sticker.start, 0.01f);
            // The preview draws the GIF's red pixel, not the sticker's label.
            Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            view.drawItems(new Canvas(frame), new RectF(0, 0, 320, 180), sticker.start);
            assertEquals(Color.RED, frame.getPixel(160, 90));
            search(activity, server.url(), "bird");
            assertEquals("No stickers found", view.statusText);
            assertTrue(view.gifResults.isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aDownloadCutOffMidStreamLeavesNoCachedGif() throws Exception {
        // Port 0 lets the system choose a free port, read back below with getLocalPort.
        ServerSocket socket = new ServerSocket(0);
        new Thread(() -> {
            try (Socket client = socket.accept()) {
                client.getInputStream().read(new byte[4096]);
                OutputStream out = client.getOutputStream();
                // The chunk header fa0 promises 4000 body bytes, but only 1000 follow before the
                // socket closes, so the download ends mid-chunk.
                out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nfa0\r\n".getBytes());
                out.write(new byte[1000]);
            } catch (Exception ignored) {
            }
        }).start();
        MainActivity activity = EditorTestSupport.open(EditorTestSupport.png("photo.png", 64, 36, 0xFF3366CC));
        GifMetadata gif = new GifMetadata();
        gif.sourceId = "cut";
        gif.title = "cut";
        gif.sourceUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/cut.gif";
        // run() is called on the test thread, so the download has ended, one way or another,
        // before the cache is checked.
        new ImageLoadTask(activity.editorView, gif, 1).run();
        socket.close();
        File[] cached = new File(EditorTestSupport.context().getFilesDir(), "gif_cache").listFiles();
        // listFiles gives null for a missing folder, so this expects gif_cache to exist yet hold
        // nothing.
        assertEquals(0, cached.length);
    }

    @Test
    public void searchWhileTheServiceIsDownShowsFailure() throws Exception {
        StickerSearchServer server = new StickerSearchServer(folder.getRoot(), 0);
        // Stopped at once, so its URL points at a port where nothing answers.
        server.stop();
        MainActivity activity = EditorTestSupport.open(EditorTestSupport.png("photo.png", 64, 36, 0xFF3366CC));
        assertEquals("Sticker search failed", search(activity, server.url(), "cat").statusText);
    }
}
