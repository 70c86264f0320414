/*
 * Each option fills the Intent or a setting. Paths collected from --paths, --path and --uri are
 * described to Robolectric's media shadows by hostSetup only after every word is read, while a
 * --content file is set up at once under its content URI. The activity then idles for --seconds, 4
 * by default, before the shot of its decor view goes to --out.
 */
package app.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.brirorio.movora.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: MainActivity under Robolectric, as its host starts it, with an Intent made
 * from -Dmovora.args (see README). Runs the main looper, prints the status and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        // An unset property gives one empty word, which falls to the default case, so the activity
        // starts with a bare Intent.
        String[] args = System.getProperty("movora.args", "").trim().split("\\s+");
        Intent intent = new Intent(EditorTestSupport.context(), MainActivity.class);
        ArrayList<String> paths = new ArrayList<>();
        long seconds = 4;
        String out = "target/screenshot.png";
        // A value option given last with nothing after it throws ArrayIndexOutOfBoundsException
        // from args[++i]. Words that no case knows are skipped.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--paths":
                    // Splits on |, ; or a comma, so "a.png|b.mp4" adds two absolute paths.
                    for (String path : args[++i].split("[|;,]")) paths.add(new File(path).getAbsolutePath());
                    intent.putStringArrayListExtra("movora_media_paths", paths);
                    break;
                case "--path":
                    paths.add(new File(args[++i]).getAbsolutePath());
                    // Each --path replaces this extra, so only the last one reaches the activity,
                    // though every one stays in paths for registration.
                    intent.putExtra("movora_media_path", paths.get(paths.size() - 1));
                    break;
                case "--uri":
                    intent.setData(Uri.parse(args[++i]));
                    // Only the URI's path is kept, and hostSetup later registers a file URI built
                    // from that path, not the URI given.
                    paths.add(intent.getData().getPath());
                    break;
                case "--content": {
                    // A content:// data URI served by the host's content resolver from a local file.
                    File file = new File(args[++i]).getAbsoluteFile();
                    intent.setData(Uri.parse("content://com.brirorio.movora.start/" + file.getName()));
                    // The file is opened afresh on each read of the URI. If the file is missing,
                    // the failure comes as IllegalStateException when the app opens it.
                    shadowOf(EditorTestSupport.context().getContentResolver()).registerInputStreamSupplier(intent.getData(), () -> {
                        try {
                            return new FileInputStream(file);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    hostSetup(intent.getData(), file.getName());
                    break;
                }
                case "--play":
                    intent.putExtra("movora_auto_play", true);
                    break;
                case "--showcase":
                    intent.putExtra("movora_showcase", true);
                    break;
                case "--audio":
                    intent.putExtra("movora_auto_audio_asset", args[++i]);
                    break;
                case "--seconds":
                    seconds = Long.parseLong(args[++i]);
                    break;
                case "--out":
                    out = args[++i];
                    break;
                default:
            }
        }
        for (String path : paths) hostSetup(Uri.fromFile(new File(path)), path);
        MainActivity activity = EditorTestSupport.start(intent);
        EditorTestSupport.idle(seconds * 1000);
        System.out.println("status: " + activity.editorView.statusText);
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1 when the decor view has no size yet, since
        // createBitmap rejects a zero width or height.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + new File(out).getAbsolutePath());
    }

    /** Robolectric's media shadows know nothing of real files: describe videos and audio to them. */
    static void hostSetup(Uri uri, String path) {
        String name = path.toLowerCase(Locale.US);
        boolean video = name.matches(".*\\.(mp4|m4v|mov|3gp|webm|mkv)$");
        // Extensions alone decide, after US lower-casing, so CLIP.MOV counts as video and
        // song.FLAC as audio. Video passes 4000, 640 and 360 to register, audio passes 4000, 0 and
        // 360, and any other name registers nothing.
        if (video || name.matches(".*\\.(mp3|m4a|aac|wav|ogg|flac)$")) EditorTestSupport.register(uri, 4000, video ? 640 : 0, 360);
    }
}
