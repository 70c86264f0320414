/*
 * Runs the whole editor inside one custom view: it keeps the media pool, the timeline of clips,
 * the items drawn over the video and the audio layers, draws all of it on its canvas and turns
 * touches into edits. Playback drives one ExoPlayer holding every clip as a playlist and a second
 * one for the video layer under the playhead, while a 16 ms tick moves the playhead and worker
 * threads started on each play mix and sync the audio. Item edits such as adding a sticker or
 * moving an item first store a snapshot with pushUndoState, and changes to the clip list go
 * through rebuildTimeline, which lays the clips end to end and sets totalDuration. Projects are
 * saved as JSON by reading the public fields of each object, and export draws every frame again,
 * encodes it with MediaCodec and muxes it with an AAC mix of all sound.
 */
package app.editor;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.emoji2.text.l_2;
import androidx.media3.exoplayer.ExoPlayer;

import com.brirorio.movora.MainActivity;
import com.google.android.gms.internal.ads.oq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import android.content.res.AssetFileDescriptor;
import android.graphics.Movie;
import android.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.ViewConfiguration;
import java.util.Arrays;
import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;
import org.json.JSONException;
import android.content.ContentValues;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import java.io.OutputStream;
import android.media.MediaExtractor;
import android.view.ViewGroup;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import java.nio.ShortBuffer;

/**
 * The whole editor: one view drawn on a canvas over the players' TextureViews. activeMode 0 is the
 * start screen, 1 the editor, 2 the music and sounds library, 3 and 4 a layer or audio pick in the
 * system picker, 5 the export screen and 14 the cover-frame pick.
 */
public final class TimelineView extends View {
    /**
     * Labels of the control grid in cell order, six per row; runControl acts on the label, but
     * onDraw and tapAt also test the indexes 0, 4, 9 and 15, so moving an entry changes which cell
     * reads Pause or Stop and which cells the start screen offers.
     */
    public static final String[] CONTROLS = {"Open", "Add", "Layer", "Audio", "Play", "Undo", "Text", "Stickers", "Music",
            "Record", "Effects", "Cover", "Bitrate", "Size", "Save", "Projects", "Export"};
    public final MainActivity activity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These rectangles are set by layoutAreas, which onDraw, onTouchEvent and updateTransform call
     * first, so on those paths they match the current view size.
     */
    public final RectF previewRect = new RectF();
    public final RectF timelineRect = new RectF();
    public final RectF panelRect = new RectF();
    public final RectF controlsRect = new RectF();

    // Media pool (getTrack indexes it), the main timeline and the indexes a pick imports.
    public final ArrayList<ClipItem> clips = new ArrayList<>();
    /**
     * Clips in play order; rebuildTimeline gives each one a position equal to the summed lengths
     * before it, so after any change to this list or to a clip's range or speed rebuildTimeline
     * has to run before positions are read.
     */
    public final ArrayList<Clip> timelineClips = new ArrayList<>();
    /**
     * Indexes into clips chosen by the latest pick or launch; appendMedia and reset turn them into
     * timeline clips, and addMediaFiles and initLayout clear it.
     */
    public final ArrayList<Integer> pickedIndexes = new ArrayList<>();
    public int activeMode;
    public int promptMode;
    public int activePanel;
    public int layoutMode;
    /**
     * Minus one means no selection.
     */
    public int selectedIndex = -1;
    public boolean addingMedia;
    public boolean choosingCover;
    // The picker's filter: 0 photos and videos, 1 images only (cover).
    public int pickerFilter;
    /**
     * Timeline seconds; rebuildTimeline, timeAtX and seekToPreviewTime keep it within zero and
     * totalDuration.
     */
    public float playhead;
    /**
     * Sum of every clip's length, as computed by rebuildTimeline.
     */
    public float totalDuration;
    public float previewTime;
    public String activeText;
    public String statusText = "";
    public float scrollY;

    // Timeline scrolling and dragging: scrollOffset is in pixels, dragKind what a touch drags (1 timeline, 2 preview, 3 panel).
    public float scrollOffset;
    public float downX;
    public float downY;
    public float lastScrollX;
    public float lastScrollY;
    public int dragKind;
    /**
     * Incremented on every ACTION_DOWN and again when a gesture ends; handleDrag gives the current
     * value to the edge-scroll worker it posts.
     */
    public int gestureCount;
    /**
     * Set when handleDrag posts an edge-scroll worker and cleared when the gesture ends; while it
     * is set handleDrag posts no further worker.
     */
    public boolean isAnimating;
    public boolean autoScrolling;
    public boolean movedSinceDown;
    public boolean timelineActive;
    public boolean timelineDrag;
    public boolean trackTouch;
    public boolean trackActive;
    public boolean trackFocus;
    public boolean trackTimeline;
    public boolean trackAnimating;
    public boolean trackTrack;
    public boolean trackPulse;

    // Thumbnails: retrievers per URI, decoded frames per key and the keys being decoded.
    public final Object cacheLock = new Object();
    public final HashMap<String, MediaMetadataRetriever> cache = new HashMap<>();
    /**
     * Keyed as uri@rounded-second; frameAt returns a stored entry without starting a decode, also
     * when a key is present with a null value.
     */
    public final HashMap<String, Bitmap> frameCache = new HashMap<>();
    /**
     * Keys whose decode thread is running; it is always read and written under its own lock, and
     * l_2 code 9 removes a key on the UI thread when the decode finishes.
     */
    public final HashSet<String> activeDecodes = new HashSet<>();

    // ---- playback ----
    public ExoPlayer pipPlayer;
    /**
     * Holds one MediaItem per timeline clip in the same order, so its item index equals the clip's
     * index in timelineClips.
     */
    public ExoPlayer mainPlayer;
    public Surface previewSurface;
    public Surface secondarySurface;
    public TextureView previewTextureView;
    public TextureView secondaryTextureView;
    /**
     * Declared volatile so threads other than the UI thread see each start and stop.
     */
    public volatile boolean isPlaying;
    // Each start of the audio workers takes a new renderState; a worker whose number is past stops.
    public volatile int renderState;
    public boolean canSeek;
    public boolean isEnded;
    /**
     * One by one stands for a size not yet known; updateTransform then takes the aspect from the
     * current clip instead.
     */
    public int videoWidth = 1;
    public int videoHeight = 1;
    public Uri pendingVideoUri;
    /**
     * The MediaPlayers of file-backed layers, keyed by layer; releaseUnusedPlayers removes an
     * entry under this map's lock when its layer is gone.
     */
    public final HashMap<AudioLayer, MediaPlayer> activePlayers = new HashMap<>();
    /**
     * getActiveLayers, addLayer, undo and removeAllAudioClips copy or change it while holding its
     * lock.
     */
    public final ArrayList<AudioLayer> audioClips = new ArrayList<>();
    public boolean pipReady;
    /**
     * Index into pipItems of the layer pipPlayer plays, or minus one; advancePlayhead rebuilds
     * pipPlayer whenever the layer found under the playhead differs.
     */
    public int pipIndex = -1;
    /**
     * The media index of that layer, kept so later ticks can find its source without looking up
     * the item again.
     */
    public int pipTrack = -1;
    /**
     * Master volume in percent; applyVolume and encodeAudio divide it by 100, so 80 gives a factor
     * of 0.8.
     */
    public float volume = 100.0f;
    /**
     * Per URI string, whether the file has a sound track; read under its own lock because a probe
     * thread can be writing it.
     */
    public final HashMap<String, Boolean> flagCache = new HashMap<>();
    /**
     * URIs for which a probe thread was already started; add returning false stops a second probe
     * of the same file.
     */
    public final HashSet<String> probingKeys = new HashSet<>();
    // The clip index the main player was last put on, the clock's last tick and whether the mix carries the clips' sound.
    public int playerSlot = -1;
    public long lastTickMs;
    public boolean mainMixed;
    /**
     * One shared Runnable, so removeCallbacks in setPlaybackActive can cancel the tick already
     * posted; a fresh lambda each time could not be removed.
     */
    public final Runnable playbackTick = this::advancePlayhead;

    // ---- items on the video ----
    public final ArrayList<TextItem> textItems = new ArrayList<>();
    public final ArrayList<GifItem> stickers = new ArrayList<>();
    public final ArrayList<PipClip> pipItems = new ArrayList<>();
    public final ArrayList<EffectItem> effects = new ArrayList<>();
    public final ArrayList<TransitionItem> transitions = new ArrayList<>();
    public final ArrayList<Object> mosaics = new ArrayList<>();
    public final ArrayList<Object> drawings = new ArrayList<>();
    /**
     * One counter for the ids of every text, sticker, layer, effect, transition and audio layer;
     * it is in PROJECT_FIELDS, so a reopened project keeps counting from where it stopped.
     */
    public int nextId = 1;
    /**
     * Index of the text the text panel asked to edit, or minus one; showTextDialog prefers it over
     * the selected text.
     */
    public int colorIndex = -1;
    /**
     * Index into textItems of the selected text, used by showTextDialog only while textSelected is
     * set.
     */
    public int columnIndex = -1;
    public boolean textSelected;
    /**
     * Carries a text between the dialog and an item: restoreState copies the item's text here, and
     * saveState writes this back into an item.
     */
    public String defaultText = "Text";
    /**
     * Index into effects of the selected effect; selectEffectItem also copies that effect's table
     * index into selectedEffect for highlighting.
     */
    public int selectedEffectItem;
    public float effectsScrollY;
    public int selectedEffect;
    /**
     * Set while a finger rests on an effect tile; moving off the tile clears it, so lifting then
     * adds nothing.
     */
    public boolean effectPressed;
    public int fadeStep;
    public int pressedEffect;
    public float pressedAt;
    public float effectIntensity = 1.0f;
    /**
     * The effect being stretched while a tile is held; itemsPanelTouch sets its end when the
     * finger lifts.
     */
    public EffectItem heldEffect;
    public boolean applyingEffect;
    public boolean pauseAfterEffect;
    public boolean redrawPending;
    public boolean coverSelected;
    /**
     * Media index of a chosen cover image, or minus one when the cover is the timeline frame at
     * coverFrameTime; drawExportFrame tells the two apart by this sign.
     */
    public int coverIndex = -1;
    public float coverFrameTime;
    /**
     * Timeline time the cover-frame pick shows; in mode 14 it takes the place of playhead on the
     * preview and timeline.
     */
    public float coverTime;
    // Index 0 stands for none.
    public static final String[] EFFECTS = {"NONE", "EXPLOSION BURST", "MUZZLE FLASH", "LIGHTNING STRIKE", "SPARK BURST"};
    public static final String[] TRANSITIONS = {"NONE", "GLITCH WIPE"};
    public static final Typeface[] FONTS = {Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE};
    /**
     * Each entry holds seven lists in pushUndoState's slot order; at most 30 entries are kept.
     */
    public final ArrayList<ArrayList[]> undoStack = new ArrayList<>();
    // By asset label or layer path; null when there is none (drawn as text).
    public final HashMap<String, Bitmap> stickerArt = new HashMap<>();
    /**
     * The preview item under the finger; dragX and dragY keep its position at touch-down, and each
     * move adds the finger's travel since ACTION_DOWN to them.
     */
    public Object dragItem;
    public float dragX;
    public float dragY;
    public boolean itemMoved;
    /**
     * Uptime of the latest press on an effect tile, compared with the long-press timeout by
     * longPressHeld.
     */
    public long pressTime;

    // ---- music, sounds and recording ----
    public final ArrayList<LibrarySound> musicLibrary = new ArrayList<>();
    public final ArrayList<LibrarySound> soundLibrary = new ArrayList<>();
    public final ArrayList<LibrarySound> recordings = new ArrayList<>();
    /**
     * Labels built by labelOf; saveFavorites stores the set under audio_favorites in the editor's
     * preferences.
     */
    public final HashSet<String> favouriteLabels = new HashSet<>();
    /**
     * addAutoAudioAsset waits in 100 ms steps until this is set, so a launch asset is looked up
     * only in a filled library.
     */
    public boolean libraryLoaded;
    public boolean cancelRequested;
    public String previewTitle = "";
    public long previewEndMillis;
    /**
     * Increased on every stop; a preview thread plays its sound only while the token it started
     * with is still current, so a stop during loading wins over the load.
     */
    public int previewToken;
    public float dragStartX;
    public volatile boolean isRecording;
    public AudioRecord audioRecord;
    public ByteArrayOutputStream recordBuffer;
    public int recordSampleRate = 44100;
    /**
     * Index into VOICE_EFFECTS kept as a float; applyEffectToSamples clamps it to 0..5 before use.
     */
    public float voiceEffect;
    public static final String[] FILTERS = {"Music", "Sounds", "Favourites", "Recordings"};
    public static final String[] VOICE_EFFECTS = {"Original", "Robot", "Chipmunk", "Deep", "Echo", "Radio"};
    public int filterIndex;
    public float libraryScroll;
    public AudioLayer selectedLayer;
    /**
     * libraryScroll at touch-down; a move scrolls by the finger's travel from downY relative to
     * this.
     */
    private float scrollStart;
    // Set by a preview worker; the UI thread frees the player.
    private AudioTrack previewTrack;
    /**
     * Length of the playing preview in milliseconds, from the samples after the start point.
     */
    private long previewMillis;

    // ---- save and open projects ----
    public boolean isBusy;
    /**
     * Fraction 0..1 of savedBytes over totalBytes, as set by updateProgress.
     */
    public float saveProgress;
    public long savedBytes;
    public long totalBytes;
    public long bufferedMs;
    public String saveMessage = "";
    public String savePercentText = "";

    // ---- export ----
    public boolean exportRunning;
    /**
     * Export progress 0..1: encodeAudio sets 0.05, the frame loop runs from 0.1 to 0.9, and 0.95
     * is set before the copy to the gallery.
     */
    public float progress;
    public String message = "";
    /**
     * drawExportScreen shows this as the result line once exportRunning is false.
     */
    public String audioPath;
    /**
     * Index into getSizePresets; 2 starts exports at 1280x720.
     */
    public int sizeIndex = 2;
    public int customWidth;
    public int customHeight;
    public boolean customResolution;
    /**
     * Export video bitrate in Mbps; exportVideo passes it times one million as KEY_BIT_RATE, so
     * 6.0 gives 6000000 bit/s.
     */
    public float strokeScale;
    public int bitrateIndex;
    public boolean bitrateLimitApplies;
    /**
     * Set only during exportVideo; drain adds both tracks and starts it when the video encoder
     * reports its format, and the finally block releases it and sets it back to null.
     */
    public MediaMuxer muxer;
    /**
     * Taken by drain from the AAC encoder during encodeAudio; it must be set before the first
     * video format change, where drain adds it as the muxer's audio track.
     */
    public MediaFormat audioFormat;
    public int videoTrack;
    public int audioTrack;
    /**
     * Counts video packets written; drain stamps each one with count/30 s.
     */
    public int videoFrames;
    /**
     * Encoded AAC packets, kept until the muxer has started and written after the last video
     * frame; audioInfo holds the matching BufferInfo at the same index.
     */
    public final ArrayList<byte[]> audioData = new ArrayList<>();
    public final ArrayList<MediaCodec.BufferInfo> audioInfo = new ArrayList<>();
    // Per media index: a photo's Bitmap or a video's MediaMetadataRetriever.
    public final HashMap<Integer, Object> exportSources = new HashMap<>();
    public final Paint exportPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // ---- animated sticker search ----
    public String searchQuery = "";
    public float stickerScroll;
    public final ArrayList<GifMetadata> gifResults = new ArrayList<>();
    /**
     * Ids of results whose preview is loading; add returning false keeps a second preview thread
     * from starting.
     */
    public final HashSet<String> loadingPreviews = new HashSet<>();
    /**
     * Ids of results being downloaded; a second tap on the same result is ignored.
     */
    public final HashSet<String> loadingUris = new HashSet<>();
    public boolean searching;

