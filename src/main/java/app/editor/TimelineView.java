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
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.ViewGroup;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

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
    public volatile boolean isPlaying;
    // Each start of the audio workers takes a new renderState; a worker whose number is past stops.
    public volatile int renderState;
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
    // The clip index the main player was last put on, the clock's last tick and whether the mix carries the clips' sound.
    public int playerSlot = -1;
    public long lastTickMs;
    public boolean mainMixed;
    public final Runnable playbackTick = this::advancePlayhead;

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
    public int sizeIndex;
    public int customWidth;
    public int customHeight;
    public boolean customResolution;
    public float strokeScale;
    public int bitrateIndex;
    public boolean bitrateLimitApplies;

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
        boolean withAudio = audioAsset != null && !audioAsset.trim().isEmpty();
        if (withAudio) addAutoAudioAsset(audioAsset.trim());
        // EditorTask 8 also logs the audio layers that the launch added.
        if (autoPlay) postDelayed(new EditorTask(this, withAudio ? 8 : 0), 600);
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
            seekToPlayhead(false);
        }
        if (!autoScrolling && !isAnimating && Math.abs(computeEdgeScrollSpeed(x)) > 0.0001f) {
            isAnimating = true;
            postDelayed(new EditorWorker(selectedIndex3, 0, this), 16L);
        }
        invalidate();
    }

    // ---- playback (issue 4) ----

    public final void releasePreviewSurface() {
        if (previewSurface != null) previewSurface.release();
        previewSurface = null;
    }

    public final void releaseSecondarySurface() {
        if (secondarySurface != null) secondarySurface.release();
        secondarySurface = null;
    }

    /**
     * Plays or stops the timeline from the playhead: the main player (player2, one MediaItem per clip
     * of clips2, in order), the picture-in-picture player, the audio workers and the playhead's clock.
     */
    public final void setPlaybackActive(boolean active) {
        isEnded = false;
        removeCallbacks(playbackTick);
        if (!active || clips2.isEmpty()) {
            isPlaying = false;
            if (player2 != null) player2.pause();
            if (player != null) player.pause();
            updateTransform();
            invalidate();
            return;
        }
        if (player2 == null) {
            ExoPlayer main = player2 = new ExoPlayer.Builder(getContext()).build();
            ArrayList<MediaItem> items = new ArrayList<>();
            for (Clip clip : clips2) {
                MediaItem2 track = getTrack(clip.track);
                // A photo or GIF clip is an image item, shown for its span.
                items.add(track.c ? MediaItem.fromUri(track.uri) : new MediaItem.Builder().setUri(track.uri).setImageDurationMs(Math.max(1, (long) (clip.length() * 1000))).build());
            }
            main.addListener(new EditorPlayerListener(this, main, getCurrentItem()));
            main.setVideoSurface(previewSurface);
            main.setMediaItems(items);
            canSeek = false;
        }
        isPlaying = true;
        if (playhead >= totalDuration - 0.05f) playhead = 0.0f;
        playerSlot = -1;
        lastTickMs = SystemClock.uptimeMillis();
        startTimelineAudioPreview();
        // The first tick puts the main player on the clip under the playhead before it prepares.
        advancePlayhead();
        player2.prepare();
        player2.play();
        if (player != null) player.play();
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
        releasePlayer();
    }

    /** Hides both players' TextureViews (the activity is leaving), or shows them as playback has them. */
    public final void alphaLevel(boolean hide) {
        if (!hide) {
            updateTransform();
            return;
        }
        if (previewTextureView != null) previewTextureView.setVisibility(INVISIBLE);
        if (secondaryTextureView != null) secondaryTextureView.setVisibility(INVISIBLE);
    }

    /** Stops the picture-in-picture preview; all also frees both players. */
    public final void stopPreview(boolean all) {
        if (player != null) player.pause();
        if (all) {
            releasePlayer();
            releasePlayer2();
            activeIndex2 = -1;
        }
        updateTransform();
    }

    public final void stopAllPreview() {
        stopPreview(true);
    }

    /** While playing, each frame: the playhead follows the main player, or the clock while that is elsewhere. */
    private void advancePlayhead() {
        if (!isPlaying) return;
        long now = SystemClock.uptimeMillis();
        float next = playhead + (now - lastTickMs) / 1000.0f;
        lastTickMs = now;
        Clip clip = findRangeAt(playhead);
        ExoPlayer main = player2;
        boolean onClip = clip != null && main != null && main.isPlaying() && main.getCurrentMediaItemIndex() == playerSlot && playerSlot == clips2.indexOf(clip);
        if (onClip) {
            float at = clip.position + (main.getCurrentPosition() / 1000.0f - clip.start) / clip.speed;
            if (Math.abs(at - playhead) < 0.5f) next = at;
        }
        playhead = next;
        if (playhead >= getZoomLimit()) {
            playhead = totalDuration;
            pause();
            return;
        }
        clip = findRangeAt(playhead);
        MediaItem2 track = getTrack(clip.track);
        if (hasSlotChanged(track, clip)) {
            seekToPlayhead(true);
            applyVolume(track, clip);
        } else if (onClip) {
            // A playing main player that drifted away is put back.
            seekToPlayhead(false);
        }
        // The picture-in-picture layer under the playhead plays its video through player.
        int pip = -1;
        for (int i = 0; i < pipItems.size() && pip < 0; i++) {
            PipClip item = pipItems.get(i);
            MediaItem2 source = getTrack(item.track);
            if (source != null && source.c && playhead >= item.start && playhead < item.end) pip = i;
        }
        if (pip != activeIndex2) {
            releasePlayer2();
            activeIndex2 = pip;
            if (pip >= 0) {
                frameCounter = pipItems.get(pip).track;
                ExoPlayer layer = player = new ExoPlayer.Builder(getContext()).build();
                layer.addListener(new ExoPlayerStateListener(this, layer));
                layer.setVideoSurface(secondarySurface);
                layer.setMediaItem(MediaItem.fromUri(getTrack(frameCounter).uri));
                layer.setRepeatMode(Player.REPEAT_MODE_ONE);
                layer.prepare();
            }
        } else if (pip >= 0) {
            syncPlayerPosition(getTrack(frameCounter), pipItems.get(pip), false);
        }
        updateTransform();
        invalidate();
        postDelayed(playbackTick, 16);
    }

    private void seekToPlayhead(boolean exact) {
        Clip clip = findRangeAt(playhead);
        if (clip != null) seekPlayer(applyTransform(clip, playhead), exact);
    }

    /** Puts the main player at time (s) of the source of the clip under the playhead; a loose seek lets small drift be. */
    public final void seekPlayer(float time, boolean exact) {
        Clip clip = findRangeAt(playhead);
        if (player2 == null || clip == null) return;
        int index = clips2.indexOf(clip);
        long ms = (long) (time * 1000);
        // On another item the player seeks again once READY (EditorPlayerListener).
        if (index != player2.getCurrentMediaItemIndex()) canSeek = false;
        else if (!exact && Math.abs(player2.getCurrentPosition() - ms) < 250) return;
        player2.seekTo(index, ms);
    }

    /** The main player's volume for the clip: silent where this play's mix carries the clips' sound or a layer plays solo. */
    public final void applyVolume(MediaItem2 track, Clip clip) {
        float level = clamp(volume / 100.0f * (clip != null ? clip.volume : 1.0f), 0.0f, 1.0f);
        if (player2 != null) player2.setVolume(mainMixed || isStickerVisible() || track == null || !track.c ? 0.0f : level);
    }

    /** Records the clip the main player is put on (and a video's aspect); true when it is another one. */
    public final boolean hasSlotChanged(MediaItem2 track, Clip clip) {
        int slot = clips2.indexOf(clip);
        if (slot == playerSlot) return false;
        playerSlot = slot;
        if (track != null && track.c && track.width > 0 && track.height > 0) {
            videoWidth = track.width;
            videoHeight = track.height;
        }
        return true;
    }

    /** Keeps the picture-in-picture player at the layer's time under the playhead, looping over its source. */
    public final void syncPlayerPosition(MediaItem2 track, PipClip pipClip, boolean force) {
        if (player == null || track == null) return;
        long ms = (long) ((playhead - pipClip.start) * 1000);
        if (track.durationMs > 0) ms %= track.durationMs;
        if (force || Math.abs(player.getCurrentPosition() - ms) > 300) player.seekTo(Math.max(0, ms));
    }

    /** Frees the main player (player2). */
    public final void releasePlayer() {
        if (player2 != null) player2.release();
        player2 = null;
        playerSlot = -1;
        canSeek = false;
    }

    /** Frees the picture-in-picture player (player). */
    public final void releasePlayer2() {
        if (player != null) player.release();
        player = null;
        hasAudio2 = false;
    }

    /** The timeline changed: playback stops and both players are made anew on the next play. */
    public final void releaseAllPlayers() {
        pause();
        releasePlayer();
        releasePlayer2();
        activeIndex2 = -1;
    }

    /** The main player reached its end: on to the next clip, or stop at the end of the timeline. */
    public final void onMainPlayerEnded(ExoPlayer ended) {
        int next = ended.getCurrentMediaItemIndex() + 1;
        if (!isPlaying) return;
        if (next >= clips2.size()) {
            playhead = totalDuration;
            pause();
            return;
        }
        // The source ran out before its clip did; the transition to the next item takes its slot.
        isEnded = true;
        playhead = clips2.get(next).position;
        seekPlayer(clips2.get(next).start, true);
    }

    /** Places the TextureViews: the main one over the preview with the video's aspect, the pip's over its layer. */
    public final void updateTransform() {
        layoutAreas();
        MediaItem2 track = getCurrentItem();
        float scale = Math.min(previewRect.width() / videoWidth, previewRect.height() / videoHeight);
        place(previewTextureView, previewRect.centerX(), previewRect.centerY(), videoWidth * scale, videoHeight * scale, 0, isPlaying && player2 != null && track != null && track.c);
        // A pip is centred at (x, y) of the preview, scale of its width wide, turned by rotation.
        PipClip pip = activeIndex2 >= 0 && activeIndex2 < pipItems.size() ? pipItems.get(activeIndex2) : null;
        MediaItem2 source = pip != null ? getTrack(pip.track) : null;
        if (source == null || !isPlaying || player == null || !hasAudio2) {
            place(secondaryTextureView, 0, 0, 1, 1, 0, false);
            return;
        }
        float width = previewRect.width() * pip.scale;
        place(secondaryTextureView, previewRect.left + pip.x * previewRect.width(), previewRect.top + pip.y * previewRect.height(), width, width * source.height / Math.max(1, source.width), pip.rotation, true);
    }

    private static void place(TextureView view, float centerX, float centerY, float width, float height, float rotation, boolean show) {
        if (view == null) return;
        view.setVisibility(show ? VISIBLE : INVISIBLE);
        view.setRotation(rotation);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!show || params == null) return;
        if (params.width != Math.round(width) || params.height != Math.round(height)) {
            params.width = Math.max(1, Math.round(width));
            params.height = Math.max(1, Math.round(height));
            view.setLayoutParams(params);
        }
        view.setTranslationX(centerX - width / 2);
        view.setTranslationY(centerY - height / 2);
    }

    /** Plays from previewTime. */
    public final void beginPlaybackTransition2() {
        applyTimelineGap();
        setPlaybackActive(true);
    }

    /** Puts the playhead at previewTime. */
    public final void applyTimelineGap() {
        playhead = clamp(previewTime, 0.0f, totalDuration);
        seekToPlayhead(true);
        invalidate();
    }

    /** The clips' own sound on the timeline (44.1 kHz mono), up to maxSeconds; clips without sound stay silent. */
    public final Waveform buildWaveform(float maxSeconds) {
        short[] mix = new short[(int) (Math.min(totalDuration, maxSeconds) * 44100)];
        for (Clip clip : clips2.toArray(new Clip[0])) {
            MediaItem2 track = getTrack(clip.track);
            Waveform source = track != null && track.c ? extractAudio(track, clip.start, clip.end - clip.start) : null;
            if (source == null) continue;
            int from = (int) (clip.position * 44100);
            int to = Math.min(mix.length, (int) ((clip.position + clip.length()) * 44100));
            for (int i = Math.max(0, from); i < to; i++) mix[i] = (short) clamp(source.sampleAt((i - from) / 44100.0f * clip.speed) * clip.volume * 32767, -32768, 32767);
        }
        return new Waveform(mix, 44100, 1.0f);
    }

    /** seconds of the track's sound from source time from, with time 0 at from; null when it has none. */
    public final Waveform extractAudio(MediaItem2 track, float from, float seconds) {
        short[] samples = track != null ? decodeAudio(track.uri, from, seconds) : null;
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
            if (format.containsKey(MediaFormat.KEY_DURATION)) seconds = Math.min(seconds, format.getLong(MediaFormat.KEY_DURATION) / 1e6f - from);
            if (seconds <= 0) return null;
            extractor.selectTrack(index);
            extractor.seekTo((long) (from * 1e6), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            short[] out = new short[(int) (seconds * 44100)];
            int length = 0;
            boolean inputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Where the next output starts (s after from): the first one's time, then counted on.
            double at = Double.NaN;
            // Gives up after a second with no output.
            for (int idle = 0; idle < 100 && length < out.length; ) {
                int in = inputDone ? -1 : codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                    long time = extractor.getSampleTime();
                    inputDone = size < 0 || time > (from + seconds) * 1e6;
                    codec.queueInputBuffer(in, 0, inputDone ? 0 : size, inputDone ? 0 : time, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
                int done = codec.dequeueOutputBuffer(info, 10000);
                if (done == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
                if (done < 0) {
                    idle++;
                    continue;
                }
                idle = 0;
                ShortBuffer pcm = codec.getOutputBuffer(done).order(ByteOrder.nativeOrder()).asShortBuffer();
                int frames = pcm.remaining() / channels;
                if (Double.isNaN(at)) at = info.presentationTimeUs / 1e6 - from;
                for (int i = (int) Math.max(0, Math.ceil(at * 44100)); i < out.length; i++) {
                    int frame = (int) ((i / 44100.0 - at) * rate);
                    if (frame >= frames) break;
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += pcm.get(frame * channels + c);
                    out[i] = (short) (sum / channels);
                    length = i + 1;
                }
                at += frames / (double) rate;
                codec.releaseOutputBuffer(done, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
            return length > 0 ? Arrays.copyOf(out, length) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (codec != null) codec.release();
            extractor.release();
        }
    }

    private static int audioTrackIndex(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) return i;
        }
        return -1;
    }

    /** The track of the clip under the playhead. */
    public final MediaItem2 getCurrentItem() {
        Clip clip = findRangeAt(playhead);
        return clip != null ? getTrack(clip.track) : null;
    }

    /** Whether this play's mix (EditorWorker kind 2) carries the clips' own sound, decided as the audio workers start. */
    public final boolean anyClipMatches() {
        return mainMixed;
    }

    /** While the music library is open with a layer selected, playing hears that layer alone. */
    public final boolean isStickerVisible() {
        return activeMode == 2 && getSelectedTrack() != null;
    }

    /** The layers to play: the selected one alone (solo), or every audible one whose sound did not fail to load. */
    public final AudioClip2[] getActiveLayers(boolean solo) {
        AudioClip2 selected = solo ? getSelectedTrack() : null;
        if (selected != null) return new AudioClip2[]{selected};
        ArrayList<AudioClip2> layers = new ArrayList<>();
        synchronized (audioClips) {
            for (AudioClip2 clip : audioClips) if (clip.volume > 0 && !(clip.loaded && clip.samples == null && !clip.fileBacked)) layers.add(clip);
        }
        return layers.toArray(new AudioClip2[0]);
    }

    /**
     * A mixed layer without samples loads them once from its path: a 16-bit WAV asset ("asset:..."),
     * or a recording's raw 16-bit little-endian mono .pcm file at the layer's sampleRate.
     */
    public final void ensureAudioLoaded(AudioClip2 clip) {
        if (clip == null || clip.loaded || clip.fileBacked || clip.samples != null || clip.path == null) return;
        try (InputStream in = clip.path.startsWith("asset:") ? getContext().getAssets().open(clip.path.substring(6)) : new FileInputStream(clip.path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            ByteBuffer bytes = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            int channels = 1;
            int start = 0;
            int end = bytes.limit();
            // A WAV's RIFF chunks from byte 12: "fmt " gives channels and rate, "data" the samples.
            for (int at = 12; clip.path.endsWith(".wav") && at + 8 <= end; ) {
                int size = bytes.getInt(at + 4);
                if (bytes.getInt(at) == 0x20746d66) {
                    channels = Math.max(1, bytes.getShort(at + 10));
                    clip.sampleRate = bytes.getInt(at + 12);
                } else if (bytes.getInt(at) == 0x61746164) {
                    start = at + 8;
                    end = Math.min(end, start + size);
                    break;
                }
                at += 8 + size + (size & 1);
            }
            short[] samples = new short[(end - start) / 2 / channels];
            for (int i = 0; i < samples.length; i++) {
                int sum = 0;
                for (int c = 0; c < channels; c++) sum += bytes.getShort(start + (i * channels + c) * 2);
                samples[i] = (short) (sum / channels);
            }
            if (clip.sourceDuration <= 0) clip.sourceDuration = samples.length / (float) clip.sampleRate;
            clip.samples = samples;
        } catch (Exception ignored) {
        }
        clip.loaded = true;
    }

    /** A mixed layer's sample at timeline time, 0 outside its span; a looping layer wraps over its source. */
    public final float getClipAmplitude(AudioClip2 clip, float time) {
        short[] samples = clip.samples;
        float elapsed = time - clip.startTime;
        if (clip.fileBacked || samples == null || samples.length == 0 || elapsed < 0 || elapsed > clip.duration) return 0.0f;
        float source = Math.max(0.0f, clip.sourceOffset) + elapsed;
        float length = samples.length / (float) clip.sampleRate;
        if (clip.looping && length > 0.05f) source %= length;
        int index = (int) (source * clip.sampleRate);
        return index < samples.length ? samples[index] / 32768.0f * clip.volume : 0.0f;
    }

    /** Unity up to 0.8, then a smooth knee towards 1, so summed layers never wrap around. */
    public static float softClipUnit(float value) {
        float size = Math.abs(value);
        return size <= 0.8f ? value : Math.copySign(0.8f + 0.2f * (float) Math.tanh((size - 0.8f) / 0.2f), value);
    }

    public static AudioClip2[] clipsInRange(AudioClip2[] clips, float from, float to) {
        ArrayList<AudioClip2> found = new ArrayList<>();
        for (AudioClip2 clip : clips) if (clip.startTime < to && clip.startTime + clip.duration > from) found.add(clip);
        return found.toArray(new AudioClip2[0]);
    }

    public final float getZoomLimit() {
        return totalDuration;
    }

    /** A prepared player for a file-backed layer at at (s) of its source, started once the playhead is in the layer; null otherwise. */
    public final MediaPlayer createAudioPlayer(AudioClip2 clip, float at) {
        if (!clip.fileBacked) return null;
        MediaPlayer layer = new MediaPlayer();
        try {
            layer.setDataSource(getContext(), clip.path.startsWith("/") ? Uri.fromFile(new File(clip.path)) : Uri.parse(clip.path));
            layer.setLooping(clip.looping);
            layer.prepare();
            if (clip.sourceDuration <= 0) clip.sourceDuration = layer.getDuration() / 1000.0f;
            float level = clamp(clip.volume, 0.0f, 1.0f);
            layer.setVolume(level, level);
            layer.seekTo((int) (at * 1000));
            if (playhead >= clip.startTime) layer.start();
            return layer;
        } catch (Exception e) {
            layer.release();
            return null;
        }
    }

    /** Keeps a layer's player within 0.25 s of sourceTime, playing only inside the layer and its source. */
    public static void syncAudioPlayer(MediaPlayer player, AudioClip2 clip, float playhead, float sourceTime) {
        try {
            int ms = (int) (sourceTime * 1000);
            if (playhead < clip.startTime || playhead > clip.startTime + clip.duration || !clip.looping && ms >= player.getDuration()) {
                if (player.isPlaying()) player.pause();
                return;
            }
            if (Math.abs(player.getCurrentPosition() - ms) > 250) player.seekTo(ms);
            if (!player.isPlaying()) player.start();
        } catch (IllegalStateException ignored) {
        }
    }

    public final void releaseUnusedPlayers(HashMap<AudioClip2, MediaPlayer> players, HashSet<AudioClip2> seen) {
        players.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) return false;
            synchronized (activePlayers) {
                activePlayers.remove(entry.getKey());
            }
            entry.getValue().release();
            return true;
        });
    }

    public static void releaseAllPlayers(HashMap<AudioClip2, MediaPlayer> players) {
        for (MediaPlayer layer : players.values()) layer.release();
        players.clear();
    }

    public static float getSourceDuration(AudioClip2 clip) {
        return clip.sourceDuration;
    }

    /** True when the track's file has a sound track; LoadAndCacheTask keeps the answer in flagCache. */
    public final boolean hasAudioTrack(MediaItem2 track) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(getContext(), track.uri, null);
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
        if (!isPlaying) return;
        int state = ++renderState;
        mainMixed = false;
        for (Clip clip : clips2) {
            MediaItem2 track = getTrack(clip.track);
            String key = String.valueOf(track.uri);
            Boolean known;
            synchronized (flagCache) {
                known = flagCache.get(key);
            }
            synchronized (pendingKeys2) {
                if (known == null && track.c && pendingKeys2.add(key)) new Thread(new LoadAndCacheTask(this, track, key, false), "audio-probe").start();
            }
            mainMixed |= Boolean.TRUE.equals(known);
        }
        applyVolume(getCurrentItem(), findRangeAt(playhead));
        new Thread(new EditorWorker(state, 2, this), "audio-mix").start();
        new Thread(new EditorWorker(state, 3, this), "audio-layers").start();
    }

    public final void removeAllAudioClips() {
        synchronized (audioClips) {
            audioClips.clear();
        }
        startTimelineAudioPreview();
    }

    /** The picture-in-picture layer's sound stops; a player is made anew for the layer under the playhead. */
    public final void removeOverlayAudioClips() {
        releasePlayer2();
        activeIndex2 = -1;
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

    public final void prepareForExport(boolean apply) {
    }

    public final String exportVideo(boolean surface) throws Exception {
        throw new java.io.IOException("not ready");
    }

    public final float computeBitrateScale() {
        return 20.0f;
    }

    public static int normalizeDimension(int value) {
        return value;
    }

    public final int[][] getSizePresets() {
        return new int[][]{{1280, 720}, {0, 0}};
    }

    public final void showBitrateDialog() {
    }

    public final void showSizeDialog() {
    }

    public final void drawExportScreen(Canvas canvas) {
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
