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
import android.content.ContentValues;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The whole editor: one view drawn on a canvas over the players' TextureViews. activeMode 0 is the
 * start screen, 1 the editor, 2 the music and sounds library, 3 and 4 a layer or audio pick in the
 * system picker, 5 the export screen and 14 the cover-frame pick.
 */
public final class TimelineView extends View {
    public static final String[] CONTROLS = {"Open", "Add", "Layer", "Audio", "Play", "Undo", "Text", "Stickers", "Music",
            "Record", "Effects", "Cover", "Bitrate", "Size", "Save", "Projects", "Export"};
    public final MainActivity activity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF previewRect = new RectF();
    public final RectF timelineRect = new RectF();
    public final RectF panelRect = new RectF();
    public final RectF controlsRect = new RectF();

    // Media pool (getTrack indexes it), the main timeline and the indexes a pick imports.
    public final ArrayList<ClipItem> clips = new ArrayList<>();
    public final ArrayList<Clip> clips2 = new ArrayList<>();
    public final ArrayList<Integer> segments = new ArrayList<>();
    public int activeMode;
    public int promptMode;
    public int activePanel;
    public int layoutMode;
    public int selectedIndex = -1;
    public boolean addingMedia;
    public boolean choosingCover;
    // The picker's filter: 0 photos and videos, 1 images only (cover).
    public int fitMode;
    public float playhead;
    public float totalDuration;
    public float previewTime;
    public String activeText;
    public String statusText = "Open a video or photos to start";
    public float scrollY;

    // Timeline scrolling and dragging: scrollOffset is in pixels, mode2 the drag kind.
    public float scrollOffset;
    public float downX;
    public float downY;
    public float lastScrollX;
    public float dragOffset2;
    public int mode2;
    public int selectedIndex3;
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
    public final HashMap<String, Bitmap> frameCache = new HashMap<>();
    public final HashSet<String> activeDecodes = new HashSet<>();

    // ---- playback (issue 4) ----
    public ExoPlayer player;
    public ExoPlayer player2;
    public Surface previewSurface;
    public Surface secondarySurface;
    public TextureView previewTextureView;
    public TextureView secondaryTextureView;
    public boolean isPlaying;
    public int renderState;
    public boolean canSeek;
    public boolean isEnded;
    public int videoWidth = 1;
    public int videoHeight = 1;
    public Uri pendingVideoUri;
    public final HashMap<AudioClip2, MediaPlayer> activePlayers = new HashMap<>();
    public final ArrayList<AudioClip2> audioClips = new ArrayList<>();
    public boolean hasAudio2;
    public int activeIndex2 = -1;
    public int frameCounter = -1;
    public float volume = 100.0f;
    public final HashMap<String, Boolean> flagCache = new HashMap<>();
    public final HashSet<String> pendingKeys2 = new HashSet<>();

    // ---- items on the video (issue 5) ----
    public final ArrayList<TextItem> audioTracks = new ArrayList<>();
    public final ArrayList<GifItem> stickers = new ArrayList<>();
    public final ArrayList<PipClip> pipItems = new ArrayList<>();
    public final ArrayList<EffectItem> effects = new ArrayList<>();
    public final ArrayList<TransitionItem> transitions = new ArrayList<>();
    public final ArrayList<Object> mosaics = new ArrayList<>();
    public final ArrayList<Object> drawings = new ArrayList<>();
    public int nextId = 1;
    public int colorIndex = -1;
    public int columnIndex = -1;
    public boolean animating3;
    public String defaultText = "Text";
    public int selectedIndex2;
    public float scrollOffsetY2;
    public int centerSelectedIndex2;
    public boolean livePreview2;
    public int fadeStep;
    public int lastFrame;
    public float exportIndex;
    public float speed = 1.0f;
    public EffectItem activeEffect2;
    public boolean applyingEffect;
    public boolean previewAfterSelection2;
    public boolean exportActive2;
    public boolean coverSelected;
    public int coverIndex = -1;
    public float coverFrameTime;
    public float alphaLevel3;

    // ---- music, sounds and recording (issue 6) ----
    public final ArrayList<AudioClip3> clips3 = new ArrayList<>();
    public final ArrayList<AudioClip3> clipSegments = new ArrayList<>();
    public final ArrayList<AudioClip3> audioClips2 = new ArrayList<>();
    public final HashSet<String> selectedIds2 = new HashSet<>();
    public boolean exporting;
    public boolean cancelRequested;
    public String previewTitle = "";
    public long endMillis2;
    public int downloadProgress;
    public float dragStartX;
    public boolean isRecording;
    public AudioRecord audioRecord;
    public ByteArrayOutputStream recordBuffer;
    public int maxItems = 44100;
    public float animationStep;

    // ---- save and open projects (issue 7) ----
    public boolean isBusy;
    public float saveProgress;
    public long positionMs;
    public long durationMs;
    public long bufferedMs;
    public String saveMessage = "";
    public String errorText2 = "";

    // ---- export (issue 8) ----
    public boolean exportRunning;
    public float progress;
    public String message = "";
    public String audioPath;
    public int sizeIndex = 2;
    public int customWidth;
    public int customHeight;
    public boolean customResolution;
    public float strokeScale;
    public int bitrateIndex;
    public boolean bitrateLimitApplies;
    public int exportWidth;
    public int exportHeight;
    public MediaMuxer muxer;
    public MediaFormat audioFormat;
    public int videoTrack;
    public int audioTrack;
    public int videoFrames;
    public final ArrayList<byte[]> audioData = new ArrayList<>();
    public final ArrayList<MediaCodec.BufferInfo> audioInfo = new ArrayList<>();
    // Export sources per media index: a photo's Bitmap or a video's MediaMetadataRetriever.
    public final HashMap<Integer, Object> exportSources = new HashMap<>();
    public final Paint exportPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // ---- animated sticker search (issue 9) ----
    public String searchQuery = "";
    public float fadeLevel;
    public final ArrayList<GifMetadata> gifResults = new ArrayList<>();
    public final HashSet<String> effectIndex = new HashSet<>();
    public final HashSet<String> loadingUris = new HashSet<>();