    /**
     * The super call sets the context that startAudioLibrary reads preferences through, so the
     * library load starts as soon as the view exists.
     */
    public TimelineView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setFocusable(true);
        startAudioLibrary();
    }

    public static float clamp(float value, float min, float max) {
        // With value 5 and range 0..3 the result is 3; with -1 it is 0.
        return value < min ? min : (value > max ? max : value);
    }

    public static void lowerThreadPriority() {
        // A failure is swallowed, so the calling thread carries on at its current priority.
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Exception ignored) {
        }
    }

    public static void prepareBackgroundThread() {
        lowerThreadPriority();
    }

    public final int dpToPx(float dp) {
        // Rounds dp times the display density, for example 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * getScaleFactor());
    }

    public final float getScaleFactor() {
        return getResources().getDisplayMetrics().density;
    }

    public final void showStatusMessage(String text) {
        // The text is drawn above the controls on the next draw, so invalidate is what makes it
        // appear.
        statusText = text;
        invalidate();
    }

    public final void showStatus(String text) {
        showStatusMessage(text);
    }

    // ---- media model ----

    public final ClipItem getTrack(int index) {
        // A negative or too large index gives null, which callers such as addId and drawItems use
        // to skip indexes that point nowhere.
        return index >= 0 && index < clips.size() ? clips.get(index) : null;
    }

    /** Reads an imported file's type, name, size and duration; returns its index in clips, or -1. */
    public final int addMediaItem(Uri uri) {
        // A null URI is refused before any provider is asked.
        if (uri == null) return -1;
        ContentResolver resolver = getContext().getContentResolver();
        ClipItem item = new ClipItem();
        item.uri = uri;
        String mime = null;
        try {
            // A provider that throws leaves mime null, so the file name's extension decides the
            // type below.
            mime = resolver.getType(uri);
        } catch (Exception ignored) {
        }
        // file: URIs are read from disk directly; a path that is not a regular file is refused at
        // once.
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (!file.isFile()) return -1;
            item.name = file.getName();
            item.size = file.length();
        } else {
            // Other URIs ask the provider for OpenableColumns; a missing cursor, row or column
            // leaves the name empty and the size 0.
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameColumn >= 0 && !cursor.isNull(nameColumn)) item.name = cursor.getString(nameColumn);
                    if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) item.size = cursor.getLong(sizeColumn);
                }
            } catch (Exception ignored) {
            }
            // When the provider gave no name, the URI's last path segment stands in, so extension
            // lookup still has something to work on.
            if (item.name.isEmpty() && uri.getLastPathSegment() != null) item.name = uri.getLastPathSegment();
        }
        if (mime == null) {
            // For example a name ending in .MP4 is looked up as mp4; a name with no dot leaves
            // mime null and mimeType empty.
            int dot = item.name.lastIndexOf('.');
            mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.name.substring(dot + 1).toLowerCase(Locale.US));
        }
        item.mimeType = mime != null ? mime : "";
        // The GIF test comes before the image test because a GIF's type also starts with image/,
        // and it needs its animation's length instead of the fixed 3 s.
        if (MainActivity.isGifMedia(item.name, mime)) {
            item.e = true;
            item.durationMs = MainActivity.getMovieDurationMs(activity, uri);
        } else if (item.mimeType.startsWith("image/")) {
            // A still image gets three seconds, which appendMedia uses as its clip length.
            item.durationMs = 3000;
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getContext(), uri);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                item.durationMs = duration != null ? Long.parseLong(duration) : 0;
                // A file counts as video when it reports a video track or has a video/ type; only
                // otherwise is it checked for audio, so a video with sound gets c and not d.
                if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) || item.mimeType.startsWith("video/")) {
                    item.c = true;
                    String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if (width != null && height != null) {
                        item.width = Integer.parseInt(width);
                        item.height = Integer.parseInt(height);
                    }
                } else if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)) || item.mimeType.startsWith("audio/")) {
                    item.d = true;
                }
            } catch (Exception e) {
                // A file the retriever cannot open is refused; the finally block still releases
                // the retriever.
                return -1;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            // Anything with neither video nor audio, or without a positive duration, is refused
            // here.
            if (!item.c && !item.d || item.durationMs <= 0) return -1;
        }
        // Reached only by photos and GIFs, which must decode as images to be accepted.
        if (!item.c && !item.d) {
            // Photos and GIFs must decode; their first frame is the thumbnail.
            try (InputStream stream = resolver.openInputStream(uri)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the size without allocating the bitmap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);
                // outWidth is not positive when the stream is not a decodable image, so the file
                // is refused.
                if (options.outWidth <= 0) return -1;
                item.width = options.outWidth;
                item.height = options.outHeight;
            } catch (Exception e) {
                return -1;
            }
            // Posted, so it runs only after this method has returned and the item has been added
            // to clips.
            post(new ThumbnailLoadTask(this, 360, uri));
        }
        clips.add(item);
        // The new item is the last one, so its index is size minus one.
        return clips.size() - 1;
    }

    /** Adds the picked media (pickedIndexes) to the end of the timeline. */
    public final void appendMedia() {
        // Audio-only media (d) is skipped here; each other pick spans its whole source, at least
        // 0.1 s, so a 3000 ms photo becomes a clip from 0 to 3 s.
        for (int index : pickedIndexes) {
            ClipItem track = getTrack(index);
            if (track != null && !track.d) timelineClips.add(new Clip(index, 0.0f, Math.max(0.1f, track.durationMs / 1000.0f)));
        }
        // Positions and totalDuration are recomputed before the players are dropped.
        rebuildTimeline();
        // The main player's playlist is built from timelineClips only when the player is created,
        // so it is released here and rebuilt with the new clips on the next play.
        releaseAllPlayers();
    }

    /** Starts a new project from the picked media (pickedIndexes): the timeline holds them alone. */
    public final void reset() {
        // Playback stops before the lists are emptied, so no tick runs against a half-cleared
        // timeline.
        pause();
        timelineClips.clear();
        textItems.clear();
        stickers.clear();
        pipItems.clear();
        effects.clear();
        transitions.clear();
        mosaics.clear();
        drawings.clear();
        // Earlier snapshots belong to the old project, so they are dropped with it.
        undoStack.clear();
        // This also restarts the audio workers, but playback has just stopped, so
        // startTimelineAudioPreview returns at once.
        removeAllAudioClips();
        coverSelected = false;
        coverIndex = -1;
        scrollOffset = 0.0f;
        // With pickedIndexes empty, as when openProject calls this, the timeline stays empty.
        appendMedia();
    }

    public final void rebuildTimeline() {
        // For clips of length 3 and 2.5 the positions are 0 and 3 and totalDuration is 5.5.
        float position = 0.0f;
        for (Clip clip : timelineClips) {
            clip.position = position;
            position += clip.length();
        }
        totalDuration = position;
        // A playhead past a shortened timeline is pulled back to its new end.
        playhead = clamp(playhead, 0.0f, totalDuration);
        invalidate();
    }

    public final Clip findRangeAt(float time) {
        Clip last = null;
        for (Clip clip : timelineClips) {
            // Returns the first clip whose end lies after time; for clips over 0..3 and 3..5.5,
            // time 3 gives the second one.
            if (time < clip.position + clip.length()) return clip;
            last = clip;
        }
        // At or past the end the last clip is returned, so callers get null only when the timeline
        // is empty.
        return last;
    }

    /** The source time in clip's media that timeline time shows. */
    public static float toSourceTime(Clip clip, float time) {
        // For a clip with start 2, position 10 and speed 2, time 11 gives 2 + 1 × 2 = 4 s of its
        // source; the time since the clip's position is clamped to its length first.
        return clip.start + clamp(time - clip.position, 0.0f, clip.length()) * clip.speed;
    }

    public final float speedAt(float time) {
        Clip clip = findRangeAt(time);
        // An empty timeline reads as normal speed.
        return clip != null ? clip.speed : 1.0f;
    }

    /** Opens the files the launching Intent names as a new project. */
    public final boolean addMediaFiles(String audioAsset, boolean autoPlay, List<String> paths) {
        // Everything from the previous project is released before initLayout empties the media
        // pool.
        releaseResources();
        initLayout();
        ArrayList<Integer> audioOnly = new ArrayList<>();
        for (String path : paths) {
            // Entries may be content: or file: URI strings or plain file paths; a plain path is
            // turned into a file: URI.
            Uri uri = path.startsWith("content:") || path.startsWith("file:") ? Uri.parse(path) : Uri.fromFile(new File(path));
            int index = addMediaItem(uri);
            // Files that cannot be read or have no usable media are skipped without stopping the
            // others.
            if (index < 0) continue;
            (getTrack(index).d ? audioOnly : pickedIndexes).add(index);
        }
        // Audio files alone give no project, since audio layers need a timeline to lie on.
        if (pickedIndexes.isEmpty()) {
            showStatusMessage("Unsupported file");
            return false;
        }
        activeText = null;
        // reset builds the timeline from pickedIndexes, which is then cleared so a later pick
        // starts empty.
        reset();
        pickedIndexes.clear();
        playhead = 0.0f;
        selectedIndex = -1;
        activeMode = 1;
        promptMode = 0;
        // Audio files become file-backed layers at the start, once the timeline exists that
        // addAudioTrack requires.
        for (int index : audioOnly) addAudioTrack(0.0f, index);
        showStatusMessage("Project opened");
        prepareAutoPlay(audioAsset, autoPlay);
        return true;
    }

    public final void prepareAutoPlay(String audioAsset, boolean autoPlay) {
        // A null or blank asset name adds no layer.
        boolean withAudio = audioAsset != null && !audioAsset.trim().isEmpty();
        if (withAudio) addAutoAudioAsset(audioAsset.trim());
        // EditorTask 8 also logs the audio layers that the launch added.
        if (autoPlay) postDelayed(new EditorTask(this, withAudio ? 8 : 0), 600);
    }

    /** Stops playback and frees players and frame retrievers. */
    public final void releaseResources() {
        // Playback stops before the players are released, so the tick and audio workers stop
        // first.
        pause();
        releaseMainPlayer();
        releasePipPlayer();
        releaseAllPlayers();
        // The retrievers are released and cleared while holding cacheLock, the lock that guards
        // this map.
        synchronized (cacheLock) {
            for (MediaMetadataRetriever retriever : cache.values()) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            cache.clear();
        }
    }

    /** Frees everything and empties the media pool, as at a fresh start. */
    public final void initLayout() {
        // releaseResources runs first so nothing still plays from the media that is cleared here.
        releaseResources();
        clips.clear();
        timelineClips.clear();
        pickedIndexes.clear();
        // Decoded frames are keyed by URI, so they are dropped with the media they came from.
        frameCache.clear();
        totalDuration = 0.0f;
        playhead = 0.0f;
        selectedIndex = -1;
    }

    /** Closes what is open (panel, mode, prompt); false on the plain editor. */
    public final boolean handleBackPress() {
        // The checks run from the most specific state outward: a recording stops first, then a
        // prompt closes, then a panel, then a screen.
        if (isRecording) {
            toggleRecording();
        } else if (promptMode != 0) {
            promptMode = 0;
        } else if (activePanel != 0) {
            activePanel = 0;
        } else if (choosingCover || activeMode == 2 || activeMode == 3 || activeMode == 4 || activeMode == 14 || activeMode == 5 && !exportRunning) {
            choosingCover = false;
            addingMedia = false;
            // Closing a screen returns to the editor, or to the start screen when the timeline is
            // empty.
            activeMode = timelineClips.isEmpty() ? 0 : 1;
        } else if (activeMode != 5) {
            // On the plain editor the back press is not consumed, so the activity handles it.
            return false;
        }
        // Reached also while an export runs on mode 5, so back is consumed without closing that
        // screen.
        stopSoundPreview();
        invalidate();
        return true;
    }

    // ---- thumbnails ----

    public static Bitmap extractFrame(MediaMetadataRetriever retriever, long timeUs, int width, int height) {
        // The scaled extraction keeps the decoded frame near the target size; when it returns null
        // the full-size frame is used instead.
        Bitmap frame = retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
        return frame != null ? frame : retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    /** True when a sampled grid of pixels is almost black (a fade-in frame, useless as thumbnail). */
    public static boolean isDarkBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // An empty bitmap counts as dark, so it is never picked as a thumbnail.
        if (w <= 0 || h <= 0) return true;
        long sum = 0;
        for (int i = 0; i < 64; i++) {
            // An 8 by 8 grid whose coordinates run over 0..w-1 and 0..h-1, so the corners and
            // edges are included.
            int color = bitmap.getPixel((i % 8) * (w - 1) / 7, (i / 8) * (h - 1) / 7);
            sum += Color.red(color) + Color.green(color) + Color.blue(color);
        }
        // 64 pixels of three channels make 192 values; their mean must be under 12 of 255, and a
        // fully transparent centre pixel makes the bitmap not dark.
        return sum / 192 < 12 && Color.alpha(bitmap.getPixel(w / 2, h / 2)) > 0;
    }

    /** The bitmap scaled so its longer side is at most size, or itself when it already fits. */
    public static Bitmap scaleBitmap(int size, Bitmap bitmap) {
        if (bitmap == null) return null;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // A bitmap that already fits, or has no size, is returned as it is rather than copied.
        if (longer <= size || longer <= 0) return bitmap;
        float scale = size / (float) longer;
        // For a 4000x3000 bitmap and size 360, the scale is 0.09 and the result 360x270; each side
        // is at least 1 px.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Decodes an image (a GIF's first frame) from uri; small subsamples it for the timeline. */
    public final Bitmap loadThumbnail(Uri uri, boolean small) {
        // Decodes in two passes: one for the size only, then one with a subsample chosen from it.
        ContentResolver resolver = getContext().getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream stream = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(stream, null, options);
            }
            // The stream is opened again for the second pass because the first one consumed it.
            int longer = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (small && longer / (options.inSampleSize * 2) >= 360) options.inSampleSize *= 2;
            try (InputStream stream = resolver.openInputStream(uri)) {
                // The full-size path decodes without subsampling and is capped at 1920 px only
                // afterwards.
                return scaleBitmap(small ? 360 : 1920, BitmapFactory.decodeStream(stream, null, options));
            }
        } catch (Exception e) {
            // Any failure, such as a missing file or an image that does not decode, gives null.
            return null;
        }
    }

    /** The decoded video frame near time for track, or null while FrameThumbnailTask decodes it. */
    public final Bitmap frameAt(ClipItem track, float seconds) {
        // Seconds are rounded, so times from 11.5 to just under 12.5 share the key uri@12 and one
        // decoded frame.
        String key = track.uri + "@" + Math.round(seconds);
        Bitmap frame = frameCache.get(key);
        // A present key, even with a null value, counts as finished, so no new decode starts.
        if (frame != null || frameCache.containsKey(key)) return frame;
        synchronized (activeDecodes) {
            // add returns false while a thread already decodes this key, so each key has at most
            // one thread at a time.
            if (!activeDecodes.add(key)) return null;
        }
        // Each missing key starts its own thread; l_2 code 9 is where a key leaves activeDecodes
        // and its frame enters frameCache.
        new Thread(new FrameThumbnailTask(this, track, Math.round(seconds), 160, key), "frame-thumbnail").start();
        return null;
    }

    // ---- timeline drag ----

    public static boolean isTimelineDrag(int dragKind) {
        // One is the drag kind onTouchEvent sets for touches that start on the timeline.
        return dragKind == 1;
    }

    /** Pixels to scroll per tick while a drag is held near the timeline's edges. */
    public final float computeEdgeScrollSpeed(float x) {
        float edge = dpToPx(36);
        // The largest scroll puts the timeline's end at its middle: totalDuration ×
        // pixelsPerSecond minus half the width.
        float maxScroll = Math.max(0.0f, totalDuration * pixelsPerSecond() - timelineRect.width() / 2);
        // Within 36 dp of an edge the speed grows by one pixel per three pixels closer to the
        // edge, plus one; with a 99 px edge band, a finger 12 px inside the left edge scrolls (99
        // − 12) / 3 + 1 = 30 px left, never past scrollOffset 0.
        if (x < timelineRect.left + edge && scrollOffset > 0) return -Math.min(scrollOffset, (timelineRect.left + edge - x) / 3 + 1);
        // The right edge mirrors this, capped so scrollOffset stays at or below maxScroll.
        if (x > timelineRect.right - edge && scrollOffset < maxScroll) return Math.min(maxScroll - scrollOffset, (x - timelineRect.right + edge) / 3 + 1);
        return 0.0f;
    }

    public final float pixelsPerSecond() {
        // Zoom is fixed at 48 dp per second of timeline.
        return dpToPx(48);
    }

    public final float timeAtX(float x) {
        // The inverse of xOfTime, clamped to the timeline, so a finger past either end gives 0 or
        // totalDuration.
        return clamp((x - timelineRect.left + scrollOffset) / pixelsPerSecond(), 0.0f, totalDuration);
    }

    public final float xOfTime(float time) {
        // With scrollOffset 0 and 132 px per second, time 2 lies 264 px right of the timeline's
        // left edge.
        return timelineRect.left + time * pixelsPerSecond() - scrollOffset;
    }

    /** A timeline drag moves the playhead under the finger; at an edge EditorWorker 0 scrolls on. */
    public final void handleDrag(float x, float y) {
        lastScrollX = x;
        lastScrollY = y;
        // During the cover-frame pick the drag moves coverTime and leaves playhead alone.
        if (activeMode == 14) {
            coverTime = timeAtX(x);
            updateCoverState();
        } else {
            playhead = timeAtX(x);
            // A loose seek, so small moves do not seek the player again when it is already within
            // 250 ms.
            seekToPlayhead(false);
        }
        // At most one edge-scroll worker is posted while isAnimating stays set; it is given the
        // current gestureCount and runs after 16 ms.
        if (!autoScrolling && !isAnimating && Math.abs(computeEdgeScrollSpeed(x)) > 0.0001f) {
            isAnimating = true;
            postDelayed(new EditorWorker(gestureCount, 0, this), 16L);
        }
        invalidate();
    }

    // ---- playback ----

    public final void releasePreviewSurface() {
        // Releasing the Surface before clearing the field keeps a released Surface from being
        // handed to a player.
        if (previewSurface != null) previewSurface.release();
        previewSurface = null;
    }

    public final void releaseSecondarySurface() {
        if (secondarySurface != null) secondarySurface.release();
        secondarySurface = null;
    }

    /**
     * Plays or stops the timeline from the playhead: the main player (mainPlayer, one MediaItem per clip
     * of timelineClips, in order), the picture-in-picture player, the audio workers and the playhead's clock.
     */
    public final void setPlaybackActive(boolean active) {
        // Every start or stop clears isEnded.
        isEnded = false;
        // A pending tick is cancelled first, so a restart never leaves two ticks running.
        removeCallbacks(playbackTick);
        // Stopping, or playing an empty timeline, pauses both players and hides their views
        // through updateTransform.
        if (!active || timelineClips.isEmpty()) {
            isPlaying = false;
            if (mainPlayer != null) mainPlayer.pause();
            if (pipPlayer != null) pipPlayer.pause();
            updateTransform();
            invalidate();
            return;
        }
        // The main player is built only when none exists, which is why timeline changes release
        // it: its playlist is fixed here.
        if (mainPlayer == null) {
            ExoPlayer main = mainPlayer = new ExoPlayer.Builder(getContext()).build();
            ArrayList<MediaItem> items = new ArrayList<>();
            for (Clip clip : timelineClips) {
                ClipItem track = getTrack(clip.track);
                // A photo or GIF clip is an image item, shown for its span.
                items.add(track.c ? MediaItem.fromUri(track.uri) : new MediaItem.Builder().setUri(track.uri).setImageDurationMs(Math.max(1, (long) (clip.length() * 1000))).build());
            }
            // The listener is told the player it belongs to, so callbacks from a released player
            // can be told apart.
            main.addListener(new EditorPlayerListener(this, main, getCurrentItem()));
            // A player made before the TextureView is ready gets a null surface here and receives
            // one later from SurfaceTextureHandler.
            main.setVideoSurface(previewSurface);
            main.setMediaItems(items);
            // A new player has not reached READY yet, so the re-seek after preparing is still
            // pending.
            canSeek = false;
        }
        isPlaying = true;
        // Playing from within 0.05 s of the end starts again from the beginning.
        if (playhead >= totalDuration - 0.05f) playhead = 0.0f;
        // Minus one makes the first tick see a clip change, seek exactly and set the volume.
        playerSlot = -1;
        // The clock starts now, so the first tick adds almost no time.
        lastTickMs = SystemClock.uptimeMillis();
        // The audio workers start before the first tick, so they begin near the playhead's current
        // time.
        startTimelineAudioPreview();
        // The first tick puts the main player on the clip under the playhead before it prepares.
        advancePlayhead();
        // prepare runs after the first tick has sought the player to the right item and time.
        mainPlayer.prepare();
        mainPlayer.play();
        // A layer player created by the first tick was only prepared there, so it is started here
        // as well.
        if (pipPlayer != null) pipPlayer.play();
    }

    public final void togglePlayback() {
        setPlaybackActive(!isPlaying);
    }

    public final void pause() {
        setPlaybackActive(false);
    }

    /** Stops playing; the next play starts with a new main player. */
    public final void resetPlayback() {
        pause();
        // With the main player released, the next play builds one from the current timeline.
        releaseMainPlayer();
    }

    /** Hides both players' TextureViews (the activity is leaving), or shows them as playback has them. */
    public final void setPlayerViewsHidden(boolean hide) {
        if (!hide) {
            updateTransform();
            return;
        }
        // Hiding does not touch the layout, so showing again only needs updateTransform to restore
        // visibility.
        if (previewTextureView != null) previewTextureView.setVisibility(INVISIBLE);
        if (secondaryTextureView != null) secondaryTextureView.setVisibility(INVISIBLE);
    }

    /** Stops the picture-in-picture preview; all also frees both players. */
    public final void stopPreview(boolean all) {
        // Without all, the layer player is only paused and keeps its place for the next play.
        if (pipPlayer != null) pipPlayer.pause();
        if (all) {
            releaseMainPlayer();
            releasePipPlayer();
            // Minus one makes the next tick that finds a layer build a new layer player.
            pipIndex = -1;
        }
        updateTransform();
    }

    public final void stopAllPreview() {
        stopSoundPreview();
        stopPreview(true);
    }

    /** While playing, each frame: the playhead follows the main player, or the clock while that is elsewhere. */
    private void advancePlayhead() {
        // Ticks posted before a stop end here without posting another.
        if (!isPlaying) return;
        long now = SystemClock.uptimeMillis();
        // The clock advances by the time since the last tick: 16 ms later the playhead moves by
        // 0.016 s.
        float next = playhead + (now - lastTickMs) / 1000.0f;
        lastTickMs = now;
        Clip clip = findRangeAt(playhead);
        ExoPlayer main = mainPlayer;
        // The player's time is trusted only when it plays the item of the clip under the playhead
        // and that item is the one last put on it.
        boolean onClip = clip != null && main != null && main.isPlaying() && main.getCurrentMediaItemIndex() == playerSlot && playerSlot == timelineClips.indexOf(clip);
        if (onClip) {
            // Player time maps back to the timeline: a clip at position 10 with start 2 and speed
            // 2, at player time 6 s, gives 10 + (6 − 2) / 2 = 12.
            float at = clip.position + (main.getCurrentPosition() / 1000.0f - clip.start) / clip.speed;
            // A player time more than half a second from the clock is ignored, so a stale position
            // right after a seek does not make the playhead jump.
            if (Math.abs(at - playhead) < 0.5f) next = at;
        }
        playhead = next;
        // Reaching the end clamps the playhead to totalDuration and stops playback; no tick
        // follows.
        if (playhead >= totalDuration) {
            playhead = totalDuration;
            pause();
            return;
        }
        clip = findRangeAt(playhead);
        ClipItem track = getTrack(clip.track);
        // A new clip under the playhead needs an exact seek onto its item and that clip's volume.
        if (hasSlotChanged(track, clip)) {
            seekToPlayhead(true);
            applyVolume(track, clip);
        } else if (onClip) {
            // A playing main player that drifted away is put back.
            seekToPlayhead(false);
        }
        // The picture-in-picture layer under the playhead plays its video through pipPlayer.
        int pip = -1;
        // The first layer in list order whose source is a video and whose span holds the playhead;
        // photo and GIF layers are drawn by drawItems instead.
        for (int i = 0; i < pipItems.size() && pip < 0; i++) {
            PipClip item = pipItems.get(i);
            ClipItem source = getTrack(item.track);
            if (source != null && source.c && playhead >= item.start && playhead < item.end) pip = i;
        }
        // A different layer, or none, replaces the player altogether rather than reusing it.
        if (pip != pipIndex) {
            releasePipPlayer();
            pipIndex = pip;
            if (pip >= 0) {
                pipTrack = pipItems.get(pip).track;
                ExoPlayer layer = pipPlayer = new ExoPlayer.Builder(getContext()).build();
                layer.addListener(new ExoPlayerStateListener(this, layer));
                layer.setVideoSurface(secondarySurface);
                layer.setMediaItem(MediaItem.fromUri(getTrack(pipTrack).uri));
                // Repeat mode loops the source while the layer lasts longer than it;
                // syncPlayerPosition wraps its target the same way.
                layer.setRepeatMode(Player.REPEAT_MODE_ONE);
                layer.prepare();
            }
        } else if (pip >= 0) {
            // The same layer stays: its player is only nudged back when it has drifted.
            syncPlayerPosition(getTrack(pipTrack), pipItems.get(pip), false);
        }
        updateTransform();
        invalidate();
        // Posting itself again keeps the tick near 60 per second until isPlaying is cleared.
        postDelayed(playbackTick, 16);
    }

    private void seekToPlayhead(boolean exact) {
        Clip clip = findRangeAt(playhead);
        // An empty timeline has no clip, so no seek happens.
        if (clip != null) seekPlayer(toSourceTime(clip, playhead), exact);
    }

    /** Puts the main player at time (s) of the source of the clip under the playhead; a loose seek lets small drift be. */
    public final void seekPlayer(float time, boolean exact) {
        Clip clip = findRangeAt(playhead);
        if (mainPlayer == null || clip == null) return;
        int index = timelineClips.indexOf(clip);
        // For example 4.25 s of source becomes 4250 ms.
        long ms = (long) (time * 1000);
        // On another item the player seeks again once READY (EditorPlayerListener).
        if (index != mainPlayer.getCurrentMediaItemIndex()) canSeek = false;
        else if (!exact && Math.abs(mainPlayer.getCurrentPosition() - ms) < 250) return;
        // seekTo with an item index also switches items, so one call moves the player onto the
        // right clip.
        mainPlayer.seekTo(index, ms);
    }

    /** The main player's volume for the clip: silent where this play's mix carries the clips' sound or a layer plays solo. */
    public final void applyVolume(ClipItem track, Clip clip) {
        // With volume 80 and clip volume 0.5 the level is 0.4; the result is kept within 0..1.
        float level = clamp(volume / 100.0f * (clip != null ? clip.volume : 1.0f), 0.0f, 1.0f);
        if (mainPlayer != null) mainPlayer.setVolume(mainMixed || isLayerSolo() || track == null || !track.c ? 0.0f : level);
    }

    /** Records the clip the main player is put on (and a video's aspect); true when it is another one. */
    public final boolean hasSlotChanged(ClipItem track, Clip clip) {
        // The slot is the clip's index, which equals its media item index in the main player.
        int slot = timelineClips.indexOf(clip);
        if (slot == playerSlot) return false;
        playerSlot = slot;
        // Only a video with a known size changes the aspect, so a photo clip keeps the last
        // video's values.
        if (track != null && track.c && track.width > 0 && track.height > 0) {
            videoWidth = track.width;
            videoHeight = track.height;
        }
        return true;
    }

    /** Keeps the picture-in-picture player at the layer's time under the playhead, looping over its source. */
    public final void syncPlayerPosition(ClipItem track, PipClip pipClip, boolean force) {
        if (pipPlayer == null || track == null) return;
        // The target is the time since the layer began, wrapped by the source length: playhead 12,
        // layer start 5 and a 4000 ms source give 7000 % 4000 = 3000 ms.
        long ms = (long) ((playhead - pipClip.start) * 1000);
        if (track.durationMs > 0) ms %= track.durationMs;
        // Seeks only past 300 ms of drift unless forced; a negative target (playhead before the
        // layer) seeks to 0.
        if (force || Math.abs(pipPlayer.getCurrentPosition() - ms) > 300) pipPlayer.seekTo(Math.max(0, ms));
    }

    /** Frees the main player (mainPlayer). */
    public final void releaseMainPlayer() {
        if (mainPlayer != null) mainPlayer.release();
        mainPlayer = null;
        // Minus one makes the next tick of a new player treat its clip as a change.
        playerSlot = -1;
        canSeek = false;
    }

    /** Frees the picture-in-picture player (pipPlayer). */
    public final void releasePipPlayer() {
        if (pipPlayer != null) pipPlayer.release();
        pipPlayer = null;
        // A new layer player is not ready until its listener says so, so updateTransform hides its
        // view until then.
        pipReady = false;
    }

    /** The timeline changed: playback stops and both players are made anew on the next play. */
    public final void releaseAllPlayers() {
        pause();
        releaseMainPlayer();
        releasePipPlayer();
        // Minus one makes the next tick rebuild the layer player if a layer lies under the
        // playhead.
        pipIndex = -1;
    }

    /** The main player reached its end: on to the next clip, or stop at the end of the timeline. */
    public final void onMainPlayerEnded(ExoPlayer ended) {
        // The next item index equals the next clip's index because the playlist has one item per
        // clip in order.
        int next = ended.getCurrentMediaItemIndex() + 1;
        // A player that ends after playback was stopped changes nothing.
        if (!isPlaying) return;
        // The last clip ending puts the playhead at the end and stops.
        if (next >= timelineClips.size()) {
            playhead = totalDuration;
            pause();
            return;
        }
        // The source ran out before its clip did; the transition to the next item takes its slot.
        isEnded = true;
        // The playhead jumps to the next clip's position, skipping whatever was left of the ended
        // clip's span.
        playhead = timelineClips.get(next).position;
        // playhead is set first because seekPlayer finds its clip from playhead; the exact seek
        // then lands on the next item at its start.
        seekPlayer(timelineClips.get(next).start, true);
    }

    /** Places the TextureViews: the main one over the preview with the video's aspect, the pip's over its layer. */
    public final void updateTransform() {
        // Layout first, because the rectangles used below change with the view's size.
        layoutAreas();
        ClipItem track = getCurrentItem();
        // Until the player reports a size (1x1), the clip's own size gives the aspect.
        boolean known = videoWidth > 1 || track == null || track.width <= 0;
        float width = known ? videoWidth : track.width;
        float height = known ? videoHeight : track.height;
        // The video fits inside the preview: a 1000x562 preview and a 1080x1920 video give scale
        // min(0.926, 0.293) = 0.293, so 316x562.
        float scale = Math.min(previewRect.width() / width, previewRect.height() / height);
        // The main TextureView is visible only while a video clip plays; otherwise onDraw paints
        // frames on the canvas.
        place(previewTextureView, previewRect.centerX(), previewRect.centerY(), width * scale, height * scale, 0, isPlaying && mainPlayer != null && track != null && track.c);
        // A pip is centred at (x, y) of the preview, scale of its width wide, turned by rotation.
        PipClip pip = pipIndex >= 0 && pipIndex < pipItems.size() ? pipItems.get(pipIndex) : null;
        ClipItem source = pip != null ? getTrack(pip.track) : null;
        // The layer's view stays hidden until its player is ready and playback runs, and a 1x1
        // placement keeps it out of the way.
        if (source == null || !isPlaying || pipPlayer == null || !pipReady) {
            place(secondaryTextureView, 0, 0, 1, 1, 0, false);
            return;
        }
        width = previewRect.width() * pip.scale;
        // x and y are fractions of the preview, and the height follows the source's aspect; a
        // source without width uses 1 to avoid dividing by zero.
        place(secondaryTextureView, previewRect.left + pip.x * previewRect.width(), previewRect.top + pip.y * previewRect.height(), width, width * source.height / Math.max(1, source.width), pip.rotation, true);
    }

    private static void place(TextureView view, float centerX, float centerY, float width, float height, float rotation, boolean show) {
        if (view == null) return;
        // Visibility and rotation are set even when hidden, so a hidden view keeps no old
        // rotation.
        view.setVisibility(show ? VISIBLE : INVISIBLE);
        view.setRotation(rotation);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!show || params == null) return;
        // setLayoutParams asks for a new layout, so it is called only when the rounded size
        // changes, since this runs on every tick.
        if (params.width != Math.round(width) || params.height != Math.round(height)) {
            params.width = Math.max(1, Math.round(width));
            params.height = Math.max(1, Math.round(height));
            view.setLayoutParams(params);
        }
        // Translation moves the view's top-left corner so that its centre lands on the given
        // point.
        view.setTranslationX(centerX - width / 2);
        view.setTranslationY(centerY - height / 2);
    }

    /** Plays from previewTime. */
    public final void playFromPreviewTime() {
        seekToPreviewTime();
        setPlaybackActive(true);
    }

    /** Puts the playhead at previewTime. */
    public final void seekToPreviewTime() {
        // previewTime is clamped, so a time past the end shows the last frame.
        playhead = clamp(previewTime, 0.0f, totalDuration);
        // An exact seek, so the shown frame matches the requested time.
        seekToPlayhead(true);
        invalidate();
    }

    /** The clips' own sound on the timeline (44.1 kHz mono), up to maxSeconds; clips without sound stay silent. */
    public final Waveform buildWaveform(float maxSeconds) {
        // One sample per 1/44100 s up to the shorter of the timeline and maxSeconds: 10 s gives
        // 441000 samples.
        short[] mix = new short[(int) (Math.min(totalDuration, maxSeconds) * 44100)];
        for (Clip clip : timelineClips.toArray(new Clip[0])) {
            ClipItem track = getTrack(clip.track);
            // Only video clips give sound here; photos and GIFs stay silent.
            Waveform source = track != null && track.c ? extractAudio(track, clip.start, clip.end - clip.start) : null;
            if (source == null) continue;
            // from and to are the clip's span in output samples; to is cut at the buffer's end.
            int from = (int) (clip.position * 44100);
            int to = Math.min(mix.length, (int) ((clip.position + clip.length()) * 44100));
            // Output sample i reads source time (i − from) / 44100 × speed, so a clip at speed 2
            // reads its source twice as fast; results are scaled to 16 bits and clamped.
            for (int i = Math.max(0, from); i < to; i++) mix[i] = (short) clamp(source.sampleAt((i - from) / 44100.0f * clip.speed) * clip.volume * 32767, -32768, 32767);
        }
        return new Waveform(mix, 44100, 1.0f);
    }

    /** seconds of the track's sound from source time from, with time 0 at from; null when it has none. */
    public final Waveform extractAudio(ClipItem track, float from, float seconds) {
        short[] samples = track != null ? decodeAudio(track.uri, from, seconds) : null;
        // The samples are already at 44.1 kHz mono, so they are wrapped with that rate and unit
        // gain.
        return samples != null ? new Waveform(samples, 44100, 1.0f) : null;
    }

    /** Decodes seconds of uri's sound from from (s) to 44.1 kHz mono through MediaExtractor and MediaCodec; null when there is none. */
    private short[] decodeAudio(Uri uri, float from, float seconds) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(getContext(), uri, null);
            int index = audioTrackIndex(extractor);
            if (index < 0) return null;
            MediaFormat format = extractor.getTrackFormat(index);
            // seconds is cut at the file's end: a 30 s file decoded from 25 for 10 s gives 5 s.
            if (format.containsKey(MediaFormat.KEY_DURATION)) seconds = Math.min(seconds, format.getLong(MediaFormat.KEY_DURATION) / 1e6f - from);
            // A start at or past the end gives null.
            if (seconds <= 0) return null;
            extractor.selectTrack(index);
            // The seek lands on the sync sample at or before from; the output loop below skips any
            // audio that comes before from.
            extractor.seekTo((long) (from * 1e6), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // The output is always 44.1 kHz mono, sized for the requested seconds whatever the
            // source rate.
            short[] out = new short[(int) (seconds * 44100)];
            int length = 0;
            boolean inputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Where the next output starts (s after from): the first one's time, then counted on.
            double at = Double.NaN;
            // Gives up after a second with no output.
            for (int idle = 0; idle < 100 && length < out.length; ) {
                // Once input is done no more buffers are asked for, but output keeps draining.
                int in = inputDone ? -1 : codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                    long time = extractor.getSampleTime();
                    // Input stops at the file's end or once a sample starts after the wanted
                    // window, and that buffer goes in empty with the end-of-stream flag.
                    inputDone = size < 0 || time > (from + seconds) * 1e6;
                    codec.queueInputBuffer(in, 0, inputDone ? 0 : size, inputDone ? 0 : time, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
                int done = codec.dequeueOutputBuffer(info, 10000);
                // A format change gives the real rate and channel count, which may differ from the
                // container's.
                if (done == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
                // Format changes and timeouts both count as idle turns.
                if (done < 0) {
                    idle++;
                    continue;
                }
                idle = 0;
                ShortBuffer pcm = codec.getOutputBuffer(done).order(ByteOrder.nativeOrder()).asShortBuffer();
                int frames = pcm.remaining() / channels;
                // The first output's time anchors the rest: a seek that landed at 9.8 s for from
                // 10 gives at = −0.2, so the first 0.2 s of decoded audio falls before output
                // sample 0.
                if (Double.isNaN(at)) at = info.presentationTimeUs / 1e6 - from;
                // Negative positions are skipped by starting at index 0 and reading further into
                // the buffer.
                for (int i = (int) Math.max(0, Math.ceil(at * 44100)); i < out.length; i++) {
                    // Nearest-frame resampling: at 48000 Hz, output sample 441 with at = 0 reads
                    // frame 480.
                    int frame = (int) ((i / 44100.0 - at) * rate);
                    if (frame >= frames) break;
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += pcm.get(frame * channels + c);
                    // Channels are averaged into one, so stereo becomes mono at half the sum.
                    out[i] = (short) (sum / channels);
                    length = i + 1;
                }
                // Later buffers are placed by counting decoded frames rather than by their own
                // times.
                at += frames / (double) rate;
                codec.releaseOutputBuffer(done, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
            // The array is trimmed to what was filled, and null stands for no audio at all.
            return length > 0 ? Arrays.copyOf(out, length) : null;
        } catch (Exception e) {
            return null;
        } finally {
            // The codec and extractor are released on every path, including early returns and
            // failures.
            if (codec != null) codec.release();
            extractor.release();
        }
    }

    private static int audioTrackIndex(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            // The first track with an audio/ type is used; files with several sound tracks play
            // only that one.
            if (mime != null && mime.startsWith("audio/")) return i;
        }
        return -1;
    }

    /** The track of the clip under the playhead. */
    public final ClipItem getCurrentItem() {
        Clip clip = findRangeAt(playhead);
        // Null for an empty timeline or a clip whose media index points nowhere.
        return clip != null ? getTrack(clip.track) : null;
    }

    /** While the music library is open with a layer selected, playing hears that layer alone. */
    public final boolean isLayerSolo() {
        // Mode 2 is the music library screen; with a layer selected there, playback plays that
        // layer only.
        return activeMode == 2 && getSelectedTrack() != null;
    }

    /** The layers to play: the selected one alone (solo), or every audible one whose sound did not fail to load. */
    public final AudioLayer[] getActiveLayers(boolean solo) {
        AudioLayer selected = solo ? getSelectedTrack() : null;
        // Solo returns the selected layer even when its volume is 0.
        if (selected != null) return new AudioLayer[]{selected};
        ArrayList<AudioLayer> layers = new ArrayList<>();
        synchronized (audioClips) {
            // Kept are layers with volume above 0, except mixed layers whose load finished without
            // samples.
            for (AudioLayer clip : audioClips) if (clip.volume > 0 && !(clip.loaded && clip.samples == null && !clip.fileBacked)) layers.add(clip);
        }
        return layers.toArray(new AudioLayer[0]);
    }

    /**
     * A mixed layer without samples loads them once from its path: a 16-bit WAV asset ("asset:..."),
     * or a recording's raw 16-bit little-endian mono .pcm file at the layer's sampleRate.
     */
    public final void ensureAudioLoaded(AudioLayer clip) {
        // Runs once per layer at most: file-backed layers play from files, and layers that already
        // have samples or have no path are left alone.
        if (clip == null || clip.loaded || clip.fileBacked || clip.samples != null || clip.path == null) return;
        // The layer's sampleRate was set with it (from the library entry or the saved project).
        clip.samples = readSamples(clip.path);
        // sourceDuration is derived only when it was unknown: 441000 samples at 44100 Hz give 10
        // s.
        if (clip.samples != null && clip.sourceDuration <= 0) clip.sourceDuration = clip.samples.length / (float) clip.sampleRate;
        // loaded is set even when reading failed, so a missing file is not read again on each
        // call.
        clip.loaded = true;
    }

    /** A mixed layer's sample at timeline time, 0 outside its span; a looping layer wraps over its source. */
    public final float getClipAmplitude(AudioLayer clip, float time) {
        short[] samples = clip.samples;
        float elapsed = time - clip.startTime;
        // Outside the layer's span, or without samples, the layer adds silence; the span includes
        // its end point.
        if (clip.fileBacked || samples == null || samples.length == 0 || elapsed < 0 || elapsed > clip.duration) return 0.0f;
        // For a layer starting at 5 with offset 1, time 7 reads 3 s into the source.
        float source = Math.max(0.0f, clip.sourceOffset) + elapsed;
        float length = samples.length / (float) clip.sampleRate;
        // A looping layer wraps: with a 2 s source the 3 s point reads 1 s in; sources of 0.05 s
        // or less do not loop.
        if (clip.looping && length > 0.05f) source %= length;
        int index = (int) (source * clip.sampleRate);
        // The sample is scaled to −1..1 and by the layer's volume; an index past the end gives
        // silence.
        return index < samples.length ? samples[index] / 32768.0f * clip.volume : 0.0f;
    }

    /** Unity up to 0.8, then a smooth knee towards 1, so summed layers never wrap around. */
    public static float softClipUnit(float value) {
        float size = Math.abs(value);
        // Values up to 0.8 pass unchanged; above it the tanh knee flattens them, so 1.0 becomes
        // 0.8 + 0.2 × tanh(1) ≈ 0.952 and the output stays below 1 in size.
        return size <= 0.8f ? value : Math.copySign(0.8f + 0.2f * (float) Math.tanh((size - 0.8f) / 0.2f), value);
    }

    public static AudioLayer[] clipsInRange(AudioLayer[] clips, float from, float to) {
        ArrayList<AudioLayer> found = new ArrayList<>();
        // A layer counts when its span overlaps from..to; a layer that ends exactly at from is
        // left out.
        for (AudioLayer clip : clips) if (clip.startTime < to && clip.startTime + clip.duration > from) found.add(clip);
        return found.toArray(new AudioLayer[0]);
    }

    /** A prepared player for a file-backed layer at at (s) of its source, started once the playhead is in the layer; null otherwise. */
    public final MediaPlayer createAudioPlayer(AudioLayer clip, float at) {
        // Mixed layers have no player; their samples are summed by the mix instead.
        if (!clip.fileBacked) return null;
        MediaPlayer layer = new MediaPlayer();
        try {
            // A path starting with a slash is a file on disk; anything else is parsed as a URI
            // string.
            layer.setDataSource(getContext(), clip.path.startsWith("/") ? Uri.fromFile(new File(clip.path)) : Uri.parse(clip.path));
            layer.setLooping(clip.looping);
            layer.prepare();
            // The source length is learned once from the prepared player when it was unknown.
            if (clip.sourceDuration <= 0) clip.sourceDuration = layer.getDuration() / 1000.0f;
            float level = clamp(clip.volume, 0.0f, 1.0f);
            layer.setVolume(level, level);
            layer.seekTo((int) (at * 1000));
            // Before the layer starts the player is left prepared and paused; syncAudioPlayer
            // starts it once the playhead is inside the layer.
            if (playhead >= clip.startTime) layer.start();
            return layer;
        } catch (Exception e) {
            // A player that cannot be prepared is released, and null tells the caller to skip the
            // layer.
            layer.release();
            return null;
        }
    }

    /** Keeps a layer's player within 0.25 s of sourceTime, playing only inside the layer and its source. */
    public static void syncAudioPlayer(MediaPlayer player, AudioLayer clip, float playhead, float sourceTime) {
        try {
            int ms = (int) (sourceTime * 1000);
            // The player pauses outside the layer's span, or past the end of a source that does
            // not loop.
            if (playhead < clip.startTime || playhead > clip.startTime + clip.duration || !clip.looping && ms >= player.getDuration()) {
                if (player.isPlaying()) player.pause();
                return;
            }
            // Seeks only past 250 ms of drift, so normal playback is not interrupted.
            if (Math.abs(player.getCurrentPosition() - ms) > 250) player.seekTo(ms);
            if (!player.isPlaying()) player.start();
        } catch (IllegalStateException ignored) {
        }
    }

    public final void releaseUnusedPlayers(HashMap<AudioLayer, MediaPlayer> players, HashSet<AudioLayer> seen) {
        // A player whose layer was not seen in this pass is released and removed both from the
        // worker's map and, under its lock, from activePlayers.
        players.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) return false;
            synchronized (activePlayers) {
                activePlayers.remove(entry.getKey());
            }
            entry.getValue().release();
            return true;
        });
    }

    public static void releaseAllPlayers(HashMap<AudioLayer, MediaPlayer> players) {
        // The map is cleared after releasing so the released players are not used again.
        for (MediaPlayer layer : players.values()) layer.release();
        players.clear();
    }

    public static float getSourceDuration(AudioLayer clip) {
        return clip.sourceDuration;
    }

    /** True when the track's file has a sound track; LoadAndCacheTask keeps the answer in flagCache. */
    public final boolean hasAudioTrack(ClipItem track) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(getContext(), track.uri, null);
            // Any failure to open the file counts as no sound.
            return audioTrackIndex(extractor) >= 0;
        } catch (Exception e) {
            return false;
        } finally {
            extractor.release();
        }
    }

    /**
     * (Re)starts the audio workers on the layers as they are now: kind 2 mixes into an AudioTrack, kind 3
     * keeps file-backed layers' players in step. The mix carries the clips' own sound once flagCache
     * knows they have some; an unknown track is probed by LoadAndCacheTask and counts from the next play.
     */
    public final void startTimelineAudioPreview() {
        // Only while playing; callers that change layers while stopped do not start workers.
        if (!isPlaying) return;
        int state = ++renderState;
        // Recomputed on every start from what flagCache knows now.
        mainMixed = false;
        for (Clip clip : timelineClips) {
            ClipItem track = getTrack(clip.track);
            String key = String.valueOf(track.uri);
            Boolean known;
            synchronized (flagCache) {
                known = flagCache.get(key);
            }
            synchronized (probingKeys) {
                // Only video clips with an unknown answer are probed, and probingKeys keeps one
                // thread per file.
                if (known == null && track.c && probingKeys.add(key)) new Thread(new LoadAndCacheTask(this, track, key, false), "audio-probe").start();
            }
            // One known sound track is enough for the mix to carry the clips' sound during this
            // play.
            mainMixed |= Boolean.TRUE.equals(known);
        }
        // The main player's volume is set again because mainMixed may have changed.
        applyVolume(getCurrentItem(), findRangeAt(playhead));
        // Both workers get the new state number, so those started by an earlier call stop.
        new Thread(new EditorWorker(state, 2, this), "audio-mix").start();
        new Thread(new EditorWorker(state, 3, this), "audio-layers").start();
    }

    public final void removeAllAudioClips() {
        synchronized (audioClips) {
            // Cleared under its lock because the audio workers read it.
            audioClips.clear();
        }
        startTimelineAudioPreview();
    }

    /** The picture-in-picture layer's sound stops; a player is made anew for the layer under the playhead. */
    public final void resetPipPlayer() {
        releasePipPlayer();
        // Minus one lets the next tick build a new layer player.
        pipIndex = -1;
    }

    // ---- items on the video ----

    public final TextItem addTextElement(String text) {
        // Centred, at scale 1, lasting 3 s from the playhead; the caller adds it to textItems.
        TextItem item = new TextItem(text, 0.5f, 0.5f, 1.0f, 0.0f, playhead, playhead + 3.0f, 0, 0);
        item.id = nextId++;
        return item;
    }

    public final void selectTextItem(int index) {
        // columnIndex is only read while textSelected is set.
        columnIndex = index;
        textSelected = true;
        invalidate();
    }

    public final void saveState(TextItem item) {
        item.text = defaultText;
    }

    public final void restoreState(TextItem item) {
        defaultText = item.text;
        invalidate();
    }

    public final void pushUndoState() {
        // Slots 0 to 5 hold copies of texts, stickers, layers, effects, transitions and clips;
        // slot 6 holds the same AudioLayer objects, so later changes to a layer's fields are not
        // part of the snapshot.
        ArrayList[] state = {new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(audioClips)};
        for (TextItem item : textItems) state[0].add(item.copy());
        for (GifItem item : stickers) state[1].add(item.copy());
        for (PipClip item : pipItems) state[2].add(item.copy());
        for (EffectItem item : effects) state[3].add(item.copy());
        for (TransitionItem item : transitions) state[4].add(item.copy());
        for (Clip clip : timelineClips) {
            // Clips are copied field by field; position is left out because rebuildTimeline
            // recomputes it after an undo.
            Clip copy = new Clip(clip.track, clip.start, clip.end);
            copy.speed = clip.speed;
            copy.volume = clip.volume;
            state[5].add(copy);
        }
        undoStack.add(state);
        // With more than 30 snapshots the oldest is dropped.
        if (undoStack.size() > 30) undoStack.remove(0);
    }

    public final void undo() {
        if (undoStack.isEmpty()) {
            showStatusMessage("Nothing to undo");
            return;
        }
        ArrayList[] state = undoStack.remove(undoStack.size() - 1);
        // This order must match pushUndoState's slots 0 to 5.
        ArrayList[] lists = {textItems, stickers, pipItems, effects, transitions, timelineClips};
        for (int i = 0; i < lists.length; i++) {
            lists[i].clear();
            lists[i].addAll(state[i]);
        }
        synchronized (audioClips) {
            audioClips.clear();
            audioClips.addAll(state[6]);
        }
        // Selection and drag are cleared since the restored lists may hold different items at
        // those places.
        textSelected = false;
        dragItem = null;
        // Restored clips carry no positions until rebuildTimeline runs.
        rebuildTimeline();
        showStatusMessage("Undo");
    }

    public final int indexOfEffect(String label) {
        // An unknown label gives 0, the entry that stands for none.
        return Math.max(0, Arrays.asList(EFFECTS).indexOf(label));
    }

    public final String getEffectName(int index) {
        // An out-of-range index falls back to entry 0.
        return EFFECTS[index > 0 && index < EFFECTS.length ? index : 0];
    }

    public static int indexOfTransition(String name) {
        // An unknown name gives 0, the none entry.
        return Math.max(0, Arrays.asList(TRANSITIONS).indexOf(name));
    }

    public final EffectItem createEffect(int effect, float at) {
        // Centred, at scale 1, lasting 2 s from at.
        EffectItem item = new EffectItem(effect, getEffectName(effect), 0.5f, 0.5f, 1.0f, 0.0f, at, at + 2.0f);
        item.id = nextId++;
        return item;
    }

    public final TransitionItem createTransition(int index, String name) {
        TransitionItem item = new TransitionItem(index, name);
        item.position = playhead;
        // Transitions start at the playhead and last 0.6 s.
        item.duration = 0.6f;
        item.id = nextId++;
        return item;
    }

    public final void selectEffectItem(int index) {
        selectedEffectItem = index;
        // An index outside the list keeps the previous highlighted effect.
        if (index >= 0 && index < effects.size()) selectedEffect = effects.get(index).index;
        invalidate();
    }

    public final boolean longPressHeld() {
        // True only for a touch that began on a panel and has lasted at least the system
        // long-press timeout.
        return dragKind == 3 && SystemClock.uptimeMillis() - pressTime >= ViewConfiguration.getLongPressTimeout();
    }

    public final void startVideoEffectsViewer() {
        activePanel = 5;
        showStatusMessage("Tap an effect to add it, hold it to apply while playing");
    }

    // A video (c) becomes a picture-in-picture layer, a photo or GIF (e) a sticker.
    public final void addStickerItem(int index) {
        ClipItem track = getTrack(index);
        // An index that points nowhere adds nothing and stores no undo snapshot.
        if (track == null) return;
        pushUndoState();
        // At least 3 s: a photo's 3000 ms gives 3 s, a 10 s video 10 s, both from the playhead.
        float end = playhead + Math.max(3.0f, track.durationMs / 1000.0f);
        if (track.c) {
            // A video layer starts at 72% across and 30% down, at scale 1.
            PipClip pip = new PipClip(index, 0.72f, 0.3f, 1.0f, playhead, end);
            pip.id = nextId++;
            pipItems.add(pip);
        } else {
            GifItem item = new GifItem(track.name, 0.5f, 0.5f, 1.5f, playhead, end);
            // The URI string is kept as path, so stickerArt loads its image through loadThumbnail.
            item.path = track.uri.toString();
            if (track.e) {
                // A GIF is decoded as a Movie to animate; if that fails movie stays null and the
                // still image is drawn.
                try (InputStream stream = getContext().getContentResolver().openInputStream(track.uri)) {
                    item.movie = Movie.decodeStream(stream);
                } catch (Exception ignored) {
                }
            }
            item.id = nextId++;
            stickers.add(item);
        }
        activeMode = 1;
        invalidate();
    }

    public final void selectCover(int index) {
        coverSelected = true;
        coverIndex = index;
        showStatusMessage("Cover image set");
    }

    // Mode 14: picking the cover frame.
    public final void updateCoverState() {
        if (activeMode == 14) {
            // In mode 14 the playhead follows coverTime, so the preview shows the frame being
            // picked.
            playhead = coverTime;
            seekPlayer(playhead, false);
        }
        invalidate();
    }

    public final void showTextDialog() {
        int size = textItems.size();
        // The text chosen from the panel wins over the text selected on the preview; with neither,
        // the dialog adds a new text.
        int index = colorIndex >= 0 && colorIndex < size ? colorIndex : textSelected && columnIndex >= 0 && columnIndex < size ? columnIndex : -1;
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        if (index >= 0) {
            // restoreState copies the item's text into defaultText, which fills the field below.
            restoreState(textItems.get(index));
            input.setText(defaultText);
            input.setSelectAllOnFocus(true);
        }
        new AlertDialog.Builder(activity)
                .setTitle(index >= 0 ? "Edit text" : "Add text")
                .setView(input)
                .setNegativeButton("Cancel", new CoverDialogClickListener(activity, 1))
                .setPositiveButton("OK", new EditorDialogListener(activity, input, 0))
                .show();
    }

    public final void showCoverDialog() {
        new AlertDialog.Builder(activity)
                .setTitle("Cover")
                .setItems(new String[]{"Frame from timeline", "Cover image"}, new CoverDialogClickListener(activity, 0))
                .show();
    }

    // x, y, scale, rotation, opacity, start, end, size at scale 1 (of the frame's shorter side).
    public static float[] placeOf(Object item) {
        if (item instanceof TextItem) {
            TextItem t = (TextItem) item;
            return new float[]{t.x, t.y, t.scale, t.rotation, t.opacity, t.start, t.end, 0.11f};
        }
        if (item instanceof GifItem) {
            GifItem g = (GifItem) item;
            return new float[]{g.x, g.y, g.scale, g.rotation, g.opacity, g.start, g.end, 0.16f};
        }
        if (item instanceof PipClip) {
            PipClip p = (PipClip) item;
            return new float[]{p.x, p.y, p.scale, p.rotation, p.opacity, p.start, p.end, 0.45f};
        }
        // Any object that is not one of the other three is treated as an effect, and its scale is
        // multiplied by its intensity.
        EffectItem e = (EffectItem) item;
        return new float[]{e.x, e.y, e.scale * e.intensity, e.rotation, 1.0f, e.start, e.end, 0.22f};
    }

    public final ArrayList<Object> itemsAt(float time) {
        // List order is drawing order: layers first, then stickers, effects and texts, so texts
        // are drawn on top.
        ArrayList<Object> items = new ArrayList<>(pipItems);
        items.addAll(stickers);
        items.addAll(effects);
        items.addAll(textItems);
        // An item shows from its start up to, but not at, its end.
        items.removeIf(item -> time < placeOf(item)[5] || time >= placeOf(item)[6]);
        return items;
    }

    public final Bitmap stickerArt(GifItem item) {
        // Items with a path share one entry per path; built-in ones share one per label.
        String key = item.path != null ? item.path : item.label;
        synchronized (stickerArt) {
            // containsKey rather than a null check, so a failed load is stored as null and not
            // tried again.
            if (!stickerArt.containsKey(key)) {
                // A path starting with a slash is a file, any other path a URI; the image is
                // decoded small.
                Bitmap art = item.path != null ? loadThumbnail(item.path.startsWith("/") ? Uri.fromFile(new File(item.path)) : Uri.parse(item.path), true) : null;
                if (item.path == null) {
                    // Built-in art comes from a PNG named after the label's part after the colon,
                    // lower-cased with spaces as underscores: PNG:Red Heart reads
                    // stickers/red_heart.png, and a label without a colon uses all of it.
                    try (InputStream stream = getContext().getAssets().open("stickers/" + key.substring(key.indexOf(':') + 1).toLowerCase(Locale.US).replace(' ', '_') + ".png")) {
                        art = BitmapFactory.decodeStream(stream);
                    } catch (Exception ignored) {
                    }
                }
                stickerArt.put(key, art);
            }
            return stickerArt.get(key);
        }
    }

    public final void drawItems(Canvas canvas, RectF frame, float time) {
        // A separate Paint, so drawing items does not change the shared paint used for buttons and
        // text.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setTextAlign(Paint.Align.CENTER);
        canvas.save();
        // Items are clipped to the frame, so parts moved past its edges are cut off.
        canvas.clipRect(frame);
        for (Object item : itemsAt(time)) {
            float[] at = placeOf(item);
            // Size is the frame's shorter side × scale × the type's base size: a 1000x562 frame
            // and a sticker at 1.5 give 562 × 1.5 × 0.16 ≈ 135 px.
            float size = Math.min(frame.width(), frame.height()) * at[2] * at[7];
            int alpha = Math.round(255 * clamp(at[4], 0.0f, 1.0f));
            canvas.save();
            canvas.translate(frame.left + at[0] * frame.width(), frame.top + at[1] * frame.height());
            canvas.rotate(at[3]);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            p.setAlpha(alpha);
            if (item instanceof TextItem) {
                TextItem t = (TextItem) item;
                // Animation 1 grows and fades in over the first 0.4 s: 0.2 s after start, text is
                // at 80% size and half opacity.
                float in = t.animation == 1 ? clamp((time - t.start) / 0.4f, 0.0f, 1.0f) : 1.0f;
                // The masks keep font and style within the four fonts and the four Typeface
                // styles.
                p.setTypeface(Typeface.create(FONTS[t.font & 3], t.style & 3));
                p.setTextSize(size * (0.6f + 0.4f * in));
                p.setColor(t.color != 0 ? t.color : Color.WHITE);
                p.setAlpha(Math.round(alpha * in));
                // The shadow is black with the text's alpha, blurred by an eighth of the size.
                p.setShadowLayer(size / 8, 0, 0, Math.round(alpha * in) << 24);
                canvas.drawText(t.text, 0, size / 3, p);
                p.clearShadowLayer();
            } else if (item instanceof GifItem) {
                GifItem g = (GifItem) item;
                // A Movie is drawn when there is one; otherwise the still art is looked up.
                Bitmap art = g.movie != null ? null : stickerArt(g);
                if (g.movie == null && art == null) {
                    p.setTextSize(size * 1.4f);
                    // Without any art the label itself is drawn as large text, which is how emoji
                    // stickers appear.
                    canvas.drawText(g.label, 0, size / 2, p);
                } else {
                    float w = art != null ? art.getWidth() : g.movie.width();
                    float h = art != null ? art.getHeight() : g.movie.height();
                    // The art's longer side is scaled to twice size, centred on the item's point.
                    float s = 2 * size / Math.max(1, Math.max(w, h));
                    canvas.scale(s, s);
                    canvas.translate(-w / 2, -h / 2);
                    if (art != null) {
                        canvas.drawBitmap(art, 0, 0, p);
                    } else {
                        synchronized (g.movie) {
                            // setTime and draw run under the Movie's lock so no other drawer
                            // changes its time in between; the time loops over the animation's
                            // length.
                            g.movie.setTime(Math.round((time - g.start) * 1000) % Math.max(1, g.movie.duration()));
                            g.movie.draw(canvas, 0, 0, p);
                        }
                    }
                }
            } else if (item instanceof PipClip) {
                ClipItem track = getTrack(((PipClip) item).track);
                // The frame keeps the source's aspect, or 16:9 when its size is unknown.
                float h = track != null && track.width > 0 && track.height > 0 ? size * track.height / track.width : size * 9 / 16;
                RectF rect = new RectF(-size, -h, size, h);
                // A video layer shows the decoded frame for the time since it began; other media
                // show their stored bitmap.
                Bitmap frameBitmap = track == null ? null : track.c ? frameAt(track, time - ((PipClip) item).start) : track.bitmap;
                if (frameBitmap != null && !frameBitmap.isRecycled()) canvas.drawBitmap(frameBitmap, null, rect, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(size / 40);
                canvas.drawRect(rect, p);
            } else {
                drawEffect(canvas, p, (EffectItem) item, size, alpha, time);
            }
            canvas.restore();
        }
        // Transitions: a glitch band wipes across the frame.
        p.setStyle(Paint.Style.FILL);
        for (TransitionItem transition : transitions) {
            // t is progress through the transition, 0 at its position and 1 at its end.
            float t = (time - transition.position) / Math.max(0.05f, transition.duration);
            if (t < 0 || t > 1) continue;
            // The band's centre moves from the frame's left edge to its right edge.
            float x = frame.left + frame.width() * t;
            float w = frame.width() * 0.06f;
            for (int i = 0; i < 8; i++) {
                p.setColor(i % 2 == 0 ? 0xD0FF2D95 : 0xD02DE2FF);
                float top = frame.top + frame.height() * i / 8;
                // The eight bands are shifted left, not at all, and right in turn, by 0.6 of the
                // band's half width.
                float shift = (i % 3 - 1) * w * 0.6f;
                canvas.drawRect(x - w + shift, top, x + w + shift, top + frame.height() / 8, p);
            }
        }
        canvas.restore();
    }

    public static void drawEffect(Canvas canvas, Paint p, EffectItem effect, float size, int alpha, float time) {
        // t is progress through the effect's span, 0..1; spans are taken as at least 0.1 s.
        float t = clamp((time - effect.start) / Math.max(0.1f, effect.end - effect.start), 0.0f, 1.0f);
        // After this scale one unit equals size, so the shapes below are drawn in units around the
        // item's centre.
        canvas.scale(size, size);
        p.setStrokeWidth(0.08f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(effect.index == 3 ? 0xFFA8E6FF : effect.index == 4 ? 0xFFFFD54F : 0xFFFF7A1A);
        p.setAlpha(alpha);
        // Index 3 is drawn as one stroked path and nothing else.
        if (effect.index == 3) {
            Path bolt = new Path();
            bolt.moveTo(0.15f, -1.0f);
            bolt.lineTo(-0.3f, 0.05f);
            bolt.lineTo(0.2f, -0.05f);
            bolt.lineTo(-0.1f, 1.0f);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawPath(bolt, p);
            return;
        }
        // Indexes 1 and 2 get a filled core; index 1's grows from 0.3 to 0.5 over the span.
        if (effect.index != 4) canvas.drawCircle(0, 0, effect.index == 1 ? 0.3f + 0.2f * t : 0.3f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xFFFFE082);
        p.setAlpha(alpha);
        // Rays run from from to to in units, spaced evenly by turning the canvas 360/rays degrees
        // after each one.
        int rays = effect.index == 1 ? 12 : effect.index == 2 ? 6 : 16;
        float from = effect.index == 4 ? 0.3f + 0.5f * t : 0.4f;
        float to = effect.index == 1 ? 0.75f + 0.25f * t : effect.index == 2 ? 1.0f : from + 0.2f;
        for (int i = 0; i < rays; i++) {
            canvas.drawLine(from, 0, to, 0, p);
            canvas.rotate(360.0f / rays);
        }
    }

    public final boolean itemsTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (activeMode == 14) {
            // In cover-frame mode lifting the finger stores coverTime as the cover and returns to
            // the editor.
            if (action == MotionEvent.ACTION_UP) {
                coverSelected = true;
                coverIndex = -1;
                coverFrameTime = coverTime;
                activeMode = 1;
                showStatusMessage("Cover frame set");
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            dragItem = null;
            itemMoved = false;
            textSelected = false;
            // Only items showing at the playhead can be grabbed.
            ArrayList<Object> items = itemsAt(playhead);
            float unit = Math.min(previewRect.width(), previewRect.height());
            // Searching from the end finds the item drawn on top first.
            for (int i = items.size() - 1; i >= 0 && dragItem == null; i--) {
                Object item = items.get(i);
                float[] at = placeOf(item);
                // The hit box is half the item's drawn size in each direction, at least 16 dp, so
                // small items stay easy to grab.
                float half = Math.max(unit * at[2] * at[7], dpToPx(16));
                float dx = Math.abs(event.getX() - previewRect.left - at[0] * previewRect.width());
                float dy = Math.abs(event.getY() - previewRect.top - at[1] * previewRect.height());
                // A text's box is as wide as its letters.
                if (dy < half && dx < half * (item instanceof TextItem ? Math.max(1, 0.3f * ((TextItem) item).text.length()) : 1)) {
                    dragItem = item;
                    dragX = at[0];
                    dragY = at[1];
                }
            }
            if (dragItem instanceof TextItem) {
                selectTextItem(textItems.indexOf(dragItem));
                showStatusMessage("Text selected");
            } else if (dragItem instanceof EffectItem) {
                selectEffectItem(effects.indexOf(dragItem));
            }
        } else if (action == MotionEvent.ACTION_MOVE && dragItem != null) {
            // One snapshot per drag, taken before the first move changes anything.
            if (!itemMoved) pushUndoState();
            itemMoved = true;
            // The finger's travel since touch-down, as a fraction of the preview, is added to the
            // position from touch-down and kept within the frame.
            float x = clamp(dragX + (event.getX() - downX) / previewRect.width(), 0.0f, 1.0f);
            float y = clamp(dragY + (event.getY() - downY) / previewRect.height(), 0.0f, 1.0f);
            if (dragItem instanceof TextItem) {
                ((TextItem) dragItem).x = x;
                ((TextItem) dragItem).y = y;
            } else if (dragItem instanceof GifItem) {
                ((GifItem) dragItem).x = x;
                ((GifItem) dragItem).y = y;
            } else if (dragItem instanceof PipClip) {
                ((PipClip) dragItem).x = x;
                ((PipClip) dragItem).y = y;
            } else {
                ((EffectItem) dragItem).x = x;
                ((EffectItem) dragItem).y = y;
            }
        } else if (action != MotionEvent.ACTION_MOVE) {
            // Up or cancel ends the drag.
            dragItem = null;
        }
        invalidate();
        return true;
    }

    public final RectF cellRect(int index) {
        float w = panelRect.width() / 2;
        float h = dpToPx(26);
        // Cells run in two columns, 26 dp high, left to right then down.
        float left = panelRect.left + index % 2 * w;
        float top = panelRect.top + index / 2 * h;
        // A 2 px gap on each side separates neighbouring cells.
        return new RectF(left + 2, top + 2, left + w - 2, top + h - 2);
    }

    public final int cellAt(float x, float y, int count) {
        for (int i = 0; i < count; i++) if (cellRect(i).contains(x, y)) return i;
        return -1;
    }

    public final void drawItemsPanel(Canvas canvas) {
        if (activePanel == 3) {
            for (int i = 0; i < textItems.size(); i++) {
                TextItem item = textItems.get(i);
                drawButton(canvas, cellRect(i), String.format(Locale.US, "%s  %.1f-%.1f s", item.text, item.start, item.end), textSelected && i == columnIndex ? Color.rgb(30, 110, 200) : Color.rgb(60, 72, 88));
            }
        } else if (activePanel == 5) {
            // Entry 0 stands for none, so tiles start at entry 1 in cell 0.
            for (int i = 1; i < EFFECTS.length; i++) {
                drawButton(canvas, cellRect(i - 1), EFFECTS[i], effectPressed && i == pressedEffect || i == selectedEffect ? Color.rgb(200, 90, 30) : Color.rgb(70, 50, 90));
            }
        }
    }

    public final boolean itemsPanelTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (activePanel == 3) {
            int row = cellAt(event.getX(), event.getY(), textItems.size());
            // A tap, not a scroll, selects the text and opens the dialog to edit it.
            if (action == MotionEvent.ACTION_UP && !movedSinceDown && row >= 0) {
                selectTextItem(row);
                colorIndex = row;
                showTextDialog();
            }
            return true;
        }
        if (activePanel != 5) return false;
        // cellAt gives −1 when no tile is hit, so tile is 0 for none and otherwise the effect's
        // table index.
        int tile = cellAt(event.getX(), event.getY(), EFFECTS.length - 1) + 1;
        if (action == MotionEvent.ACTION_DOWN && tile > 0) {
            fadeStep = 58;
            pressedEffect = tile;
            pressedAt = playhead;
            effectPressed = true;
            pressTime = SystemClock.uptimeMillis();
            // EditorTask 5 runs once the long-press timeout has passed.
            postDelayed(new EditorTask(this, 5), ViewConfiguration.getLongPressTimeout());
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Moving onto another tile cancels the press, so lifting adds nothing.
            if (tile != pressedEffect) effectPressed = false;
        } else if (action == MotionEvent.ACTION_UP) {
            if (applyingEffect) {
                // The held effect lasts until the finger lifts.
                heldEffect.end = Math.max(playhead, heldEffect.start + 0.1f);
                applyingEffect = false;
                if (pauseAfterEffect) pause();
                showStatusMessage(heldEffect.name + " applied");
            } else if (effectPressed) {
                pushUndoState();
                effects.add(createEffect(pressedEffect, playhead));
                selectEffectItem(effects.size() - 1);
                showStatusMessage(getEffectName(pressedEffect) + " added");
            }
            // Cleared on every lift, so the next press starts fresh.
            effectPressed = false;
        }
        invalidate();
        return true;
    }

    // ---- music, sounds and recording ----

    private void startAudioLibrary() {
        // The assets are read on a worker thread; favourites and recordings below come from
        // preferences on this thread.
        new Thread(new EditorTask(this, 2), "audio-library").start();
        SharedPreferences prefs = audioPrefs();
        favouriteLabels.addAll(prefs.getStringSet("audio_favorites", new HashSet<>()));
        try {
            JSONArray list = new JSONArray(prefs.getString("recordings", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                String path = o.getString("path");
                // A recording whose file no longer exists is left out.
                if (new File(path).isFile()) recordings.add(new LibrarySound(o.getString("name"), o.getString("title"), null, path, "Microphone library", (float) o.getDouble("duration"), o.getInt("rate"), false, true));
            }
        } catch (JSONException ignored) {
        }
    }

    private SharedPreferences audioPrefs() {
        return getContext().getSharedPreferences("movora_editor_prefs", 0);
    }

    public final void loadAssetSounds(ArrayList list, String folder, String title, boolean soundEffects, float defaultDuration) {
        String[] files;
        try {
            files = getContext().getAssets().list(folder);
        } catch (Exception e) {
            return;
        }
        Arrays.sort(files);
        for (String file : files) {
            float duration = defaultDuration;
            int rate = 44100;
            try (InputStream in = getContext().getAssets().open(folder + "/" + file)) {
                // Only the first 512 bytes are read, so the fmt and data chunk headers must lie
                // within them.
                byte[] head = new byte[512];
                ByteBuffer b = ByteBuffer.wrap(head, 0, Math.max(0, in.read(head))).order(ByteOrder.LITTLE_ENDIAN);
                // A fmt chunk shorter than 16 bytes is not a usable WAV header, so the defaults
                // stay.
                if (wavChunk(b, "fmt ") >= 16) {
                    int fmt = b.position();
                    int data = wavChunk(b, "data");
                    // Offsets 4 and 8 of the fmt chunk hold the sample rate and the bytes per
                    // second; 441000 data bytes at 88200 bytes per second give 5 s.
                    if (data > 0 && b.getInt(fmt + 8) > 0) {
                        rate = b.getInt(fmt + 4);
                        duration = data / (float) b.getInt(fmt + 8);
                    }
                }
            } catch (Exception ignored) {
            }
            // The file name loses its extension and underscores become spaces: rain_drops.wav is
            // listed as rain drops.
            list.add(new LibrarySound(file.replaceFirst("\\.[^.]*$", "").replace('_', ' '), title, folder + "/" + file, null, soundEffects ? "Sounds" : "Music", duration, rate, soundEffects, false));
        }
    }

    /** Positions b at the data of WAV chunk id and returns its size, or -1. */
    private static int wavChunk(ByteBuffer b, String id) {
        // Chunks are walked from byte 12, after the RIFF header; each step skips 8 header bytes,
        // the size and one pad byte for odd sizes, and a negative size stops the walk.
        for (int p = 12, size; p + 8 <= b.limit() && (size = b.getInt(p + 4)) >= 0; p += 8 + size + (size & 1)) {
            if (id.equals(new String(b.array(), p, 4, StandardCharsets.US_ASCII))) {
                b.position(p + 8);
                return size;
            }
        }
        return -1;
    }

    public final short[] readSamples(String source) {
        // An asset: source is a WAV inside the app's assets; anything else is a raw PCM file path.
        boolean asset = source.startsWith("asset:");
        try (InputStream in = asset ? getContext().getAssets().open(source.substring(6)) : new FileInputStream(source)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            ByteBuffer b = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            // A WAV reads only its data chunk, a raw file all of it; a WAV without a data chunk
            // gives an empty array and so null.
            short[] samples = new short[Math.min(asset ? wavChunk(b, "data") : b.limit(), b.remaining()) / 2];
            // Reading starts at the buffer's position: the data chunk for a WAV, byte 0 for a raw
            // file.
            b.asShortBuffer().get(samples);
            return samples.length > 0 ? samples : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String sourceOf(LibrarySound clip) {
        return clip.assetPath != null ? "asset:" + clip.assetPath : clip.path;
    }

    public final void setFilterIndex(int index) {
        // Filters 0 to 3 are music, sounds, favourites and recordings.
        filterIndex = (int) clamp(index, 0, 3);
        libraryScroll = 0.0f;
        invalidate();
    }

    // An asset can be both music and a sound: the flag is part of the key.
    public static String labelOf(LibrarySound clip) {
        // The same asset as music gives asset:path and as a sound sfx:asset:path.
        return (clip.soundEffect ? "sfx:" : "") + sourceOf(clip);
    }

    public final void saveFavorites() {
        audioPrefs().edit().putStringSet("audio_favorites", new HashSet<>(favouriteLabels)).apply();
    }

    private ArrayList<LibrarySound> allEntries(boolean favourites) {
        ArrayList<LibrarySound> all = new ArrayList<>(musicLibrary);
        all.addAll(soundLibrary);
        all.addAll(recordings);
        // Favourites are matched by label, so a favourite of a deleted recording just drops out.
        if (favourites) all.removeIf(clip -> !favouriteLabels.contains(labelOf(clip)));
        return all;
    }

    public final ArrayList<LibrarySound> libraryEntries() {
        // Favourites are built anew on each call; the other filters return the live lists.
        return filterIndex == 0 ? musicLibrary : filterIndex == 1 ? soundLibrary : filterIndex == 3 ? recordings : allEntries(true);
    }

    public final void playPreview(LibrarySound clip, int index, float from, float level) {
        stopSoundPreview();
        // The token is read after stopSoundPreview raised it, so only a later stop makes this
        // preview stale.
        int token = previewToken;
        previewTitle = clip.name;
        new Thread(() -> {
            AudioTrack track = null;
            try {
                short[] samples = readSamples(sourceOf(clip));
                // The start point is clamped into the samples; missing samples throw here and lead
                // to the failure post below.
                int start = (int) clamp(from * clip.sampleRate, 0, samples.length - 1);
                int count = samples.length - start;
                ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.nativeOrder());
                bytes.asShortBuffer().put(samples, start, count);
                // A static buffer holds the whole preview, sized to the bytes written.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, clip.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes.capacity(), AudioTrack.MODE_STATIC);
                track.write(bytes.array(), 0, bytes.capacity());
                track.setVolume(level);
                // Checked under the view's lock, the same one clearPendingIfCurrent takes, so a
                // stop either finds previewTrack set or makes this thread drop the track.
                synchronized (this) {
                    if (token == previewToken) {
                        track.play();
                        previewTrack = track;
                        previewMillis = count * 1000L / clip.sampleRate;
                        // Cleared so the track handed to previewTrack is not released below.
                        track = null;
                    }
                }
                // Success is posted with the token, so the UI thread ignores it if a stop came
                // first.
                post(new EditorWorker(token, 6, this));
            } catch (Exception e) {
                post(new EditorWorker(token, 4, this));
            }
            // A stale or failed track is released on this thread.
            if (track != null) track.release();
        }, "audio-preview").start();
        invalidate();
    }

    private void stopSoundPreview() {
        // Raising the token first makes every running preview thread stale.
        previewToken++;
        previewTitle = "";
        previewEndMillis = 0L;
        // Called with the new token, so the playing track is always stopped and freed.
        clearPendingIfCurrent(this, previewToken);
    }

    public static void resetPendingIfCurrent(TimelineView view, int token) {
        // A stale token schedules nothing.
        if (token != view.previewToken) return;
        view.previewEndMillis = SystemClock.uptimeMillis() + view.previewMillis;
        // Both workers run when the preview's length has passed.
        view.postDelayed(new EditorWorker(token, 5, view), view.previewMillis);
        view.postDelayed(new EditorWorker(token, 7, view), view.previewMillis);
        view.invalidate();
    }

    public static void clearPendingIfCurrent(TimelineView view, int token) {
        AudioTrack track;
        synchronized (view) {
            // The track is taken under the view's lock so a preview thread cannot store one in
            // between.
            if (token != view.previewToken) return;
            track = view.previewTrack;
            view.previewTrack = null;
        }
        // Stopping and releasing happen outside the lock.
        if (track == null) return;
        try {
            track.stop();
        } catch (Exception ignored) {
        }
        track.release();
    }

    private AudioLayer addLayer(String title, String path, float start, float seconds) {
        // The snapshot is taken before the layer is added, so undo removes it.
        pushUndoState();
        AudioLayer layer = new AudioLayer();
        layer.title = title;
        layer.path = path;
        layer.startTime = start;
        layer.sourceDuration = seconds;
        // The layer is cut to the timeline, while sourceDuration keeps the full length.
        layer.duration = fitToTimeline(start, seconds);
        layer.id = nextId++;
        synchronized (audioClips) {
            audioClips.add(layer);
        }
        selectedLayer = layer;
        return layer;
    }

    private float fitToTimeline(float start, float seconds) {
        // On a 10 s timeline a 5 s sound at 8 s gets 2 s, at 10 s at least 0.1 s; with no timeline
        // it keeps its length.
        return totalDuration > 0 ? Math.min(seconds, Math.max(0.1f, totalDuration - start)) : seconds;
    }

    public final void beginMusicPick(LibrarySound clip) {
        AudioLayer layer = addLayer(clip.name, sourceOf(clip), clamp(playhead, 0, totalDuration), clip.duration);
        // The library's rate is what getClipAmplitude and the mix read samples at.
        layer.sampleRate = clip.sampleRate;
        new Thread(() -> {
            // Samples load off the UI thread; the result goes back through PlaybackUpdateTask.
            layer.samples = readSamples(layer.path);
            layer.loaded = layer.samples != null;
            post(new PlaybackUpdateTask(this, layer, layer.loaded));
        }, "audio-load").start();
        invalidate();
    }

    public final AudioLayer getSelectedTrack() {
        return selectedLayer;
    }

    public final void applyLoadedSamples(AudioLayer clip) {
        // A layer whose samples failed to load is removed again.
        if (clip.samples == null) {
            audioClips.remove(clip);
            return;
        }
        // The length comes from the samples, then the span is fitted to the timeline again.
        clip.sourceDuration = clip.samples.length / (float) clip.sampleRate;
        clip.duration = fitToTimeline(clip.startTime, clip.sourceDuration);
    }

    public final boolean addAudioTrack(float at, int index) {
        ClipItem track = getTrack(index);
        // An audio layer needs a timeline to lie on.
        if (track == null || track.durationMs <= 0 || timelineClips.isEmpty()) return false;
        // The media file plays through a MediaPlayer, so the layer is marked file-backed.
        addLayer(track.name, track.uri.toString(), at, track.durationMs / 1000.0f).fileBacked = true;
        showStatusMessage("Audio added");
        return true;
    }

    public final void addAutoAudioAsset(String asset) {
        // Retried every 100 ms until the library has loaded.
        if (!libraryLoaded) {
            postDelayed(() -> addAutoAudioAsset(asset), 100);
            return;
        }
        for (LibrarySound clip : allEntries(false)) {
            // Matches the asset by its trailing path: calm.wav matches music/calm.wav, and the
            // slash keeps it from matching xcalm.wav.
            if (clip.assetPath != null && ("/" + clip.assetPath).endsWith("/" + asset)) {
                beginMusicPick(clip);
                return;
            }
        }
        showStatusMessage("Audio unavailable");
    }

    public final void openLibrary() {
        activePanel = 2;
        setFilterIndex(0);
    }

    public final void toggleRecording() {
        // A second tap stops recording and asks for a name before anything is saved.
        if (isRecording) {
            stopAudioRecording();
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setHint("Voice name");
            new AlertDialog.Builder(activity).setTitle("Save recording").setView(input)
                    .setPositiveButton("Save", new RecordingDialogListener(this, input, 0))
                    .setNegativeButton("Discard", new CoverDialogClickListener(this, 2)).show();
            return;
        }
        // Without microphone permission the request is made and this tap does nothing more; the
        // user taps Record again.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 121);
            showStatusMessage("Allow the microphone, then tap Record");
            return;
        }
        // At least 4096 bytes, or the platform's minimum if larger.
        int size = Math.max(4096, AudioRecord.getMinBufferSize(recordSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, recordSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
        } catch (Exception e) {
            // A recorder that was created but failed to start is released.
            if (record != null) record.release();
            showStatusMessage("Microphone unavailable");
            return;
        }
        // A playing preview is stopped so it is not recorded.
        stopSoundPreview();
        audioRecord = record;
        recordBuffer = new ByteArrayOutputStream();
        isRecording = true;
        // The library opens on the recordings list, where the voice effects are.
        activePanel = 2;
        setFilterIndex(3);
        // The worker is given the buffer size to read with.
        new Thread(new EditorWorker(size, 1, this), "voice-record").start();
        showStatusMessage("Recording");
    }

    public final void stopAudioRecording() {
        // The flag is cleared before the recorder stops.
        isRecording = false;
        AudioRecord record = audioRecord;
        // The field is cleared first so a second call finds nothing to stop.
        audioRecord = null;
        if (record == null) return;
        try {
            record.stop();
        } catch (Exception ignored) {
        }
        record.release();
    }

    // Chipmunk and Deep change only the rate the recording is saved at.
    public final short[] applyEffectToSamples() {
        byte[] bytes;
        // The buffer is copied under the view's lock.
        synchronized (this) {
            if (recordBuffer == null) return null;
            bytes = recordBuffer.toByteArray();
        }
        short[] samples = new short[bytes.length / 2];
        // An empty recording gives null.
        if (samples.length == 0) return null;
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        int effect = (int) clamp(voiceEffect, 0, 5);
        int rate = recordSampleRate;
        // The echo delay is a quarter second: 11025 samples at 44100 Hz.
        int delay = Math.max(1, rate / 4);
        // Radio keeps the telephone band, 300 to 3400 Hz.
        float lowA = (float) (1 - Math.exp(-2 * Math.PI * 3400 / rate));
        float highA = (float) (1 - Math.exp(-2 * Math.PI * 300 / rate));
        float low = 0;
        float high = 0;
        for (int i = 0; i < samples.length; i++) {
            float v = samples[i];
            if (effect == 1) {
                // Robot multiplies the voice by a 60 Hz sine.
                v *= (float) Math.sin(2 * Math.PI * 60 * i / rate);
            } else if (effect == 4 && i >= delay) {
                // samples[i - delay] already holds its own echo, so it repeats and fades.
                v += 0.45f * samples[i - delay];
            } else if (effect == 5) {
                low += (v - low) * lowA;
                high += (v - high) * highA;
                // The difference of the two smoothed signals keeps the band between them; it is
                // boosted three times and limited to ±9000.
                v = clamp((low - high) * 3, -9000, 9000);
            }
            // Results are clamped to 16 bits before storing.
            samples[i] = (short) clamp(v, -32768, 32767);
        }
        return samples;
    }

    public final String sanitizeVoiceName(String name) {
        String trimmed = name == null ? "" : name.trim();
        // A blank name becomes Voice n, where n is one more than the current number of recordings.
        return trimmed.isEmpty() ? "Voice " + (recordings.size() + 1) : trimmed;
    }

    public final boolean writeSamplesToFile(short[] samples, File file, String label) {
        // Samples are written as raw little-endian 16-bit values, the format readSamples reads
        // back for non-asset paths.
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(samples);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
            return true;
        } catch (Exception e) {
            Log.w("MovoraAudio", label + " failed", e);
            return false;
        }
    }

    public final void saveRecordedAudioPresets() {
        JSONArray list = new JSONArray();
        try {
            for (LibrarySound clip : recordings) {
                list.put(new JSONObject().put("name", clip.name).put("title", clip.title).put("path", clip.path).put("duration", clip.duration).put("rate", clip.sampleRate));
            }
        } catch (JSONException ignored) {
        }
        // The whole recordings list replaces the stored one each time.
        audioPrefs().edit().putString("recordings", list.toString()).apply();
    }

    public final boolean isInsideFilesDir(File file) {
        try {
            // Canonical paths resolve links and dots; the trailing separator keeps a sibling
            // folder whose name starts the same from matching.
            return file.getCanonicalPath().startsWith(getContext().getFilesDir().getCanonicalPath() + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    public final RectF libraryCell(int i, int count, float top) {
        // count cells share the panel's width, each 24 dp high.
        float w = panelRect.width() / count;
        return new RectF(panelRect.left + i * w + 2, top, panelRect.left + (i + 1) * w - 2, top + dpToPx(24));
    }

    public final float libraryListTop() {
        // The recordings list starts lower, under its row of voice effects.
        return panelRect.top + dpToPx(filterIndex == 3 ? 74 : 30);
    }

    public final RectF libraryButton(float top, int k, int count) {
        float w = dpToPx(48);
        // Buttons are 48 dp wide and laid from the right edge, so button k of count ends (count −
        // k − 1) widths from it.
        return new RectF(panelRect.right - (count - k) * w + 2, top + dpToPx(8), panelRect.right - (count - k - 1) * w - 2, top + dpToPx(32));
    }

    private String[] libraryButtons(LibrarySound clip) {
        String play = clip.name.equals(previewTitle) ? "Stop" : "Play";
        // Recordings get a fourth button to delete them.
        return clip.recorded ? new String[]{play, "Add", "Fav", "Del"} : new String[]{play, "Add", "Fav"};
    }

    public final void drawLibrary(Canvas canvas) {
        int grey = Color.rgb(44, 58, 74);
        float left = panelRect.left + 4;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(20, 26, 34));
        canvas.drawRect(panelRect, paint);
        for (int i = 0; i < 4; i++) drawButton(canvas, libraryCell(i, 4, panelRect.top), FILTERS[i], i == filterIndex ? Color.rgb(30, 110, 200) : grey);
        if (filterIndex == 3) {
            float top = panelRect.top + dpToPx(30);
            for (int i = 0; i < 6; i++) drawButton(canvas, libraryCell(i, 6, top), VOICE_EFFECTS[i], i == (int) voiceEffect ? Color.rgb(150, 60, 160) : grey);
            drawText(canvas, isRecording ? "Recording - tap Stop to save" : "Choose a voice effect, then tap Record", left, top + dpToPx(40), 11, isRecording ? Color.rgb(240, 90, 90) : Color.LTGRAY);
        }
        float top = libraryListTop();
        float rowHeight = dpToPx(40);
        ArrayList<LibrarySound> list = libraryEntries();
        // While loading, or when a list is empty, a hint replaces the rows.
        if (!libraryLoaded || list.isEmpty()) drawText(canvas, libraryLoaded ? "Nothing here yet" : "Loading library", left, top + dpToPx(16), 12, Color.LTGRAY);
        canvas.save();
        canvas.clipRect(panelRect.left, top, panelRect.right, panelRect.bottom);
        for (int i = 0; i < list.size(); i++) {
            LibrarySound clip = list.get(i);
            float y = top + i * rowHeight - libraryScroll;
            // Rows entirely outside the visible panel are skipped.
            if (y + rowHeight < top || y > panelRect.bottom) continue;
            drawText(canvas, (favouriteLabels.contains(labelOf(clip)) ? "\u2605 " : "") + clip.name, left, y + dpToPx(16), 12, Color.WHITE);
            drawText(canvas, clip.title + String.format(Locale.US, "  %.1f s", clip.duration), left, y + dpToPx(31), 9, Color.LTGRAY);
            String[] buttons = libraryButtons(clip);
            for (int k = 0; k < buttons.length; k++) drawButton(canvas, libraryButton(y, k, buttons.length), buttons[k], grey);
        }
        canvas.restore();
    }

    public final boolean libraryTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float rowHeight = dpToPx(40);
        ArrayList<LibrarySound> list = libraryEntries();
        int action = event.getActionMasked();
        invalidate();
        if (action == MotionEvent.ACTION_DOWN) {
            scrollStart = libraryScroll;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Scrolling follows the finger from touch-down and stops where the last row reaches
            // the panel's bottom.
            libraryScroll = clamp(scrollStart + downY - y, 0, Math.max(0, list.size() * rowHeight - panelRect.bottom + libraryListTop()));
        } else if (action == MotionEvent.ACTION_UP && !movedSinceDown) {
            // Filters and voice effects respond to taps only, not to drags.
            for (int i = 0; i < 4; i++) if (libraryCell(i, 4, panelRect.top).contains(x, y)) setFilterIndex(i);
            for (int i = 0; filterIndex == 3 && i < 6; i++) if (libraryCell(i, 6, panelRect.top + dpToPx(30)).contains(x, y)) voiceEffect = i;
            float top = libraryListTop();
            // For rows 40 dp high, a tap 130 dp below the list top with no scroll hits row 3 only
            // if 3 × 40 ≤ 130 < 4 × 40 in pixels at that density.
            int row = (int) Math.floor((y - top + libraryScroll) / rowHeight);
            // Taps above the list or below its last row hit no entry.
            if (y < top || row >= list.size()) return true;
            LibrarySound clip = list.get(row);
            String[] buttons = libraryButtons(clip);
            int k = buttons.length - 1;
            while (k >= 0 && !libraryButton(top + row * rowHeight - libraryScroll, k, buttons.length).contains(x, y)) k--;
            if (k == 0 && buttons[0].equals("Stop")) {
                stopSoundPreview();
            } else if (k == 0) {
                // Play starts a preview from the start at full volume through LayerUpdateTask.
                post(new LayerUpdateTask(this, clip, row, 1.0f));
            } else if (k == 1) {
                beginMusicPick(clip);
            } else if (k == 2) {
                // remove returns false when the label was not a favourite, and then it is added.
                if (!favouriteLabels.remove(labelOf(clip))) favouriteLabels.add(labelOf(clip));
                saveFavorites();
            } else if (k == 3) {
                // Deleting asks first; RecordingDialogListener does the deletion.
                new AlertDialog.Builder(activity).setTitle("Delete recording?").setMessage(clip.name)
                        .setPositiveButton("Delete", new RecordingDialogListener(this, clip, 1)).setNegativeButton("Cancel", null).show();
            }
        }
        return true;
    }

    // ---- save and open projects ----

    // The view's fields a project keeps besides its lists.
    private static final String PROJECT_FIELDS = ",coverSelected,coverIndex,coverFrameTime,sizeIndex,customWidth,customHeight,customResolution,strokeScale,bitrateIndex,bitrateLimitApplies,playhead,nextId,";

    public final ArrayList<Integer> collectIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Indexes into clips that the project uses, each once.
        for (Clip clip : timelineClips) addId(ids, clip.track);
        for (PipClip pip : pipItems) addId(ids, pip.track);
        if (coverSelected) addId(ids, coverIndex);
        for (AudioLayer audio : audioClips) {
            // A file-backed layer is matched to media by its URI string or its path.
            for (int i = 0; audio.fileBacked && audio.path != null && i < clips.size(); i++) {
                Uri uri = clips.get(i).uri;
                if (audio.path.equals(uri.toString()) || audio.path.equals(uri.getPath())) addId(ids, i);
            }
        }
        return ids;
    }

    private void addId(ArrayList<Integer> ids, int index) {
        // Indexes that point nowhere and repeats are skipped.
        if (getTrack(index) != null && !ids.contains(index)) ids.add(index);
    }

    public final long getUriLength(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(String.valueOf(uri.getPath()));
            // A missing file gives −1, as does any failure below.
            return file.isFile() ? file.length() : -1;
        }
        try (AssetFileDescriptor fd = getContext().getContentResolver().openAssetFileDescriptor(uri, "r")) {
            return fd.getLength();
        } catch (Exception e) {
            return -1;
        }
    }

    public final void updateProgress(long position, long total, String text) {
        savedBytes = position;
        totalBytes = total;
        // 3 MB of 4 MB gives 0.75 and 75%; a total of 0 is taken as 1.
        saveProgress = clamp(position / (float) Math.max(1L, total), 0.0f, 1.0f);
        saveMessage = text;
        savePercentText = Math.round(saveProgress * 100) + "%";
        // postInvalidate because this may be called off the UI thread.
        postInvalidate();
    }

    public final File getProjectsDir() {
        File dir = new File(getContext().getFilesDir(), "projects");
        // Created on demand, so saving and listing work on a fresh install.
        dir.mkdirs();
        return dir;
    }

    public final String toProjectJson() throws Exception {
        ArrayList<Integer> ids = collectIds();
        JSONArray media = new JSONArray();
        for (int i = 0; i < clips.size(); i++) {
            ClipItem item = clips.get(i);
            // Every media entry is saved with its URI, used or not; only used media count towards
            // progress.
            media.put(toJson(item, null).put("uri", item.uri.toString()));
            if (ids.contains(i)) {
                long length = getUriLength(item.uri);
                // Media whose length cannot be read counts as a fixed size towards progress.
                updateProgress(savedBytes + (length > 0 ? length : 8388608), totalBytes, "Saving media");
            }
        }
        JSONArray audio = new JSONArray();
        for (AudioLayer clip : audioClips) {
            JSONObject json = toJson(clip, null);
            // A layer with neither file nor path keeps its samples in the project.
            if (!clip.fileBacked && clip.path == null && clip.samples != null) {
                ByteBuffer bytes = ByteBuffer.allocate(clip.samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                bytes.asShortBuffer().put(clip.samples);
                // Samples are stored as little-endian 16-bit values in Base64; openProject
                // reverses this.
                json.put("samples", Base64.encodeToString(bytes.array(), Base64.NO_WRAP));
                updateProgress(savedBytes + clip.samples.length * 2L, totalBytes, "Saving audio");
            }
            audio.put(json);
        }
        // The view's own fields are limited to PROJECT_FIELDS; the keys, including clips2 for the
        // timeline, must match what openProject reads.
        return new JSONObject().put("view", toJson(this, PROJECT_FIELDS)).put("media", media).put("clips2", toJsonArray(timelineClips))
                .put("texts", toJsonArray(textItems)).put("stickers", toJsonArray(stickers)).put("pips", toJsonArray(pipItems))
                .put("effects", toJsonArray(effects)).put("transitions", toJsonArray(transitions)).put("audio", audio).toString();
    }

    // A failed write leaves no broken project.
    public final void writeCacheFile(String json) throws Exception {
        // activeText is the project's file name, so saves go to the file last opened or named.
        File tmp = new File(getProjectsDir(), activeText + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // The finished file replaces the old one only through the rename.
            if (!tmp.renameTo(new File(getProjectsDir(), activeText))) throw new IOException("rename failed");
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
    }

    public final void showSavedProjects() {
        // Projects are listed newest first.
        File[] files = getProjectsDir().listFiles(new JsonFilenameFilter());
        ArrayList<File> sources = new ArrayList<>(Arrays.asList(files != null ? files : new File[0]));
        sources.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        ArrayList<String> items = new ArrayList<>();
        for (File file : sources) {
            String date;
            try {
                // Each file is parsed once only to tell readable projects from damaged ones.
                readProject(file);
                date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(file.lastModified()));
            } catch (Exception e) {
                date = "Damaged project";
            }
            // The row shows the file name without its last five characters, then the date or the
            // damage note.
            items.add(file.getName().substring(0, file.getName().length() - 5) + "\n" + date);
        }
        new SavedProjectsTask(this, items, sources, 0).run();
    }

    public final void openProject(File file) {
        try {
            // The file is read and parsed before anything is cleared, so a file that fails to
            // parse leaves the open project as it was.
            JSONObject json = readProject(file);
            JSONArray a = json.getJSONArray("media");
            initLayout();
            // pickedIndexes is empty after initLayout, so reset only clears the lists and stops
            // playback.
            reset();
            for (int i = 0; i < a.length(); i++) {
                ClipItem item = fromJson(new ClipItem(), a.getJSONObject(i));
                item.uri = Uri.parse(a.getJSONObject(i).getString("uri"));
                // Bitmaps are not saved, so photos and GIFs reload their thumbnails.
                if (!item.c && !item.d) post(new ThumbnailLoadTask(this, 360, item.uri));
                clips.add(item);
            }
            readList(json, "clips2", timelineClips, () -> new Clip(0, 0, 0));
            readList(json, "texts", textItems, () -> new TextItem(null, 0, 0, 0, 0, 0, 0, 0, 0));
            readList(json, "stickers", stickers, () -> new GifItem(null, 0, 0, 0, 0, 0));
            // Stickers with a path decode their animation again from that path.
            for (GifItem sticker : stickers) if (sticker.path != null) sticker.movie = Movie.decodeFile(sticker.path);
            readList(json, "pips", pipItems, () -> new PipClip(0, 0, 0, 0, 0, 0));
            readList(json, "effects", effects, () -> new EffectItem(0, null, 0, 0, 0, 0, 0, 0));
            readList(json, "transitions", transitions, () -> new TransitionItem(0, null));
            a = json.getJSONArray("audio");
            for (int i = 0; i < a.length(); i++) {
                AudioLayer clip = fromJson(new AudioLayer(), a.getJSONObject(i));
                String samples = a.getJSONObject(i).optString("samples", null);
                if (samples != null) {
                    byte[] bytes = Base64.decode(samples, Base64.NO_WRAP);
                    clip.samples = new short[bytes.length / 2];
                    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(clip.samples);
                }
                // Samples kept by path are decoded again when the layer plays.
                clip.loaded = clip.samples != null;
                audioClips.add(clip);
            }
            // The view's fields are restored last, so playhead and the export settings come from
            // the file.
            fromJson(this, json.getJSONObject("view"));
            // Later saves of this project write to the same file name.
            activeText = file.getName();
            activeMode = 1;
            promptMode = 0;
            // Positions and totalDuration are recomputed, and the saved playhead is clamped to
            // them.
            rebuildTimeline();
            showStatusMessage("Project opened");
        } catch (Exception e) {
            showStatusMessage("Project could not be opened");
        }
    }

    private static JSONObject readProject(File file) throws Exception {
        // The whole file is read at once, so its size must fit in an int.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    private static <T> void readList(JSONObject json, String name, ArrayList<T> list, java.util.function.Supplier<T> blank) throws Exception {
        JSONArray a = json.getJSONArray(name);
        // Each entry fills a blank object made by the supplier.
        for (int i = 0; i < a.length(); i++) list.add(fromJson(blank.get(), a.getJSONObject(i)));
    }

    // Numbers, flags and texts are kept by field name; names, when given, limits them.
    private static boolean isStored(Field field) {
        // Only non-final primitive and String fields are stored, so URIs, bitmaps, movies and
        // sample arrays are left out and handled by hand.
        return !Modifier.isFinal(field.getModifiers()) && (field.getType().isPrimitive() || field.getType() == String.class);
    }

    private static JSONObject toJson(Object item, String names) throws Exception {
        JSONObject json = new JSONObject();
        // getFields lists the public fields, including inherited ones.
        for (Field field : item.getClass().getFields()) {
            // The field name is searched with a comma on each side, so playhead matches only the
            // whole name in PROJECT_FIELDS.
            if (isStored(field) && (names == null || names.contains("," + field.getName() + ","))) json.put(field.getName(), field.get(item));
        }
        return json;
    }

    private static JSONArray toJsonArray(ArrayList<?> items) throws Exception {
        JSONArray array = new JSONArray();
        for (Object item : items) array.put(toJson(item, null));
        return array;
    }

    private static <T> T fromJson(T item, JSONObject json) throws Exception {
        for (Field field : item.getClass().getFields()) {
            String name = field.getName();
            Class<?> type = field.getType();
            // Values are read with the getter for the field's type; floats come back through
            // getDouble.
            if (isStored(field) && json.has(name)) field.set(item, type == int.class ? (Object) json.getInt(name) : type == long.class ? (Object) json.getLong(name)
                    : type == float.class ? (Object) (float) json.getDouble(name) : type == boolean.class ? (Object) json.getBoolean(name) : json.getString(name));
        }
        return item;
    }

    // ---- export ----

    /** Settles the bitrate and returns the export size; apply also pauses playback. */
    public final int[] prepareForExport(boolean apply) {
        if (apply) pause();
        // computeBitrateScale gives the device's highest encoder bitrate in Mbps.
        float limit = computeBitrateScale();
        // With the limit applied the bitrate stays between 0.8 and the device limit; otherwise it
        // is the device limit but at most 8, so a 20 Mbps limit gives 8.
        strokeScale = bitrateLimitApplies ? clamp(strokeScale, 0.8f, limit) : Math.min(8.0f, limit);
        if (customResolution && customWidth > 0 && customHeight > 0) {
            // Custom sizes are made even and kept within 144..8192.
            customWidth = normalizeDimension(customWidth);
            customHeight = normalizeDimension(customHeight);
            return new int[]{customWidth, customHeight};
        }
        int[][] presets = getSizePresets();
        // The last preset is the custom entry.
        return presets[Math.max(0, Math.min(sizeIndex, presets.length - 2))];
    }

    public final String exportVideo(boolean useSurface) throws Exception {
        int[] size = prepareForExport(false);
        int w = size[0];
        int h = size[1];
        // A chosen cover adds 0.2 s, six frames, before the video.
        float cover = coverSelected ? 0.2f : 0.0f;
        // A 10 s timeline with a cover gives ceil(10.2 × 30) = 306 frames.
        int frames = Math.max(1, (int) Math.ceil((cover + totalDuration) * 30));
        audioData.clear();
        audioInfo.clear();
        videoFrames = 0;
        // Audio is encoded first so drain knows its format when the video's format arrives; 1470
        // samples make one frame at 44100 Hz and 30 fps.
        encodeAudio(cover, frames * 1470);
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // Without external storage the app's own files folder is used.
        if (dir == null) dir = getContext().getFilesDir();
        dir.mkdirs();
        File file = new File(dir, "Movora_" + System.currentTimeMillis() + ".mp4");
        MediaCodec encoder = MediaCodec.createEncoderByType("video/avc");
        Surface surface = null;
        boolean done = false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", w, h);
            // The surface path draws straight into the encoder; the other path draws into a bitmap
            // and converts it to YUV 4:2:0 semi-planar.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, useSurface ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, Math.round(strokeScale * 1000000));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (useSurface) surface = encoder.createInputSurface();
            encoder.start();
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Bitmap bitmap = useSurface ? null : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            int[] argb = new int[useSurface ? 0 : w * h];
            // The YUV buffer is 1.5 bytes per pixel, and empty on the surface path.
            byte[] yuv = new byte[argb.length * 3 / 2];
            for (int i = 0; i < frames; i++) {
                Canvas canvas = useSurface ? surface.lockHardwareCanvas() : new Canvas(bitmap);
                // Frame i shows time i/30 minus the cover length; frames before the cover's end
                // draw the cover.
                drawExportFrame(canvas, new RectF(0, 0, w, h), i / 30.0f - cover, i < cover * 30);
                if (useSurface) {
                    surface.unlockCanvasAndPost(canvas);
                } else {
                    bitmap.getPixels(argb, 0, w, 0, 0, w, h);
                    toYuv(argb, yuv, w, h);
                    // A waiting input buffer is found first, draining output while the encoder is
                    // full.
                    int in = input(encoder, true);
                    encoder.getInputBuffer(in).put(yuv);
                    // Buffers are stamped i/30 s, in microseconds.
                    encoder.queueInputBuffer(in, 0, yuv.length, i * 1000000L / 30, 0);
                }
                // Output is drained after each frame without waiting, so the encoder does not fill
                // up.
                drain(encoder, true, false);
                progress = 0.1f + 0.8f * i / frames;
                message = "Encoding video " + (i + 1) + "/" + frames;
                postInvalidate();
            }
            if (useSurface) encoder.signalEndOfInputStream();
            else encoder.queueInputBuffer(input(encoder, true), 0, 0, frames * 1000000L / 30, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Draining waits for the end of the stream, so every frame reaches the muxer.
            drain(encoder, true, true);
            post(new EditorTask(this, 15));
            // The stored audio packets are written after the video; the muxer started during the
            // video drain.
            for (int i = 0; i < audioData.size(); i++) muxer.writeSampleData(audioTrack, ByteBuffer.wrap(audioData.get(i)), audioInfo.get(i));
            muxer.stop();
            done = true;
        } catch (RuntimeException e) {
            // EditorTask 10 retries a failed surface export with buffers.
            if (useSurface) throw new IOException(e);
            throw e;
        } finally {
            // Everything is released on success and failure alike.
            encoder.release();
            if (surface != null) surface.release();
            try {
                if (muxer != null) muxer.release();
            } catch (Exception ignored) {
            }
            muxer = null;
            // Retrievers opened by drawExportFrame are released; bitmaps are only dropped.
            for (Object source : exportSources.values()) if (source instanceof MediaMetadataRetriever) ((MediaMetadataRetriever) source).release();
            exportSources.clear();
            // An export that did not finish leaves no file behind.
            if (!done) file.delete();
        }
        progress = 0.95f;
        postInvalidate();
        return saveExport(file);
    }

    private void encodeAudio(float cover, int n) throws Exception {
        // EditorTask 13 and 14 are posted around the mixing, before the AAC encoding starts.
        post(new EditorTask(this, 13));
        short[] pcm = new short[n];
        for (Clip clip : timelineClips) {
            ClipItem track = getTrack(clip.track);
            Waveform wave = track != null && track.c ? extractAudio(track, clip.start, clip.end - clip.start) : null;
            // Clip sound is mixed at its timeline place, after the cover, at the clip's speed and
            // volume times the master volume.
            if (wave != null) mix(pcm, wave, cover + clip.position, clip.length(), 0, false, wave.gain * clip.volume * volume / 100, clip.speed);
        }
        for (AudioLayer layer : audioClips) {
            Waveform wave = null;
            if (layer.fileBacked && layer.path != null) {
                ClipItem item = new ClipItem();
                // A file-backed layer is decoded from its own path, long enough to cover its
                // offset plus its span.
                item.uri = Uri.parse(layer.path);
                wave = extractAudio(item, 0, Math.max(getSourceDuration(layer), layer.sourceOffset + layer.duration));
            } else if (!layer.fileBacked) {
                ensureAudioLoaded(layer);
                if (layer.samples != null) wave = new Waveform(layer.samples, layer.sampleRate, 1);
            }
            // Layers play at normal speed, from their offset, looping if set.
            if (wave != null) mix(pcm, wave, cover + layer.startTime, layer.duration, Math.max(0, layer.sourceOffset), layer.looping, wave.gain * layer.volume, 1);
        }
        post(new EditorTask(this, 14));
        progress = 0.05f;
        postInvalidate();
        MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        try {
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            int pos = 0;
            // The loop ends when drain reports the end-of-stream flag.
            for (boolean eos = false; !drain(codec, false, eos); ) {
                int in = input(codec, false);
                ByteBuffer buffer = codec.getInputBuffer(in);
                // Fills each buffer with as many samples as fit, or whatever is left.
                int count = Math.min(buffer.remaining() / 2, n - pos);
                buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, pos, count);
                // An empty buffer means all samples are in; it carries the end-of-stream flag.
                eos = count == 0;
                // Times come from the sample count: sample 44100 is at 1 s.
                codec.queueInputBuffer(in, 0, count * 2, pos * 1000000L / 44100, eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                pos += count;
            }
        } finally {
            codec.release();
        }
    }

    private static void mix(short[] pcm, Waveform wave, float start, float length, float offset, boolean loop, float gain, float speed) {
        // Looping wraps over the whole waveform; waveforms of 0.05 s or less do not loop.
        float loopLength = loop ? wave.samples.length / (float) wave.sampleRate : 0;
        // Only the samples inside the span and the output are touched: start 2 s and length 1 s
        // fill samples 88200 to 132299.
        for (int i = Math.max(0, (int) (start * 44100)); i < Math.min(pcm.length, (start + length) * 44100); i++) {
            float t = offset + (i / 44100.0f - start) * speed;
            if (loopLength > 0.05f) t %= loopLength;
            // Sounds add up and are clamped to 16 bits, so loud overlaps clip instead of wrapping.
            pcm[i] = (short) clamp(pcm[i] + wave.sampleAt(t) * gain * 32767, -32768, 32767);
        }
    }

    private int input(MediaCodec codec, boolean video) throws IOException {
        // Up to 300 waits of 10 ms, draining output in between so the encoder can free input.
        for (int tries = 0; tries < 300; tries++) {
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) return index;
            drain(codec, video, false);
        }
        throw new IOException("Encoder stalled");
    }

    // Video goes to the muxer, audio is kept for it; with end, waits for the end of the stream.
    private boolean drain(MediaCodec codec, boolean video, boolean end) throws IOException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int tries = 0; ; ) {
            // When ending it waits 10 ms per try; otherwise it returns as soon as no output waits.
            int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The video format change adds both tracks and starts the muxer, so audioFormat
                // must already be set by encodeAudio.
                if (video) {
                    videoTrack = muxer.addTrack(codec.getOutputFormat());
                    audioTrack = muxer.addTrack(audioFormat);
                    muxer.start();
                } else {
                    audioFormat = codec.getOutputFormat();
                }
            } else if (index >= 0) {
                tries = 0;
                ByteBuffer data = codec.getOutputBuffer(index);
                // Codec config buffers and empty buffers are not written as samples.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    if (video) {
                        // A drawn surface stamps frames with the clock; retime them.
                        info.presentationTimeUs = videoFrames++ * 1000000L / 30;
                        muxer.writeSampleData(videoTrack, data, info);
                    } else {
                        byte[] bytes = new byte[info.size];
                        data.position(info.offset);
                        data.get(bytes);
                        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
                        // The copy starts at offset 0 because the bytes were copied out from the
                        // buffer's offset.
                        copy.set(0, info.size, info.presentationTimeUs, info.flags);
                        audioData.add(bytes);
                        audioInfo.add(copy);
                    }
                }
                codec.releaseOutputBuffer(index, false);
                // The end-of-stream buffer tells the caller the codec is finished.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
            } else if (!end) {
                return false;
            } else if (++tries > 300) {
                throw new IOException("Encoder stalled");
            }
        }
    }

    private void drawExportFrame(Canvas canvas, RectF frame, float t, boolean cover) {
        canvas.drawColor(Color.BLACK);
        // A cover image is drawn only on cover frames and only when coverIndex is set.
        boolean image = cover && coverIndex >= 0;
        // Cover frames without an image show the timeline frame at coverFrameTime.
        float time = cover ? coverFrameTime : t;
        Clip clip = image ? null : findRangeAt(time);
        int index = image ? coverIndex : clip != null ? clip.track : -1;
        ClipItem track = getTrack(index);
        if (track == null) return;
        Object source = exportSources.get(index);
        // Each video gets one retriever, kept in exportSources until the export ends.
        if (source == null && track.c) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            source = retriever;
            exportSources.put(index, retriever);
            retriever.setDataSource(getContext(), track.uri);
        } else if (source == null) {
            // Photos are decoded at up to 1920 px, falling back to the stored thumbnail.
            Bitmap bitmap = loadThumbnail(track.uri, false);
            source = bitmap != null ? bitmap : track.bitmap;
            exportSources.put(index, source);
        }
        Bitmap b = source instanceof Bitmap ? (Bitmap) source : source == null ? null
                : extractFrame((MediaMetadataRetriever) source, clip == null ? 0 : (long) (toSourceTime(clip, time) * 1000000), (int) frame.width(), (int) frame.height());
        if (b != null) {
            float scale = Math.min(frame.width() / b.getWidth(), frame.height() / b.getHeight());
            float halfW = b.getWidth() * scale / 2;
            float halfH = b.getHeight() * scale / 2;
            canvas.drawBitmap(b, null, new RectF(frame.centerX() - halfW, frame.centerY() - halfH, frame.centerX() + halfW, frame.centerY() + halfH), exportPaint);
            // Extracted frames are recycled after drawing; kept bitmaps are not.
            if (b != source) b.recycle();
        }
        // Texts, stickers, layers, effects and transitions are drawn over every frame except a
        // cover image.
        if (!image) drawItems(canvas, frame, time);
    }

    // NV12: the Y plane, then U and V interleaved per 2x2 block.
    private static void toYuv(int[] argb, byte[] yuv, int w, int h) {
        for (int y = 0, i = 0; y < h; y++) {
            for (int x = 0; x < w; x++, i++) {
                int r = argb[i] >> 16 & 255;
                int g = argb[i] >> 8 & 255;
                int b = argb[i] & 255;
                // Y is a weighted sum of red, green and blue, shifted down 8 bits and raised by
                // 16.
                yuv[i] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                // Chroma is taken once per 2x2 block, from its top-left pixel.
                if (((x | y) & 1) == 0) {
                    // U and V sit after the Y plane, one pair per block: for w = 4, h = 4, pixel
                    // (2, 2) writes at 16 + 4 + 2 = 22 and 23.
                    int c = w * h + y / 2 * w + x;
                    yuv[c] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                    yuv[c + 1] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                }
            }
        }
    }

    private String saveExport(File file) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Movora");
            // IS_PENDING hides the entry until the copy is finished.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                FileUtils.copy(in, out);
            }
            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            // Clearing IS_PENDING makes the video visible in the gallery.
            resolver.update(uri, values, null, null);
            // The app's copy is deleted once the gallery holds the video.
            file.delete();
            return "Saved to " + uri;
        } catch (Exception e) {
            try {
                // A half-made gallery entry is removed, and the file stays in the app's folder.
                if (uri != null) resolver.delete(uri, null, null);
            } catch (Exception ignored) {
            }
            return "Saved to " + file.getPath();
        }
    }

    public final float computeBitrateScale() {
        float max = 0;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            try {
                // The highest upper bitrate of any AVC encoder, in Mbps; codecs that do not
                // support it are skipped.
                if (info.isEncoder()) max = Math.max(max, info.getCapabilitiesForType("video/avc").getVideoCapabilities().getBitrateRange().getUpper() / 1e6f);
            } catch (Exception ignored) {
            }
        }
        // The result is capped at 100, and 20 is used when no encoder reports one.
        return max > 0 ? Math.min(max, 100) : 20;
    }

    public static int normalizeDimension(int value) {
        // Clamped to 144..8192 and made even: 1081 gives 1080, 100 gives 144.
        return Math.max(144, Math.min(8192, value)) & ~1;
    }

    public final int[][] getSizePresets() {
        // The last entry is the custom size; its zeros are never used as a size.
        return new int[][]{{640, 360}, {854, 480}, {1280, 720}, {1920, 1080}, {0, 0}};
    }

    public final void showBitrateDialog() {
        // Mode 2 tells EditorDialogListener to read the input as a bitrate.
        showInputDialog("Video bitrate (Mbps)", String.format(Locale.US, "Now %.1f, device limit %.1f", strokeScale, computeBitrateScale()), "6 or 12,5 Mbps", 2);
    }

    public final void showSizeDialog() {
        int[][] presets = getSizePresets();
        String[] names = new String[presets.length];
        // The last preset is listed as Custom, the others as width x height.
        for (int i = 0; i < presets.length; i++) names[i] = i == presets.length - 1 ? "Custom" : presets[i][0] + "x" + presets[i][1];
        new AlertDialog.Builder(activity).setTitle("Export size").setItems(names, (dialog, which) -> {
            if (which < presets.length - 1) {
                sizeIndex = which;
                customResolution = false;
                showStatusMessage("Resolution " + names[which]);
            } else {
                // Custom asks for a size through mode 3.
                showInputDialog("Custom resolution", null, "1920x1080", 3);
            }
        }).show();
    }

    private void showInputDialog(String title, String message, String hint, int mode) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(input)
                .setPositiveButton("OK", new EditorDialogListener(activity, input, mode)).setNegativeButton("Cancel", null).show();
    }

    public final void drawExportScreen(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(235, 12, 16, 22));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        float x = previewRect.left;
        float y = previewRect.centerY();
        // The same screen shows progress while running and the result afterwards.
        drawText(canvas, exportRunning ? "Exporting video" : "Export finished", x, y - dpToPx(24), 16, Color.WHITE);
        paint.setColor(Color.rgb(40, 50, 60));
        canvas.drawRect(x, y, previewRect.right, y + dpToPx(10), paint);
        paint.setColor(Color.rgb(60, 170, 90));
        canvas.drawRect(x, y, x + previewRect.width() * clamp(progress, 0, 1), y + dpToPx(10), paint);
        // While running, the step and percent; afterwards, audioPath.
        drawText(canvas, exportRunning ? message + "  " + Math.round(progress * 100) + "%" : String.valueOf(audioPath), x, y + dpToPx(30), 12, Color.rgb(220, 228, 236));
        if (!exportRunning) drawText(canvas, "Tap to close", x, y + dpToPx(54), 12, Color.rgb(150, 200, 255));
    }

    // ---- animated sticker search ----

    public final void startGifSearch(String query) {
        // The search URL comes from preferences; without it no request is made.
        String base = getContext().getSharedPreferences("movora_editor_prefs", 0).getString("sticker_search_url", "");
        searchQuery = query;
        activePanel = 4;
        layoutMode = 2;
        if (base.isEmpty()) {
            showStatusMessage("Sticker search not set up");
            return;
        }
        searching = true;
        showStatusMessage("Searching stickers");
        new Thread(() -> {
            ArrayList<GifMetadata> found = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                // The query is URL-encoded and appended to the stored URL.
                connection = (HttpURLConnection) new URL(base + URLEncoder.encode(query, "UTF-8")).openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    // The \A delimiter reads the whole response as one string.
                    JSONArray results = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        GifMetadata gif = new GifMetadata();
                        gif.sourceId = result.getString("id");
                        gif.title = result.optString("title", gif.sourceId);
                        gif.localPath = result.getString("preview");
                        gif.sourceUrl = result.getString("gif");
                        found.add(gif);
                    }
                }
            } catch (Exception e) {
                // Any failure, network or parsing, reports the search as failed.
                found = null;
            } finally {
                if (connection != null) connection.disconnect();
            }
            ArrayList<GifMetadata> list = found;
            // Results go back to the UI thread with their query.
            post(() -> showGifResults(query, list));
        }, "sticker-search").start();
    }

    // found is null when the search failed.
    private void showGifResults(String query, ArrayList<GifMetadata> found) {
        // Results for a query that is no longer current are dropped.
        if (!query.equals(searchQuery)) return;
        searching = false;
        stickerScroll = 0;
        gifResults.clear();
        if (found == null) {
            showStatusMessage("Sticker search failed");
            return;
        }
        gifResults.addAll(found);
        for (GifMetadata gif : found) {
            synchronized (loadingPreviews) {
                // One preview thread per result id.
                if (!loadingPreviews.add(gif.sourceId)) continue;
            }
            new Thread(new ImageLoadTask(this, gif, 0), "sticker-preview").start();
        }
        showStatusMessage(found.isEmpty() ? "No stickers found" : found.size() + " stickers found");
    }

    // The hash keeps distinct texts apart.
    public static String toFileSlug(String text) {
        // Text is lower-cased and runs of other characters become underscores: Hi there! gives
        // hi_there_, then an underscore and its hash in hex.
        String slug = String.valueOf(text).toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]+", "_");
        return slug.substring(0, Math.min(slug.length(), 48)) + "_" + Integer.toHexString(String.valueOf(text).hashCode());
    }

    public final void addGifSticker(String path, GifMetadata gif) {
        if (path == null) {
            showStatusMessage("Sticker download failed");
            return;
        }
        // A file that does not decode leaves movie null, and the sticker falls back to other art.
        Movie movie = Movie.decodeFile(path);
        // At least 3 s, or the animation's length if longer.
        float length = Math.max(3.0f, movie != null ? movie.duration() / 1000.0f : 0.0f);
        pushUndoState();
        // The sticker ends at the timeline's end if sooner, but lasts at least 0.5 s: at playhead
        // 9 of 10 with a 3 s GIF it ends at 10.
        GifItem item = new GifItem("GIF:" + gif.title, 0.5f, 0.5f, 1.0f, playhead, Math.max(Math.min(playhead + length, totalDuration), playhead + 0.5f));
        item.path = path;
        item.movie = movie;
        item.id = nextId++;
        stickers.add(item);
        showStatusMessage("Sticker added");
    }

    public final RectF stickerTileRect(int index) {
        // Tiles are as tall as the panel below its title, kept within 32..72 dp.
        float size = clamp(panelRect.height() - dpToPx(20), dpToPx(32), dpToPx(72));
        int columns = Math.max(1, (int) (panelRect.width() / size));
        float left = panelRect.left + (index % columns) * size;
        // Tiles fill rows under the 20 dp title, moved up by the scroll.
        float top = panelRect.top + dpToPx(20) + (index / columns) * size - stickerScroll;
        return new RectF(left + 2, top + 2, left + size - 2, top + size - 2);
    }

    public final void drawStickerPanel(Canvas canvas) {
        paint.setColor(Color.rgb(20, 26, 34));
        canvas.drawRect(panelRect, paint);
        drawText(canvas, (searching ? "Searching: " : "Stickers: ") + searchQuery, panelRect.left + 4, panelRect.top + dpToPx(14), 12, Color.WHITE);
        canvas.save();
        canvas.clipRect(panelRect.left, panelRect.top + dpToPx(20), panelRect.right, panelRect.bottom);
        for (int i = 0; i < gifResults.size(); i++) {
            GifMetadata gif = gifResults.get(i);
            RectF tile = stickerTileRect(i);
            paint.setColor(Color.rgb(44, 58, 74));
            canvas.drawRect(tile, paint);
            if (gif.cachedBitmap != null) {
                drawFitted(canvas, gif.cachedBitmap, tile);
                continue;
            }
            canvas.save();
            canvas.clipRect(tile);
            drawText(canvas, gif.title, tile.left + 3, tile.centerY(), 9, Color.WHITE);
            canvas.restore();
        }
        canvas.restore();
    }

    public final boolean stickerPanelTouch(MotionEvent event) {
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Scrolling stops when the last tile's bottom reaches the panel's bottom.
            float max = gifResults.isEmpty() ? 0 : stickerTileRect(gifResults.size() - 1).bottom + stickerScroll - panelRect.bottom;
            stickerScroll = clamp(stickerScroll + lastScrollY - y, 0, Math.max(0, max));
            lastScrollY = y;
            invalidate();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !movedSinceDown && y > panelRect.top + dpToPx(20)) {
            for (int i = 0; i < gifResults.size(); i++) {
                GifMetadata gif = gifResults.get(i);
                if (!stickerTileRect(i).contains(event.getX(), y)) continue;
                synchronized (loadingUris) {
                    // A second tap on a result already downloading is ignored.
                    if (!loadingUris.add(gif.sourceId)) return true;
                }
                showStatusMessage("Downloading sticker");
                // Only the first tile hit is downloaded.
                new Thread(new ImageLoadTask(this, gif, 1), "sticker-download").start();
                break;
            }
        }
        return true;
    }

    // ---- drawing and controls ----

    /** Places the preview, timeline, panel and control grid for the view's size. */
    public final void layoutAreas() {
        float w = getWidth();
        float h = getHeight();
        float pad = dpToPx(8);
        // The preview is 16:9 of the width, at most 36% of the view's height.
        previewRect.set(pad, pad, w - pad, pad + Math.min((w - 2 * pad) * 9 / 16, h * 0.36f));
        timelineRect.set(pad, previewRect.bottom + dpToPx(6), w - pad, previewRect.bottom + dpToPx(90));
        // 17 controls at six per row give three rows.
        int rows = (CONTROLS.length + 5) / 6;
        // The bottom strip stays free for the activity's privacy button.
        controlsRect.set(pad, h - dpToPx(48) - rows * dpToPx(38), w - pad, h - dpToPx(48));
        // An open panel covers the timeline; its Close button brings the timeline back.
        panelRect.set(pad, timelineRect.top, w - pad, controlsRect.top - dpToPx(22));
    }

    public final boolean panelOpen() {
        // Mode 2, the music library, also counts as an open panel.
        return activePanel != 0 || activeMode == 2;
    }

    public final RectF closeRect() {
        // Close sits just under the panel's bottom right corner.
        return new RectF(panelRect.right - dpToPx(56), panelRect.bottom + dpToPx(2), panelRect.right, panelRect.bottom + dpToPx(20));
    }

    public final RectF controlRect(int index) {
        float cell = controlsRect.width() / 6;
        float row = dpToPx(38);
        float left = controlsRect.left + (index % 6) * cell;
        float top = controlsRect.top + (index / 6) * row;
        // Cells are 38 dp high, with small gaps on each side.
        return new RectF(left + 2, top + 2, left + cell - 2, top + row - 4);
    }

    public final void drawButton(Canvas canvas, RectF rect, String label, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRoundRect(rect, dpToPx(5), dpToPx(5), paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(dpToPx(11));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, rect.centerX(), rect.centerY() + dpToPx(4), paint);
        // The alignment is set back to left, the one drawText expects.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    public final void drawText(Canvas canvas, String text, float x, float y, float sizeDp, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(dpToPx(sizeDp));
        canvas.drawText(text, x, y, paint);
    }

    /** The bitmap fitted inside rect, keeping its aspect. */
    public final void drawFitted(Canvas canvas, Bitmap bitmap, RectF rect) {
        // The bitmap fits inside rect and is centred, keeping its aspect.
        float scale = Math.min(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        canvas.drawBitmap(bitmap, null, new RectF(rect.centerX() - w / 2, rect.centerY() - h / 2, rect.centerX() + w / 2, rect.centerY() + h / 2), paint);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Layout first so the rectangles match the view's size.
        layoutAreas();
        paint.setStyle(Paint.Style.FILL);
        // The start screen draws only its texts and the Open and Projects buttons.
        if (activeMode == 0) {
            drawText(canvas, "Movora video editor", previewRect.left, previewRect.top + dpToPx(24), 18, Color.WHITE);
            drawText(canvas, statusText.isEmpty() ? "Open a video or photos to start" : statusText, previewRect.left, previewRect.top + dpToPx(48), 12, Color.rgb(180, 200, 215));
            drawButton(canvas, controlRect(0), "Open", Color.rgb(30, 110, 200));
            drawButton(canvas, controlRect(15), "Projects", Color.rgb(60, 72, 88));
            return;
        }
        Clip clip = findRangeAt(playhead);
        ClipItem track = clip != null ? getTrack(clip.track) : null;
        // A playing video is shown by the TextureView behind this view, so the canvas leaves that
        // area alone.
        boolean videoShowing = track != null && track.c && isPlaying && mainPlayer != null;
        if (!videoShowing) {
            // A playing video shows through from the TextureView behind; anything else is drawn.
            paint.setColor(Color.BLACK);
            canvas.drawRect(previewRect, paint);
            Bitmap frame = track == null ? null : track.c ? frameAt(track, toSourceTime(clip, playhead)) : track.bitmap;
            if (frame != null && !frame.isRecycled()) drawFitted(canvas, frame, previewRect);
        }
        // During the cover pick, items are drawn at coverTime.
        drawItems(canvas, previewRect, activeMode == 14 ? coverTime : playhead);
        drawText(canvas, statusText, timelineRect.left, controlsRect.top - dpToPx(8), 12, Color.rgb(230, 236, 240));
        // Only one of the library, sticker panel, items panel or timeline is drawn, in that order
        // of priority.
        if (activeMode == 2 || activePanel == 2) {
            drawLibrary(canvas);
        } else if (activePanel == 4) {
            drawStickerPanel(canvas);
        } else if (activePanel != 0) {
            drawItemsPanel(canvas);
        } else {
            drawTimeline(canvas);
        }
        if (panelOpen()) drawButton(canvas, closeRect(), "Close", Color.rgb(120, 60, 60));
        if (isBusy) {
            // Project save progress: a bar with the step and its percent, under the timeline.
            float top = timelineRect.bottom + dpToPx(2);
            paint.setColor(Color.rgb(40, 50, 60));
            canvas.drawRect(timelineRect.left, top, timelineRect.right, top + dpToPx(16), paint);
            paint.setColor(Color.rgb(60, 170, 90));
            canvas.drawRect(timelineRect.left, top, timelineRect.left + timelineRect.width() * clamp(saveProgress, 0, 1), top + dpToPx(16), paint);
            drawText(canvas, saveMessage + " " + savePercentText, timelineRect.left + 4, top + dpToPx(12), 11, Color.WHITE);
        }
        for (int i = 0; i < CONTROLS.length; i++) {
            // Play reads Pause while playing, and Record reads Stop while recording.
            String label = i == 4 && isPlaying ? "Pause" : i == 9 && isRecording ? "Stop" : CONTROLS[i];
            drawButton(canvas, controlRect(i), label, isRecording && i == 9 ? Color.rgb(190, 40, 40) : Color.rgb(44, 58, 74));
        }
        // The export screen is drawn last, over everything else.
        if (activeMode == 5) drawExportScreen(canvas);
    }

    public final void drawTimeline(Canvas canvas) {
        paint.setColor(Color.rgb(24, 30, 38));
        canvas.drawRect(timelineRect, paint);
        canvas.save();
        canvas.clipRect(timelineRect);
        float top = timelineRect.top + dpToPx(4);
        float clipBottom = top + dpToPx(46);
        for (int i = 0; i < timelineClips.size(); i++) {
            Clip clip = timelineClips.get(i);
            ClipItem track = getTrack(clip.track);
            // Each clip spans from its position to its end on the scrolled timeline, with a 1 px
            // gap on each side.
            RectF rect = new RectF(xOfTime(clip.position) + 1, top, xOfTime(clip.position + clip.length()) - 1, clipBottom);
            // Clips outside the visible part, or with missing media, are skipped.
            if (rect.right < timelineRect.left || rect.left > timelineRect.right || track == null) continue;
            paint.setColor(track.c ? Color.rgb(40, 80, 140) : Color.rgb(50, 120, 80));
            canvas.drawRect(rect, paint);
            // Thumbnails: a photo's bitmap, or a video frame every clip height.
            float step = rect.height();
            // Thumbnails are square, one per clip height; each video tile shows the frame at that
            // tile's left edge.
            for (float x = rect.left; x < rect.right; x += step) {
                Bitmap thumb = track.c ? frameAt(track, toSourceTime(clip, timeAtX(x))) : track.bitmap;
                if (thumb == null || thumb.isRecycled()) continue;
                canvas.save();
                canvas.clipRect(x, rect.top, Math.min(rect.right, x + step), rect.bottom);
                drawFitted(canvas, thumb, new RectF(x, rect.top, x + step, rect.bottom));
                canvas.restore();
            }
            drawText(canvas, track.name, rect.left + 3, clipBottom - dpToPx(3), 9, Color.WHITE);
        }
        float audioTop = clipBottom + dpToPx(4);
        paint.setColor(Color.rgb(170, 110, 30));
        for (AudioLayer audio : audioClips) {
            // Audio layers are drawn as bars below the clips.
            canvas.drawRect(xOfTime(audio.startTime), audioTop, xOfTime(audio.startTime + audio.duration), audioTop + dpToPx(14), paint);
        }
        float itemsTop = audioTop + dpToPx(18);
        paint.setColor(Color.rgb(140, 70, 160));
        for (TextItem text : textItems) canvas.drawRect(xOfTime(text.start), itemsTop, xOfTime(text.end), itemsTop + dpToPx(5), paint);
        for (GifItem sticker : stickers) canvas.drawRect(xOfTime(sticker.start), itemsTop + dpToPx(6), xOfTime(sticker.end), itemsTop + dpToPx(11), paint);
        paint.setColor(Color.rgb(240, 60, 60));
        // The playhead line follows coverTime during the cover pick.
        float x = xOfTime(activeMode == 14 ? coverTime : playhead);
        canvas.drawRect(x - 1, timelineRect.top, x + 1, timelineRect.bottom, paint);
        canvas.restore();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Layout first so hit tests use the current rectangles.
        layoutAreas();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastScrollX = x;
                lastScrollY = y;
                movedSinceDown = false;
                dragKind = 0;
                gestureCount++;
                // On the start and export screens a touch only counts as a tap on lift.
                if (activeMode == 0 || activeMode == 5) return true;
                if (panelOpen() && closeRect().contains(x, y)) {
                    // A down on Close is taken here, and tapAt closes the panel on lift.
                    return true;
                } else if (panelOpen() && panelRect.contains(x, y)) {
                    dragKind = 3;
                    panelTouch(event);
                } else if (timelineRect.contains(x, y)) {
                    dragKind = 1;
                    timelineActive = true;
                } else if (previewRect.contains(x, y)) {
                    dragKind = 2;
                    itemsTouch(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves count only after 8 dp of travel, so a small wobble stays a tap.
                if (Math.abs(x - downX) + Math.abs(y - downY) > dpToPx(8)) movedSinceDown = true;
                if (!movedSinceDown) return true;
                if (dragKind == 1) {
                    timelineDrag = true;
                    handleDrag(x, y);
                } else if (dragKind == 2) {
                    itemsTouch(event);
                } else if (dragKind == 3) {
                    panelTouch(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragKind == 1) {
                    handleDrag(x, y);
                } else if (dragKind == 2) {
                    itemsTouch(event);
                } else if (dragKind == 3) {
                    panelTouch(event);
                } else if (!movedSinceDown) {
                    // A tap runs only when nothing else took the touch and the finger did not
                    // move.
                    tapAt(x, y);
                }
                // Falls through: the gesture is over.
            default:
                // The count is raised again at the end, so workers posted during the gesture carry
                // an outdated number.
                gestureCount++;
                isAnimating = false;
                timelineActive = false;
                timelineDrag = false;
                dragKind = 0;
                invalidate();
                return true;
        }
    }

    public final boolean panelTouch(MotionEvent event) {
        // The library takes touches whether opened as a mode or as a panel.
        if (activeMode == 2 || activePanel == 2) return libraryTouch(event);
        if (activePanel == 4) return stickerPanelTouch(event);
        return itemsPanelTouch(event);
    }

    public final void tapAt(float x, float y) {
        if (panelOpen() && closeRect().contains(x, y)) {
            // Close does the same as a back press.
            handleBackPress();
            return;
        }
        if (activeMode == 5) {
            // A tap closes the export screen only when no export runs.
            if (!exportRunning) activeMode = 1;
            return;
        }
        for (int i = 0; i < CONTROLS.length; i++) {
            // The start screen accepts only Open and Projects.
            if ((activeMode != 0 || i == 0 || i == 15) && controlRect(i).contains(x, y)) {
                runControl(CONTROLS[i]);
                return;
            }
        }
    }

    /** Runs the action of a labelled control. */
    public final void runControl(String control) {
        // The first switch handles controls that work without a timeline.
        boolean empty = timelineClips.isEmpty();
        switch (control) {
            case "Open":
                addingMedia = false;
                openPicker();
                return;
            case "Add":
                // Add on an empty timeline acts as Open, starting a new project.
                addingMedia = !empty;
                openPicker();
                return;
            case "Projects":
                showSavedProjects();
                return;
            case "Music":
                openLibrary();
                return;
            case "Record":
                toggleRecording();
                return;
            default:
        }
        // Every other control needs a timeline.
        if (empty) {
            showStatusMessage("Open media first");
            return;
        }
        switch (control) {
            case "Layer":
                activeMode = 3;
                openPicker();
                break;
            case "Audio":
                activeMode = 4;
                openPicker();
                break;
            case "Play":
                togglePlayback();
                break;
            case "Undo":
                undo();
                break;
            case "Text":
                showTextDialog();
                break;
            case "Stickers":
                activePanel = 4;
                layoutMode = 2;
                activity.showSearchDialog(searchQuery);
                break;
            case "Effects":
                new EditorTask(this, 7).run();
                break;
            case "Cover":
                showCoverDialog();
                break;
            case "Bitrate":
                showBitrateDialog();
                break;
            case "Size":
                showSizeDialog();
                break;
            case "Save":
                new EditorTask(this, 4).run();
                break;
            default:
                // Export is the only label left for the default branch.
                requestExport();
        }
        invalidate();
    }

    /** The system picker (request 120), with multiple selection, for what the current pick needs. */
    public final void openPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Audio picks offer audio and video; an image-only cover pick offers images; everything
        // else offers images and videos.
        String[] types = activeMode == 4 ? new String[]{"audio/*", "video/*"}
                : choosingCover && pickerFilter == 1 ? new String[]{"image/*"} : new String[]{"image/*", "video/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Persistable read access lets the project open the files again later.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, 120);
        } catch (Exception e) {
            showStatusMessage("No file picker available");
        }
    }

    /** Shows a loaded interstitial first and exports once it is dismissed; else exports at once. */
    public final void requestExport() {
        // A second export request while one runs is ignored.
        if (exportRunning) return;
        oq ad = activity.interstitialAd;
        if (ad == null) {
            new EditorTask(this, 1).run();
            return;
        }
        // The held ad is cleared before showing, so it is shown only once.
        activity.interstitialAd = null;
        // l_2 code 1 runs the export once the ad is dismissed.
        ad.setFullScreenContentCallback(new InterstitialShowCallback(activity, new l_2(1, this, null, null)));
        ad.show(activity);
        // The next ad starts loading at once for a later export.
        activity.loadInterstitialAd();
    }
}