    public TimelineView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setFocusable(true);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static void lowerThreadPriority() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Exception ignored) {
        }
    }

    public static void prepareBackgroundThread() {
        lowerThreadPriority();
    }

    public final int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final float getScaleFactor() {
        return getResources().getDisplayMetrics().density;
    }

    public final void showStatusMessage(String text) {
        statusText = text;
        invalidate();
    }

    public final void showStatus(String text) {
        showStatusMessage(text);
    }

    // ---- media model (issue 3) ----

    public final MediaItem2 getTrack(int index) {
        return index >= 0 && index < clips.size() ? (MediaItem2) clips.get(index) : null;
    }

    /** Reads an imported file's type, name, size and duration; returns its index in clips, or -1. */
    public final int addMediaItem(Uri uri) {
        if (uri == null) return -1;
        ContentResolver resolver = getContext().getContentResolver();
        MediaItem2 item = new MediaItem2();
        item.uri = uri;
        String mime = null;
        try {
            mime = resolver.getType(uri);
        } catch (Exception ignored) {
        }
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (!file.isFile()) return -1;
            item.name = file.getName();
            item.size = file.length();
        } else {
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameColumn >= 0 && !cursor.isNull(nameColumn)) item.name = cursor.getString(nameColumn);
                    if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) item.size = cursor.getLong(sizeColumn);
                }
            } catch (Exception ignored) {
            }
            if (item.name.isEmpty() && uri.getLastPathSegment() != null) item.name = uri.getLastPathSegment();
        }
        if (mime == null) {
            int dot = item.name.lastIndexOf('.');
            mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.name.substring(dot + 1).toLowerCase(Locale.US));
        }
        item.mimeType = mime != null ? mime : "";
        if (MainActivity.isGifMedia(item.name, mime)) {
            item.e = true;
            item.durationMs = MainActivity.getMovieDurationMs(activity, uri);
        } else if (item.mimeType.startsWith("image/")) {
            item.durationMs = 3000;
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getContext(), uri);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                item.durationMs = duration != null ? Long.parseLong(duration) : 0;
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
                return -1;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            if (!item.c && !item.d || item.durationMs <= 0) return -1;
        }
        if (!item.c && !item.d) {
            // Photos and GIFs must decode; their first frame is the thumbnail.
            try (InputStream stream = resolver.openInputStream(uri)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);
                if (options.outWidth <= 0) return -1;
                item.width = options.outWidth;
                item.height = options.outHeight;
            } catch (Exception e) {
                return -1;
            }
            post(new ThumbnailLoadTask(this, 360, uri));
        }
        clips.add(item);
        return clips.size() - 1;
    }

    /** Adds the picked media (segments) to the end of the timeline. */
    public final void appendMedia() {
        for (int index : segments) {
            MediaItem2 track = getTrack(index);
            if (track != null && !track.d) clips2.add(new Clip(index, 0.0f, Math.max(0.1f, track.durationMs / 1000.0f)));
        }
        rebuildTimeline();
        releaseAllPlayers();
    }

    /** Starts a new project from the picked media (segments): the timeline holds them alone. */
    public final void reset() {
        pause();
        clips2.clear();
        audioTracks.clear();
        stickers.clear();
        pipItems.clear();
        effects.clear();
        transitions.clear();
        mosaics.clear();
        drawings.clear();
        removeAllAudioClips();
        coverSelected = false;
        coverIndex = -1;
        scrollOffset = 0.0f;
        appendMedia();
    }

    public final void rebuildTimeline() {
        float position = 0.0f;
        for (Clip clip : clips2) {
            clip.position = position;
            position += clip.length();
        }
        totalDuration = position;
        playhead = clamp(playhead, 0.0f, totalDuration);
        invalidate();
    }

    public final Clip findRangeAt(float time) {
        Clip last = null;
        for (Clip clip : clips2) {
            if (time < clip.position + clip.length()) return clip;
            last = clip;
        }
        return last;
    }

    /** The source time in clip's media that timeline time shows. */
    public static float applyTransform(Clip clip, float time) {
        return clip.start + clamp(time - clip.position, 0.0f, clip.length()) * clip.speed;
    }

    public final float speedAt(float time) {
        Clip clip = findRangeAt(time);
        return clip != null ? clip.speed : 1.0f;
    }

    /** Opens the files the launching Intent names as a new project. */
    public final boolean addMediaFiles(String audioAsset, boolean autoPlay, List<String> paths) {
        releaseResources();
        initLayout();
        ArrayList<Integer> audioOnly = new ArrayList<>();
        for (String path : paths) {
            Uri uri = path.startsWith("content:") || path.startsWith("file:") ? Uri.parse(path) : Uri.fromFile(new File(path));
            int index = addMediaItem(uri);
            if (index < 0) continue;
            (getTrack(index).d ? audioOnly : segments).add(index);
        }
        if (segments.isEmpty()) {
            showStatusMessage("Unsupported file");
            return false;
        }
        activeText = null;
        reset();
        segments.clear();
        playhead = 0.0f;
        selectedIndex = -1;
        activeMode = 1;
        promptMode = 0;
        for (int index : audioOnly) addAudioTrack(0.0f, index);
        showStatusMessage("Project opened");
        prepareAutoPlay(audioAsset, autoPlay);
        return true;
    }

    public final void prepareAutoPlay(String audioAsset, boolean autoPlay) {
        if (audioAsset != null && !audioAsset.trim().isEmpty()) addAutoAudioAsset(audioAsset.trim());
        if (autoPlay) postDelayed(new EditorTask(this, 8), 600);
    }

    /** Stops playback and frees players and frame retrievers. */
    public final void releaseResources() {
        pause();
        releasePlayer();
        releasePlayer2();
        releaseAllPlayers();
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
        releaseResources();
        clips.clear();
        clips2.clear();
        segments.clear();
        frameCache.clear();
        totalDuration = 0.0f;
        playhead = 0.0f;
        selectedIndex = -1;
    }

    /** Closes what is open (panel, mode, prompt); false on the plain editor. */
    public final boolean handleBackPress() {
        if (isRecording) {
            toggleRecording();
        } else if (promptMode != 0) {
            promptMode = 0;
        } else if (activePanel != 0) {
            activePanel = 0;
        } else if (choosingCover || activeMode == 2 || activeMode == 3 || activeMode == 4 || activeMode == 14 || activeMode == 5 && !exportRunning) {
            choosingCover = false;
            addingMedia = false;
            activeMode = clips2.isEmpty() ? 0 : 1;
        } else if (activeMode != 5) {
            return false;
        }
        invalidate();
        return true;
    }

    // ---- thumbnails (issue 3) ----

    public static Bitmap extractFrame(MediaMetadataRetriever retriever, long timeUs, int width, int height) {
        Bitmap frame = retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
        return frame != null ? frame : retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    /** True when a sampled grid of pixels is almost black (a fade-in frame, useless as thumbnail). */
    public static boolean isDarkBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) return true;
        long sum = 0;
        for (int i = 0; i < 64; i++) {
            int color = bitmap.getPixel((i % 8) * (w - 1) / 7, (i / 8) * (h - 1) / 7);
            sum += Color.red(color) + Color.green(color) + Color.blue(color);
        }
        return sum / 192 < 12 && Color.alpha(bitmap.getPixel(w / 2, h / 2)) > 0;
    }

    /** The bitmap scaled so its longer side is at most size, or itself when it already fits. */
    public static Bitmap scaleBitmap(int size, Bitmap bitmap) {
        if (bitmap == null) return null;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= size || longer <= 0) return bitmap;
        float scale = size / (float) longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Decodes an image (a GIF's first frame) from uri; small subsamples it for the timeline. */
    public final Bitmap loadThumbnail(Uri uri, boolean small) {
        ContentResolver resolver = getContext().getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream stream = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(stream, null, options);
            }
            int longer = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (small && longer / (options.inSampleSize * 2) >= 360) options.inSampleSize *= 2;
            try (InputStream stream = resolver.openInputStream(uri)) {
                return scaleBitmap(small ? 360 : 1920, BitmapFactory.decodeStream(stream, null, options));
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The decoded video frame near time for track, or null while FrameThumbnailTask decodes it. */
    public final Bitmap frameAt(MediaItem2 track, float seconds) {
        String key = track.uri + "@" + Math.round(seconds);
        Bitmap frame = frameCache.get(key);
        if (frame != null || frameCache.containsKey(key)) return frame;
        synchronized (activeDecodes) {
            if (!activeDecodes.add(key)) return null;
        }
        new Thread(new FrameThumbnailTask(this, track, Math.round(seconds), 160, key), "frame-thumbnail").start();
        return null;
    }

    // ---- timeline drag (issue 3) ----

    public static boolean isFlashEffect(int dragKind) {
        return dragKind == 1;
    }

    /** Pixels to scroll per tick while a drag is held near the timeline's edges. */
    public final float computeEdgeScrollSpeed(float x) {
        float edge = dpToPx(36);
        float maxScroll = Math.max(0.0f, totalDuration * pixelsPerSecond() - timelineRect.width() / 2);
        if (x < timelineRect.left + edge && scrollOffset > 0) return -Math.min(scrollOffset, (timelineRect.left + edge - x) / 3 + 1);
        if (x > timelineRect.right - edge && scrollOffset < maxScroll) return Math.min(maxScroll - scrollOffset, (x - timelineRect.right + edge) / 3 + 1);
        return 0.0f;
    }

    public final float pixelsPerSecond() {
        return dpToPx(48);
    }

    public final float timeAtX(float x) {
        return clamp((x - timelineRect.left + scrollOffset) / pixelsPerSecond(), 0.0f, totalDuration);
    }

    public final float xOfTime(float time) {
        return timelineRect.left + time * pixelsPerSecond() - scrollOffset;
    }

    /** A timeline drag moves the playhead under the finger; at an edge EditorWorker 0 scrolls on. */
    public final void handleDrag(float x, float y) {
        lastScrollX = x;
        dragOffset2 = y;
        if (activeMode == 14) {
            alphaLevel3 = timeAtX(x);
            updateCoverState();
        } else {
            playhead = timeAtX(x);
            seekPlayer(playhead, false);
        }
        if (!autoScrolling && !isAnimating && Math.abs(computeEdgeScrollSpeed(x)) > 0.0001f) {
            isAnimating = true;
            postDelayed(new EditorWorker(selectedIndex3, 0, this), 16L);
        }
        invalidate();
    }

    // ---- playback (issue 4) ----

    public final void releasePreviewSurface() {
    }

    public final void releaseSecondarySurface() {
    }

    public final void setPlaybackActive(boolean active) {
    }

    public final void togglePlayback() {
    }

    public final void pause() {
    }

    public final void resetPlayback() {
    }

    public final void alphaLevel(boolean hide) {
    }

    public final void stopPreview(boolean all) {
    }

    public final void stopAllPreview() {
    }

    public final void seekPlayer(float time, boolean exact) {
    }

    public final void applyVolume(MediaItem2 track, Clip clip) {
    }

    public final boolean hasSlotChanged(MediaItem2 track, Clip clip) {
        return false;
    }

    public final void syncPlayerPosition(MediaItem2 track, PipClip pipClip, boolean force) {
    }

    public final void releasePlayer() {
    }

    public final void releasePlayer2() {
    }

    public final void releaseAllPlayers() {
    }

    /** The main player reached its end: on to the next clip, or stop at the end of the timeline. */
    public final void onMainPlayerEnded(ExoPlayer ended) {
    }

    public final void updateTransform() {
    }

    public final void beginPlaybackTransition2() {
    }

    public final void applyTimelineGap() {
    }

    public final Waveform buildWaveform(float maxSeconds) {
        return null;
    }

    public final Waveform extractAudio(MediaItem2 track, float from, float seconds) {
        return null;
    }

    public final MediaItem2 getCurrentItem() {
        return null;
    }

    public final boolean anyClipMatches() {
        return false;
    }

    public final boolean isStickerVisible() {
        return false;
    }

    public final AudioClip2[] getActiveLayers(boolean all) {
        return new AudioClip2[0];
    }

    public final void ensureAudioLoaded(AudioClip2 clip) {
    }

    public final float getClipAmplitude(AudioClip2 clip, float time) {
        return 0.0f;
    }

    public static float softClipUnit(float value) {
        return value;
    }

    public static AudioClip2[] clipsInRange(AudioClip2[] clips, float from, float to) {
        return clips;
    }

    public final float getZoomLimit() {
        return totalDuration;
    }

    public final MediaPlayer createAudioPlayer(AudioClip2 clip, float at) {
        return null;
    }

    public static void syncAudioPlayer(MediaPlayer player, AudioClip2 clip, float playhead, float sourceTime) {
    }

    public final void releaseUnusedPlayers(HashMap<AudioClip2, MediaPlayer> players, HashSet<AudioClip2> seen) {
    }

    public static void releaseAllPlayers(HashMap<AudioClip2, MediaPlayer> players) {
    }

    public static float getSourceDuration(AudioClip2 clip) {
        return clip.sourceDuration;
    }

    public final boolean hasAudioTrack(MediaItem2 track) {
        return false;
    }

    public final void startTimelineAudioPreview() {
    }

    public final void removeAllAudioClips() {
    }

    public final void removeOverlayAudioClips() {
    }

    // ---- items on the video (issue 5) ----

    public final TextItem addTextElement(String text) {
        return null;
    }

    public final void selectItem4(int index) {
    }

    public final void saveState(TextItem item) {
    }

    public final void restoreState(TextItem item) {
    }

    public final void pushUndoState() {
    }

    public final void undo() {
    }

    public final int indexOfLabel(String label) {
        return 0;
    }

    public final String getEffectName(int index) {
        return "";
    }

    public static int indexOfEffect(String name) {
        return 0;
    }

    public final EffectItem createItem(int effect, float at) {
        return null;
    }

    public final TransitionItem createEditItem(int index, String name) {
        return null;
    }

    public final void selectSector(int index) {
    }

    public final boolean selectionBusy2() {
        return false;
    }

    public final void startVideoEffectsViewer() {
    }

    public final void addStickerItem(int index) {
    }

    public final void selectCover(int index) {
    }

    public final void updateCoverState() {
    }

    public final void showTextDialog() {
    }

    public final void showCoverDialog() {
    }

    /** Draws the items shown at time into the frame rect (preview and export alike). */
    public final void drawItems(Canvas canvas, RectF frame, float time) {
    }

    public final boolean itemsTouch(MotionEvent event) {
        return false;
    }

    public final void drawItemsPanel(Canvas canvas) {
    }

    public final boolean itemsPanelTouch(MotionEvent event) {
        return false;
    }

    // ---- music, sounds and recording (issue 6) ----

    public final void loadAssetSounds(ArrayList list, String folder, String title, boolean soundEffects, float defaultDuration) {
    }

    public final void setFilterIndex(int index) {
    }

    public static String labelOf(AudioClip3 clip) {
        return clip.name;
    }

    public final void saveFavorites() {
    }

    public final void playPreview(AudioClip3 clip, int index, float from, float level) {
    }

    public final void beginMusicPick(AudioClip3 clip) {
    }

    public final AudioClip2 getSelectedTrack() {
        return null;
    }

    public final void applyStyle(AudioClip2 clip) {
    }

    public final boolean addAudioTrack(float at, int index) {
        return false;
    }

    public final void addAutoAudioAsset(String asset) {
    }

    public final void openLibrary() {
    }

    public final void toggleRecording() {
    }

    public final void stopAudioRecording() {
    }

    public final short[] applyEffectToSamples() {
        return null;
    }

    public final String sanitizeVoiceName(String name) {
        return name;
    }

    public final boolean writeSamplesToFile(short[] samples, File file, String label) {
        return false;
    }

    public final void saveRecordedAudioPresets() {
    }

    public final boolean isInsideFilesDir(File file) {
        return false;
    }

    public static void resetPendingIfCurrent(TimelineView view, int token) {
    }

    public static void clearPendingIfCurrent(TimelineView view, int token) {
    }

    public final void drawLibrary(Canvas canvas) {
    }

    public final boolean libraryTouch(MotionEvent event) {
        return false;
    }

    // ---- save and open projects (issue 7) ----

    public final ArrayList<Integer> collectIds() {
        return new ArrayList<>();
    }

    public final long getUriLength(Uri uri) {
        return -1;
    }

    public final void updateProgress(long position, long total, String text) {
    }

    public final File getProjectsDir() {
        return new File(getContext().getFilesDir(), "projects");
    }

    public final String toProjectJson() throws Exception {
        return "{}";
    }

    public final void writeCacheFile(String json) throws Exception {
    }

    public final void showSavedProjects() {
    }

    // ---- export (issue 8) ----

    /** Settles the export size and bitrate; apply also pauses playback (UI thread only). */
    public final void prepareForExport(boolean apply) {
        if (apply) pause();
        float limit = computeBitrateScale();
        strokeScale = bitrateLimitApplies ? clamp(strokeScale, 0.8f, limit) : Math.min(8.0f, limit);
        int[][] presets = getSizePresets();
        if (customResolution && customWidth > 0 && customHeight > 0) {
            exportWidth = customWidth = normalizeDimension(customWidth);
            exportHeight = customHeight = normalizeDimension(customHeight);
        } else {
            // The last preset is the custom entry; without custom dimensions the one before it applies.
            int[] preset = presets[Math.max(0, Math.min(sizeIndex, presets.length - 2))];
            exportWidth = preset[0];
            exportHeight = preset[1];
        }
    }

    /** Encodes the timeline as H.264 and AAC into an MP4 and saves it; useSurface draws frames on the encoder's surface. */
    public final String exportVideo(boolean useSurface) throws Exception {
        prepareForExport(false);
        int w = exportWidth;
        int h = exportHeight;
        float cover = coverSelected ? 0.2f : 0.0f;
        int frames = Math.max(1, (int) Math.ceil((cover + totalDuration) * 30));
        audioData.clear();
        audioInfo.clear();
        videoFrames = 0;
        encodeAudio(cover, frames * 1470);
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) dir = getContext().getFilesDir();
        dir.mkdirs();
        File file = new File(dir, "Movora_" + System.currentTimeMillis() + ".mp4");
        MediaCodec encoder = MediaCodec.createEncoderByType("video/avc");
        Surface surface = null;
        boolean done = false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", w, h);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, useSurface ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, Math.round(strokeScale * 1000000));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (useSurface && (surface = encoder.createInputSurface()) == null) throw new IOException("No input surface");
            encoder.start();
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Bitmap bitmap = useSurface ? null : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            int[] argb = new int[useSurface ? 0 : w * h];
            byte[] yuv = new byte[argb.length * 3 / 2];
            for (int i = 0; i < frames; i++) {
                Canvas canvas = useSurface ? surface.lockHardwareCanvas() : new Canvas(bitmap);
                drawExportFrame(canvas, new RectF(0, 0, w, h), i / 30.0f - cover, i < cover * 30);
                if (useSurface) {
                    surface.unlockCanvasAndPost(canvas);
                } else {
                    bitmap.getPixels(argb, 0, w, 0, 0, w, h);
                    toYuv(argb, yuv, w, h);
                    int in = input(encoder, true);
                    encoder.getInputBuffer(in).put(yuv);
                    encoder.queueInputBuffer(in, 0, yuv.length, i * 1000000L / 30, 0);
                }
                drain(encoder, true, false);
                progress = 0.1f + 0.8f * i / frames;
                message = "Encoding video " + (i + 1) + "/" + frames;
                postInvalidate();
            }
            if (useSurface) encoder.signalEndOfInputStream();
            else encoder.queueInputBuffer(input(encoder, true), 0, 0, frames * 1000000L / 30, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(encoder, true, true);
            post(new EditorTask(this, 15));
            for (int i = 0; i < audioData.size(); i++) muxer.writeSampleData(audioTrack, ByteBuffer.wrap(audioData.get(i)), audioInfo.get(i));
            muxer.stop();
            done = true;
        } catch (RuntimeException e) {
            // A surface path this device can't run is retried with buffers by EditorTask 10.
            if (useSurface) throw new IOException(e);
            throw e;
        } finally {
            encoder.release();
            if (surface != null) surface.release();
            try {
                if (muxer != null) muxer.release();
            } catch (Exception ignored) {
            }
            muxer = null;
            for (Object source : exportSources.values()) {
                if (source instanceof MediaMetadataRetriever) ((MediaMetadataRetriever) source).release();
            }
            exportSources.clear();
            if (!done) file.delete();
        }
        progress = 0.95f;
        postInvalidate();
        return saveExport(file);
    }

    /** Mixes the clips' audio and the audio layers into n samples of 44100 Hz mono and encodes them as AAC into audioData. */
    private void encodeAudio(float cover, int n) throws Exception {
        post(new EditorTask(this, 13));
        ArrayList<Waveform> waves = new ArrayList<>();
        // Per wave: timeline start, length, source offset, loop (1), gain and speed.
        ArrayList<float[]> spans = new ArrayList<>();
        for (Clip clip : clips2) {
            MediaItem2 track = getTrack(clip.track);
            Waveform wave = track != null && track.c ? extractAudio(track, clip.start, clip.end - clip.start) : null;
            if (wave == null) continue;
            waves.add(wave);
            spans.add(new float[]{cover + clip.position, clip.length(), 0, 0, wave.gain * clip.volume * volume / 100, clip.speed});
        }
        for (AudioClip2 layer : audioClips) {
            Waveform wave = null;
            if (layer.fileBacked && layer.path != null) {
                MediaItem2 item = new MediaItem2();
                item.uri = Uri.parse(layer.path);
                wave = extractAudio(item, 0, Math.max(getSourceDuration(layer), layer.sourceOffset + layer.duration));
            } else if (!layer.fileBacked) {
                ensureAudioLoaded(layer);
                if (layer.samples != null) wave = new Waveform(layer.samples, layer.sampleRate, 1);
            }
            if (wave == null) continue;
            waves.add(wave);
            spans.add(new float[]{cover + layer.startTime, layer.duration, Math.max(0, layer.sourceOffset), layer.looping ? 1 : 0, wave.gain * layer.volume, 1});
        }
        post(new EditorTask(this, 14));
        progress = 0.05f;
        postInvalidate();
        short[] pcm = new short[n];
        for (int k = 0; k < waves.size(); k++) {
            Waveform wave = waves.get(k);
            float[] span = spans.get(k);
            float loop = span[3] > 0 ? wave.samples.length / (float) wave.sampleRate : 0;
            for (int i = Math.max(0, (int) (span[0] * 44100)); i < Math.min(n, (span[0] + span[1]) * 44100); i++) {
                float t = span[2] + (i / 44100.0f - span[0]) * span[5];
                if (loop > 0.05f) t %= loop;
                pcm[i] = (short) clamp(pcm[i] + wave.sampleAt(t) * span[4] * 32767, -32768, 32767);
            }
        }
        MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        try {
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            int pos = 0;
            for (boolean eos = false; !drain(codec, false, eos); ) {
                int in = input(codec, false);
                ByteBuffer buffer = codec.getInputBuffer(in);
                int count = Math.min(buffer.remaining() / 2, n - pos);
                buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, pos, count);
                eos = count == 0;
                codec.queueInputBuffer(in, 0, count * 2, pos * 1000000L / 44100, eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                pos += count;
            }
        } finally {
            codec.release();
        }
    }

    /** A free input buffer of codec, taking its output while none is free. */
    private int input(MediaCodec codec, boolean video) throws IOException {
        for (int tries = 0; tries < 300; tries++) {
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) return index;
            drain(codec, video, false);
        }
        throw new IOException("Encoder stalled");
    }

    /**
     * Takes the encoder's output: video goes to the muxer (started once its format is known), audio
     * is kept for it. With end, waits for the end of the stream; returns true there.
     */
    private boolean drain(MediaCodec codec, boolean video, boolean end) throws IOException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int tries = 0; ; ) {
            int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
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
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    if (video) {
                        // A canvas-drawn surface stamps frames with the clock: they are retimed at 30 fps.
                        info.presentationTimeUs = videoFrames++ * 1000000L / 30;
                        muxer.writeSampleData(videoTrack, data, info);
                    } else {
                        byte[] bytes = new byte[info.size];
                        data.position(info.offset);
                        data.get(bytes);
                        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
                        copy.set(0, info.size, info.presentationTimeUs, info.flags);
                        audioData.add(bytes);
                        audioInfo.add(copy);
                    }
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
            } else if (!end) {
                return false;
            } else if (++tries > 300) {
                throw new IOException("Encoder stalled");
            }
        }
    }

    /** The timeline at time t (or the cover) drawn into frame: the clip's picture fitted, then the items. */
    private void drawExportFrame(Canvas canvas, RectF frame, float t, boolean cover) {
        canvas.drawColor(Color.BLACK);
        boolean image = cover && coverIndex >= 0;
        float time = cover ? coverFrameTime : t;
        Clip clip = image ? null : findRangeAt(time);
        int index = image ? coverIndex : clip != null ? clip.track : -1;
        MediaItem2 track = getTrack(index);
        if (track == null) return;
        Object source = exportSources.get(index);
        if (source == null) {
            if (track.c) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                exportSources.put(index, retriever);
                retriever.setDataSource(getContext(), track.uri);
            } else {
                Bitmap bitmap = loadThumbnail(track.uri, false);
                exportSources.put(index, bitmap != null ? bitmap : track.bitmap);
            }
            source = exportSources.get(index);
        }
        Bitmap b = source instanceof Bitmap ? (Bitmap) source : source == null ? null
                : extractFrame((MediaMetadataRetriever) source, clip == null ? 0 : (long) (applyTransform(clip, time) * 1000000), (int) frame.width(), (int) frame.height());
        if (b != null) {
            float scale = Math.min(frame.width() / b.getWidth(), frame.height() / b.getHeight());
            float halfW = b.getWidth() * scale / 2;
            float halfH = b.getHeight() * scale / 2;
            canvas.drawBitmap(b, null, new RectF(frame.centerX() - halfW, frame.centerY() - halfH, frame.centerX() + halfW, frame.centerY() + halfH), exportPaint);
            if (b != source) b.recycle();
        }
        if (!image) drawItems(canvas, frame, time);
    }

    /** ARGB pixels to NV12 (COLOR_FormatYUV420SemiPlanar): the Y plane, then U and V interleaved per 2x2 block. */
    private static void toYuv(int[] argb, byte[] yuv, int w, int h) {
        for (int y = 0, i = 0; y < h; y++) {
            for (int x = 0; x < w; x++, i++) {
                int r = argb[i] >> 16 & 255;
                int g = argb[i] >> 8 & 255;
                int b = argb[i] & 255;
                yuv[i] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if (((x | y) & 1) == 0) {
                    int c = w * h + y / 2 * w + x;
                    yuv[c] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                    yuv[c + 1] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                }
            }
        }
    }

    /** Copies file into the Movies/Movora collection; where that fails, the file stays in the app's Movies folder. */
    private String saveExport(File file) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Movora");
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                FileUtils.copy(in, out);
            }
            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            file.delete();
            return "Saved to " + uri;
        } catch (Exception e) {
            try {
                if (uri != null) resolver.delete(uri, null, null);
            } catch (Exception ignored) {
            }
            return "Saved to " + file.getPath();
        }
    }

    /** The video/avc encoders' highest bitrate in Mbps (capped at 100), or 20 when none says. */
    public final float computeBitrateScale() {
        float max = 0;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            try {
                if (info.isEncoder()) max = Math.max(max, info.getCapabilitiesForType("video/avc").getVideoCapabilities().getBitrateRange().getUpper() / 1e6f);
            } catch (Exception ignored) {
            }
        }
        return max > 0 ? Math.min(max, 100) : 20;
    }

    /** Even, within 144..8192 (a custom size is then capped to 3840x2160 pixels). */
    public static int normalizeDimension(int value) {
        return Math.max(144, Math.min(8192, value)) & ~1;
    }

    /** Export sizes; the last entry is the custom resolution. */
    public final int[][] getSizePresets() {
        return new int[][]{{640, 360}, {854, 480}, {1280, 720}, {1920, 1080}, {0, 0}};
    }

    public final void showBitrateDialog() {
        EditText input = new EditText(activity);
        input.setHint("6 or 12,5 Mbps");
        new AlertDialog.Builder(activity).setTitle("Video bitrate (Mbps)").setMessage(String.format(Locale.US, "Now %.1f, device limit %.1f", strokeScale, computeBitrateScale()))
                .setView(input).setPositiveButton("OK", new EditorDialogListener(activity, input, 2)).setNegativeButton("Cancel", null).show();
    }

    public final void showSizeDialog() {
        int[][] presets = getSizePresets();
        String[] names = new String[presets.length];
        for (int i = 0; i < presets.length; i++) names[i] = i == presets.length - 1 ? "Custom" : presets[i][0] + "x" + presets[i][1];
        new AlertDialog.Builder(activity).setTitle("Export size").setItems(names, (dialog, which) -> {
            if (which < presets.length - 1) {
                sizeIndex = which;
                customResolution = false;
                showStatusMessage("Resolution " + names[which]);
                return;
            }
            EditText input = new EditText(activity);
            input.setHint("1920x1080");
            new AlertDialog.Builder(activity).setTitle("Custom resolution").setView(input)
                    .setPositiveButton("OK", new EditorDialogListener(activity, input, 3)).setNegativeButton("Cancel", null).show();
        }).show();
    }

    /** The export screen over everything: progress bar and step; when done, the result and "Tap to close". */
    public final void drawExportScreen(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(235, 12, 16, 22));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        float x = previewRect.left;
        float y = previewRect.centerY();
        drawText(canvas, exportRunning ? "Exporting video" : "Export finished", x, y - dpToPx(24), 16, Color.WHITE);
        paint.setColor(Color.rgb(40, 50, 60));
        canvas.drawRect(x, y, previewRect.right, y + dpToPx(10), paint);
        paint.setColor(Color.rgb(60, 170, 90));
        canvas.drawRect(x, y, x + previewRect.width() * clamp(progress, 0, 1), y + dpToPx(10), paint);
        drawText(canvas, exportRunning ? message + "  " + Math.round(progress * 100) + "%" : String.valueOf(audioPath), x, y + dpToPx(30), 12, Color.rgb(220, 228, 236));
        if (!exportRunning) drawText(canvas, "Tap to close", x, y + dpToPx(54), 12, Color.rgb(150, 200, 255));
    }

    // ---- animated sticker search (issue 9) ----

    public final void startGifSearch(String query) {
    }

    public static String toFileSlug(String text) {
        return text;
    }

    public final void addGifSticker(String path, GifMetadata gif) {
    }

    public final void drawStickerPanel(Canvas canvas) {
    }

    public final boolean stickerPanelTouch(MotionEvent event) {
        return false;
    }

    // ---- drawing and controls (issue 3) ----

    /** Places the preview, timeline, panel and control grid for the view's size. */
    public final void layoutAreas() {
        float w = getWidth();
        float h = getHeight();
        float pad = dpToPx(8);
        previewRect.set(pad, pad, w - pad, pad + Math.min((w - 2 * pad) * 9 / 16, h * 0.36f));
        timelineRect.set(pad, previewRect.bottom + dpToPx(6), w - pad, previewRect.bottom + dpToPx(90));
        int rows = (CONTROLS.length + 5) / 6;
        controlsRect.set(pad, h - pad - rows * dpToPx(38), w - pad, h - pad);
        panelRect.set(pad, timelineRect.bottom + dpToPx(26), w - pad, controlsRect.top - dpToPx(4));
    }

    public final RectF controlRect(int index) {
        float cell = controlsRect.width() / 6;
        float row = dpToPx(38);
        float left = controlsRect.left + (index % 6) * cell;
        float top = controlsRect.top + (index / 6) * row;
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
        float scale = Math.min(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        canvas.drawBitmap(bitmap, null, new RectF(rect.centerX() - w / 2, rect.centerY() - h / 2, rect.centerX() + w / 2, rect.centerY() + h / 2), paint);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        layoutAreas();
        paint.setStyle(Paint.Style.FILL);
        if (activeMode == 0) {
            drawText(canvas, "Movora video editor", previewRect.left, previewRect.top + dpToPx(24), 18, Color.WHITE);
            drawText(canvas, statusText, previewRect.left, previewRect.top + dpToPx(48), 12, Color.rgb(180, 200, 215));
            drawButton(canvas, controlRect(0), "Open", Color.rgb(30, 110, 200));
            drawButton(canvas, controlRect(15), "Projects", Color.rgb(60, 72, 88));
            return;
        }
        Clip clip = findRangeAt(playhead);
        MediaItem2 track = clip != null ? getTrack(clip.track) : null;
        boolean videoShowing = track != null && track.c && isPlaying && player2 != null;
        if (!videoShowing) {
            // A playing video shows through from the TextureView behind; anything else is drawn.
            paint.setColor(Color.BLACK);
            canvas.drawRect(previewRect, paint);
            Bitmap frame = track == null ? null : track.c ? frameAt(track, applyTransform(clip, playhead)) : track.bitmap;
            if (frame != null && !frame.isRecycled()) drawFitted(canvas, frame, previewRect);
        }
        drawItems(canvas, previewRect, activeMode == 14 ? alphaLevel3 : playhead);
        drawTimeline(canvas);
        drawText(canvas, statusText, timelineRect.left, timelineRect.bottom + dpToPx(16), 12, Color.rgb(230, 236, 240));
        if (isBusy) {
            // Project save progress: a bar with the step and its percent.
            paint.setColor(Color.rgb(40, 50, 60));
            canvas.drawRect(panelRect.left, panelRect.top, panelRect.right, panelRect.top + dpToPx(18), paint);
            paint.setColor(Color.rgb(60, 170, 90));
            canvas.drawRect(panelRect.left, panelRect.top, panelRect.left + panelRect.width() * clamp(saveProgress, 0, 1), panelRect.top + dpToPx(18), paint);
            drawText(canvas, saveMessage + " " + errorText2, panelRect.left + 4, panelRect.top + dpToPx(13), 11, Color.WHITE);
        }
        if (activeMode == 2 || activePanel == 2) {
            drawLibrary(canvas);
        } else if (activePanel == 4) {
            drawStickerPanel(canvas);
        } else if (activePanel != 0) {
            drawItemsPanel(canvas);
        }
        for (int i = 0; i < CONTROLS.length; i++) {
            String label = i == 4 && isPlaying ? "Pause" : i == 9 && isRecording ? "Stop" : CONTROLS[i];
            drawButton(canvas, controlRect(i), label, isRecording && i == 9 ? Color.rgb(190, 40, 40) : Color.rgb(44, 58, 74));
        }
        if (activeMode == 5) drawExportScreen(canvas);
    }

    public final void drawTimeline(Canvas canvas) {
        paint.setColor(Color.rgb(24, 30, 38));
        canvas.drawRect(timelineRect, paint);
        canvas.save();
        canvas.clipRect(timelineRect);
        float top = timelineRect.top + dpToPx(4);
        float clipBottom = top + dpToPx(46);
        for (int i = 0; i < clips2.size(); i++) {
            Clip clip = clips2.get(i);
            MediaItem2 track = getTrack(clip.track);
            RectF rect = new RectF(xOfTime(clip.position) + 1, top, xOfTime(clip.position + clip.length()) - 1, clipBottom);
            if (rect.right < timelineRect.left || rect.left > timelineRect.right || track == null) continue;
            paint.setColor(track.c ? Color.rgb(40, 80, 140) : Color.rgb(50, 120, 80));
            canvas.drawRect(rect, paint);
            // Thumbnails: a photo's bitmap, or a video frame every clip height.
            float step = rect.height();
            for (float x = rect.left; x < rect.right; x += step) {
                Bitmap thumb = track.c ? frameAt(track, applyTransform(clip, timeAtX(x))) : track.bitmap;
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
        for (AudioClip2 audio : audioClips) {
            canvas.drawRect(xOfTime(audio.startTime), audioTop, xOfTime(audio.startTime + audio.duration), audioTop + dpToPx(14), paint);
        }
        float itemsTop = audioTop + dpToPx(18);
        paint.setColor(Color.rgb(140, 70, 160));
        for (TextItem text : audioTracks) canvas.drawRect(xOfTime(text.start), itemsTop, xOfTime(text.end), itemsTop + dpToPx(5), paint);
        for (GifItem sticker : stickers) canvas.drawRect(xOfTime(sticker.start), itemsTop + dpToPx(6), xOfTime(sticker.end), itemsTop + dpToPx(11), paint);
        paint.setColor(Color.rgb(240, 60, 60));
        float x = xOfTime(activeMode == 14 ? alphaLevel3 : playhead);
        canvas.drawRect(x - 1, timelineRect.top, x + 1, timelineRect.bottom, paint);
        canvas.restore();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        layoutAreas();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastScrollX = x;
                dragOffset2 = y;
                movedSinceDown = false;
                mode2 = 0;
                selectedIndex3++;
                if (activeMode == 0 || activeMode == 5) return true;
                if (timelineRect.contains(x, y)) {
                    mode2 = 1;
                    timelineActive = true;
                } else if (panelRect.contains(x, y) && (activePanel != 0 || activeMode == 2)) {
                    mode2 = 3;
                    panelTouch(event);
                } else if (previewRect.contains(x, y)) {
                    mode2 = 2;
                    itemsTouch(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - downX) + Math.abs(y - downY) > dpToPx(8)) movedSinceDown = true;
                if (!movedSinceDown) return true;
                if (mode2 == 1) {
                    timelineDrag = true;
                    handleDrag(x, y);
                } else if (mode2 == 2) {
                    itemsTouch(event);
                } else if (mode2 == 3) {
                    panelTouch(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mode2 == 1) {
                    handleDrag(x, y);
                } else if (mode2 == 2) {
                    itemsTouch(event);
                } else if (mode2 == 3) {
                    panelTouch(event);
                } else if (!movedSinceDown) {
                    tapAt(x, y);
                }
                // Falls through: the gesture is over.
            default:
                selectedIndex3++;
                isAnimating = false;
                timelineActive = false;
                timelineDrag = false;
                mode2 = 0;
                invalidate();
                return true;
        }
    }

    public final boolean panelTouch(MotionEvent event) {
        if (activeMode == 2 || activePanel == 2) return libraryTouch(event);
        if (activePanel == 4) return stickerPanelTouch(event);
        return itemsPanelTouch(event);
    }

    public final void tapAt(float x, float y) {
        if (activeMode == 5) {
            if (!exportRunning) activeMode = 1;
            return;
        }
        for (int i = 0; i < CONTROLS.length; i++) {
            if ((activeMode != 0 || i == 0 || i == 15) && controlRect(i).contains(x, y)) {
                runControl(CONTROLS[i]);
                return;
            }
        }
    }

    /** Runs the action of a labelled control. */
    public final void runControl(String control) {
        boolean empty = clips2.isEmpty();
        switch (control) {
            case "Open":
                addingMedia = false;
                openPicker();
                return;
            case "Add":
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
                requestExport();
        }
        invalidate();
    }

    /** The system picker (request 120), with multiple selection, for what the current pick needs. */
    public final void openPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] types = activeMode == 4 ? new String[]{"audio/*", "video/*"}
                : choosingCover && fitMode == 1 ? new String[]{"image/*"} : new String[]{"image/*", "video/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, 120);
        } catch (Exception e) {
            showStatusMessage("No file picker available");
        }
    }

    /** Shows a loaded interstitial first and exports once it is dismissed; else exports at once. */
    public final void requestExport() {
        if (exportRunning) return;
        oq ad = activity.interstitialAd;
        if (ad == null) {
            new EditorTask(this, 1).run();
            return;
        }
        activity.interstitialAd = null;
        ad.setFullScreenContentCallback(new InterstitialShowCallback(activity, new l_2(1, this, null, null)));
        ad.show(activity);
        activity.loadInterstitialAd();
    }
}
