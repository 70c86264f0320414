/*
 * Hosts the video editor screen: it builds a full-screen layout around a TimelineView, with two
 * invisible 1×1 TextureViews that supply preview surfaces and a privacy-choices button on top.
 * Launch intents, picker results, back keys and lifecycle events are all routed into that view.
 * Media arrive either from the launch intent in onCreate or from the picker result with request
 * code 120. Both paths end in addMediaItem or addMediaFiles, and the launch path may also schedule
 * a delayed auto-play. Google Mobile Ads initialization and interstitial loading are gated on
 * consentInfo, and adInitInProgress, adsInitialized and adRequestPending keep the work from
 * repeating. mainHandler carries the ad timeout task, which is cancelled before each load and on
 * reset.
 */
package com.brirorio.movora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.d;

import c1.f1_2;
import c1.g2_2;
import c1.h2_2;
import c1.i2_2;
import c1.j2_2;
import c1.r_2;

import com.google.android.gms.internal.ads.fn0;
import com.google.android.gms.internal.ads.oq;
import com.google.android.gms.internal.ads.sl;
import com.google.android.gms.internal.ads.tr;
import com.google.android.gms.internal.ads.um;
import com.google.android.gms.internal.consent_sdk.b3_2;

import h1.b_2;
import h1.i_2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.editor.ClipItem;
import app.editor.ConsentRetryListener;
import app.editor.EditorDialogListener;
import app.editor.EditorTask;
import app.editor.TimelineView;
import app.editor.InitListenerStub;
import app.editor.InterstitialLoadCallback;
import app.editor.MainActivityTask;
import app.editor.MainBackCallback;
import app.editor.SurfaceTextureHandler;

import v0.a_2;
import v0.e_2;
import v0.f_2;

public class MainActivity extends Activity {
    public static final int NONE = -1;
    /**
     * The editor view that receives all imports, key handling and lifecycle calls; it is created
     * in onCreate, so every use before that is guarded by a null check.
     */
    public TimelineView editorView;
    /**
     * Kept at Z 0 below the editor and sized 1×1, so it only serves as a surface source for
     * editorView.previewTextureView.
     */
    public TextureView previewTexture;
    /**
     * Kept at Z 2 above the editor; also 1×1 and starts invisible, and it backs
     * editorView.secondaryTextureView.
     */
    public TextureView secondaryTexture;

    /**
     * Shown or hidden only by updatePrivacyButton; a click goes to ConsentRetryListener.
     */
    public TextView privacyButton;
    public b3_2 consentInfo;

    /**
     * Holds at most one loaded interstitial; a non-null value blocks new load requests, and reset
     * and onDestroy set it back to null.
     */
    public oq interstitialAd;
    /**
     * Set true just before a load request is sent, so a second call to loadInterstitialAd cannot
     * start a parallel request while one is in flight.
     */
    public boolean adRequestPending = false;
    /**
     * Set as soon as initializeAds starts; together with adsInitialized it keeps the SDK setup
     * from being entered twice.
     */
    public boolean adInitInProgress = false;
    public boolean adsInitialized = false;
    /**
     * 30 000 ms, that is 30 seconds.
     */
    public long interstitialIntervalMs = 30_000L;
    /**
     * Cleared to 0 by resetAdState when consent does not allow ads.
     */
    public long adStartedAt = 0L;
    /**
     * Loaded in onCreate from the movora_ads preferences; it defaults to 0 when nothing has been
     * stored.
     */
    public long lastInterstitialShownAt = 0L;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread; onDestroy clears
     * its whole queue.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Cancelled at the start of every loadInterstitialAd call and whenever consent does not allow
     * ads.
     */
    public final MainActivityTask adTimeoutTask = new MainActivityTask(this, 0);

    /**
     * Decodes the stream with android.graphics.Movie and returns its duration in milliseconds. A
     * null uri, an exception while opening or decoding, a null Movie or a duration of 0 all yield
     * 1200. The try-with-resources block closes the stream on every path.
     */
    public static long getMovieDurationMs(MainActivity activity, Uri uri) {
        if (uri != null) {
            try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                Movie movie = Movie.decodeStream(stream);
                if (movie != null && movie.duration() > 0) return movie.duration();
            } catch (Exception ignored) {}
        }
        // Fallback when the animation duration can't be read
        return 1200L;
    }

    /**
     * A null mime type or path counts as an empty string, and the checks use Locale.US so case
     * folding does not depend on the device language. For example, "image/GIF" matches through the
     * mime type and "/x/clip.Gif" through the extension, but "gif_clip.mp4" with no mime type does
     * not.
     */
    public static boolean isGifMedia(String path, String mimeType) {
        String type = mimeType != null ? mimeType.toLowerCase(Locale.US) : "";
        String name = path != null ? path.toLowerCase(Locale.US) : "";
        return type.contains("gif") || name.endsWith(".gif");
    }

    /**
     * The privacy button is refreshed first. When consent allows ads, initializeAds is called,
     * which returns at once if setup already ran or is running. Otherwise all pending and cached
     * ad state is dropped, but lastInterstitialShownAt is kept.
     */
    public final void resetAdState() {
        updatePrivacyButton();
        if (consentInfo != null && consentInfo.a()) {
            initializeAds();
        } else {
            mainHandler.removeCallbacks(adTimeoutTask);
            interstitialAd = null;
            adRequestPending = false;
            adStartedAt = 0;
        }
    }

    /**
     * Does nothing unless the import succeeded and showcase play was requested. The EditorTask is
     * posted on the view itself with a 900 ms delay, so it runs on the UI thread after the project
     * has been loaded.
     */
    public final void scheduleAutoPlay(boolean ok, boolean play) {
        if (ok && play && editorView != null) {
            editorView.postDelayed(new EditorTask(editorView, 3), 900);
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && editorView != null) {
            // In the condition below, && binds tighter than ||, so mode 1 only blocks the key when
            // promptMode is non-zero or one of the track flags is set. Modes 2 to 5, cover
            // choosing and a running export block it in any mode.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Swallow back presses while an editor mode or overlay is open
                if (editorView.activeMode == 5
                        || editorView.activeMode == 2
                        || editorView.choosingCover
                        || editorView.activeMode == 3
                        || editorView.activeMode == 4
                        || editorView.exportRunning
                        || editorView.activeMode == 1
                        && editorView.promptMode != 0
                        || editorView.activeMode == 1
                        && (editorView.timelineActive || editorView.timelineDrag
                        || editorView.trackTouch || editorView.trackActive
                        || editorView.trackFocus || editorView.trackTimeline
                        || editorView.trackAnimating || editorView.trackTrack
                        || editorView.trackPulse)) {
                    return true;
                }
            }
            // The release event gives the editor its own back handling, and it does so even when
            // the press event was swallowed above. Only when handleBackPress returns false does
            // the key reach the default Activity handling.
            if (event.getAction() == KeyEvent.ACTION_UP && editorView.handleBackPress()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Both bars are made transparent first. On API 30 and above the insets controller hides them
     * and the method returns, so the legacy flags are only set on older versions. There,
     * IMMERSIVE_STICKY lets a swipe show the bars temporarily without clearing the flags. The
     * method is called again whenever the window regains focus.
     */
    public final void hideSystemBars() {
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = decor.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                fn0.l(controller);
            }
            return;
        }
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor.setSystemUiVisibility(flags);
    }

    public final void initializeAds() {
        // No work happens without consent, or when setup has finished or is already under way.
        // adInitInProgress is set before the SDK is touched, so a re-entrant call returns here.
        if (consentInfo == null || !consentInfo.a() || adsInitialized || adInitInProgress)
            return;
        adInitInProgress = true;
        InitListenerStub listener = new InitListenerStub(this);
        // Mobile Ads SDK initialization
        j2_2 manager = j2_2.d();
        // When manager.f is already set, this listener is only queued and the method returns. When
        // manager.g is set, setup is treated as done right away and the interstitial is requested.
        // Otherwise manager.f is set and the listener queued before the setup below runs. On the
        // first and last paths this method does not set adsInitialized.
        synchronized (manager.d) {
            if (manager.f) {
                manager.e.add(listener);
                return;
            }
            if (manager.g) {
                manager.e();
                adsInitialized = true;
                Log.i("MovoraAds", "Google Mobile Ads initialized");
                loadInterstitialAd();
                return;
            }
            manager.f = true;
            manager.e.add(listener);
        }
        // RemoteException from the setup calls is logged and not rethrown, so initialization still
        // carries on to the thread choice below.
        synchronized (manager.h) {
            try {
                if (false) {
                    throw (RemoteException) null;
                }
                manager.b(this);
                f1_2 service = manager.i;
                if (service != null) {
                    service.M3(new i2_2(0, manager));
                    manager.i.V1(new tr());
                }
            } catch (RemoteException e) {
                i_2.g("MobileAdsSettingManager initialization failed", e);
            }
            sl.a(this);
            // Initialization runs on one of two b_2 executors when the matching um flag and the
            // sl.Bc setting are both true. When neither pair holds, it runs synchronously on the
            // calling thread.
            if ((Boolean) um.a.r() && (Boolean) r_2.e.c.a(sl.Bc)) {
                i_2.a("Initializing on bg thread");
                b_2.a.execute(new h2_2(manager, 1));
            } else if ((Boolean) um.b.r() && (Boolean) r_2.e.c.a(sl.Bc)) {
                b_2.b.execute(new h2_2(manager, 0));
            } else {
                i_2.a("Initializing on calling thread");
                manager.c();
            }
            // One g2_2 object is created for each of the three formats: interstitial, rewarded and
            // app open.
            manager.a = new g2_2(this, a_2.INTERSTITIAL);
            manager.b = new g2_2(this, a_2.REWARDED);
            manager.c = new g2_2(this, a_2.APP_OPEN_AD);
        }
    }

    public final void loadInterstitialAd() {
        // The timeout task is cancelled before any guard, so even a call that loads nothing clears
        // a pending timeout.
        mainHandler.removeCallbacks(adTimeoutTask);
        // A request is skipped when the SDK is not ready, consent is missing, the activity is
        // closing, a request is pending or an ad is already cached.
        if (!adsInitialized || consentInfo == null || !consentInfo.a() || isFinishing() || isDestroyed() || adRequestPending || interstitialAd != null)
            return;
        adRequestPending = true;
        // Debuggable builds use the first ad unit ID below and all other builds the second;
        // demoUnit is also passed to the load callback.
        boolean demoUnit = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String adUnitId = demoUnit
                ? "ca-app-pub-3940256099942544/1033173712"
                : "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        e_2 builder = new e_2(3);
        i1.a_2.a(this, adUnitId, new f_2(builder), new InterstitialLoadCallback(this, demoUnit));
    }

    /**
     * The field is single-line and capitalizes sentences, and a null query becomes empty text.
     * Select-all on focus means typing replaces the old query. Cancel only dismisses the dialog,
     * and OK hands the EditText to EditorDialogListener in mode 1.
     */
    public final void showSearchDialog(String query) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(query != null ? query : "");
        input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this)
                .setTitle("Search animated stickers")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", new EditorDialogListener(this, input, 1))
                .show();
    }

    /**
     * The button is VISIBLE only when consentInfo.b() returns 3 and GONE for any other value.
     * Nothing changes while either object is null.
     */
    public final void updatePrivacyButton() {
        if (privacyButton != null && consentInfo != null) {
            boolean visible = consentInfo.b() == 3;
            privacyButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 120 is handled. A cancelled or empty result just redraws the editor.
        if (requestCode == 120) {
            if (resultCode == RESULT_OK && data != null && editorView != null) {
                ArrayList<Uri> uris = new ArrayList<>();
                ClipData clipData = data.getClipData();
                // Multi-select results carry ClipData, and items without a URI are skipped. A
                // single pick arrives through getData instead.
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        if (uri != null) uris.add(uri);
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }

                // A persistable grant is only attempted when the result intent carries the
                // read-grant flag; if the flag is missing, the loop stops before its first item. A
                // failure for one URI is ignored and the next is tried.
                boolean readable = (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
                for (Uri uri : uris) {
                    if (!readable) break;
                    try {
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ignored) {
                    }
                }

                TimelineView view = editorView;
                // This is an alias of the editor's own list, so the clear and add calls below
                // change pickedIndexes directly.
                ArrayList<Integer> imported = view.pickedIndexes;
                if (uris.isEmpty()) {
                    view.showStatus("No file selected");
                    view.invalidate();
                    return;
                }

                ArrayList<Integer> importedIndexes = new ArrayList<>();
                for (Uri uri : uris) {
                    // addMediaItem returns a negative index for files it rejects, so only
                    // non-negative indexes are kept. If all are negative, the import reports
                    // "Unsupported file".
                    int index = view.addMediaItem(uri);
                    if (index >= 0) importedIndexes.add(index);
                }
                if (importedIndexes.isEmpty()) {
                    view.showStatus("Unsupported file");
                    view.invalidate();
                    return;
                }

                // The branches are checked in order: cover choosing first, then mode 3, then mode
                // 4, then a normal import. Each of the first three uses only the first suitable
                // item and returns.
                if (view.choosingCover) {
                    for (int index : importedIndexes) {
                        ClipItem item = view.getTrack(index);
                        // A cover must have neither the c nor the d flag set. Choosing one leaves
                        // cover mode and returns to mode 1 with nothing selected.
                        if (item != null && !item.c && !item.d) {
                            view.selectCover(index);
                            view.choosingCover = false;
                            view.selectedIndex = -1;
                            view.activeMode = 1;
                            view.promptMode = 0;
                            view.invalidate();
                            return;
                        }
                    }
                    view.showStatus("Choose an image for cover");
                    view.invalidate();
                    return;
                }

                if (view.activeMode == 3) {
                    for (int index : importedIndexes) {
                        ClipItem item = view.getTrack(index);
                        // Any item without the d flag can become a layer. The status text is
                        // picked by the c flag first and then the e flag, so an item with both
                        // reads "Video layer added".
                        if (item != null && !item.d) {
                            view.addStickerItem(index);
                            view.showStatus(item.c ? "Video layer added" : (item.e ? "GIF layer added" : "Photo layer added"));
                            view.invalidate();
                            return;
                        }
                    }
                    view.showStatus("Choose a photo, video or GIF layer");
                    view.invalidate();
                    return;
                }

                if (view.activeMode == 4) {
                    for (int index : importedIndexes) {
                        ClipItem item = view.getTrack(index);
                        if (item != null && (item.c || item.d)) {
                            // The start time is kept at least half a second before the end. For
                            // example, with playhead 12 and totalDuration 10, the audio starts at
                            // 9.5.
                            float at = TimelineView.clamp(view.playhead, 0.0F, view.totalDuration - 0.5f);
                            // The editor only returns to mode 1 when the track was added, so a
                            // failed add stays in audio mode.
                            if (view.addAudioTrack(at, index)) {
                                view.activeMode = 1;
                                view.promptMode = 0;
                            }
                            view.invalidate();
                            return;
                        }
                    }
                    view.showStatus("Choose audio or video");
                    view.invalidate();
                    return;
                }

                // Only non-d items enter pickedIndexes. Items with the d flag are left for the
                // audio-only fallback below.
                imported.clear();
                for (int index : importedIndexes) {
                    ClipItem item = view.getTrack(index);
                    if (item != null && !item.d) imported.add(index);
                }
                if (imported.isEmpty()) {
                    // Here the upper bound is max(0, totalDuration), so an empty project with
                    // total 0 and playhead 3 places the audio at 0.
                    float at = TimelineView.clamp(view.playhead, 0.0F, Math.max(0.0F, view.totalDuration));
                    boolean added = false;
                    for (int index : importedIndexes) {
                        ClipItem item = view.getTrack(index);
                        if (item != null && item.d) {
                            // The |= keeps added true once any track succeeds, so the error status
                            // is shown only when every audio add fails.
                            added |= view.addAudioTrack(at, index);
                        }
                    }
                    if (!added) view.showStatus("Choose video or photo files");
                    view.invalidate();
                    return;
                }

                // pickedIndexes holds the new indexes while appendMedia or reset runs, and it is
                // emptied afterwards. addingMedia appends to the open project; otherwise the
                // project is replaced and the playhead rewinds to 0.
                if (view.addingMedia) {
                    view.appendMedia();
                    view.addingMedia = false;
                    view.showStatus("Media added");
                } else {
                    view.activeText = null;
                    view.reset();
                    view.playhead = 0;
                    view.showStatus("Project opened");
                }
                imported.clear();
                view.selectedIndex = -1;
                view.scrollY = 0;
                view.activeMode = 1;
                view.promptMode = 0;
                view.invalidate();
            } else if (editorView != null) {
                editorView.invalidate();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // The activity only finishes when there is no editor or the editor declines to handle the
        // back press.
        if (editorView == null || !editorView.handleBackPress()) {
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // The no-title feature is requested before setContentView, as the framework requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= 27) {
            d.l(this);
            d.p(this);
        }

        FrameLayout root = new FrameLayout(this);
        // The surface textures are added before the editor and given lower or higher Z values
        // below. As a result, the preview draws under the editor and the secondary texture over
        // it.
        root.setBackgroundColor(Color.rgb(14, 18, 24));

        previewTexture = new TextureView(this);
        previewTexture.setOpaque(true);
        previewTexture.setVisibility(View.INVISIBLE);

        secondaryTexture = new TextureView(this);
        secondaryTexture.setOpaque(true);
        secondaryTexture.setVisibility(View.INVISIBLE);

        editorView = new TimelineView(this);
        TextureView preview = previewTexture;
        editorView.previewTextureView = preview;
        if (preview != null) {
            preview.setOpaque(true);
            // The listener picks up the SurfaceTexture when it becomes available. The isAvailable
            // branch covers a texture that already exists by releasing any old Surface before
            // wrapping the current one.
            editorView.previewTextureView.setSurfaceTextureListener(new SurfaceTextureHandler(editorView, 0));
            if (editorView.previewTextureView.isAvailable()) {
                editorView.releasePreviewSurface();
                SurfaceTexture surfaceTexture = editorView.previewTextureView.getSurfaceTexture();
                if (surfaceTexture != null) {
                    editorView.previewSurface = new Surface(surfaceTexture);
                }
            }
        }
        TextureView secondary = secondaryTexture;
        editorView.secondaryTextureView = secondary;
        if (secondary != null) {
            secondary.setOpaque(true);
            // Same wiring as the preview, with handler mode 1 and the editor's secondary surface
            // fields.
            editorView.secondaryTextureView.setSurfaceTextureListener(new SurfaceTextureHandler(editorView, 1));
            if (editorView.secondaryTextureView.isAvailable()) {
                editorView.releaseSecondarySurface();
                SurfaceTexture surfaceTexture = editorView.secondaryTextureView.getSurfaceTexture();
                if (surfaceTexture != null) {
                    editorView.secondarySurface = new Surface(surfaceTexture);
                }
            }
        }

        root.addView(previewTexture, new FrameLayout.LayoutParams(1, 1));
        root.addView(secondaryTexture, new FrameLayout.LayoutParams(1, 1));
        root.addView(editorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        privacyButton = new TextView(this);
        privacyButton.setText("Privacy choices");
        privacyButton.setTextColor(Color.WHITE);
        privacyButton.setTextSize(12);
        privacyButton.setGravity(Gravity.CENTER);
        privacyButton.setPadding(18, 10, 18, 10);
        privacyButton.setBackgroundColor(Color.argb(210, 20, 30, 38));
        privacyButton.setContentDescription("Open advertising privacy choices");
        privacyButton.setVisibility(View.GONE);
        privacyButton.setOnClickListener(new ConsentRetryListener(this));
        FrameLayout.LayoutParams privacyParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.BOTTOM
        );
        privacyParams.setMargins(16, 16, 16, 16);
        root.addView(privacyButton, privacyParams);

        // Z order from bottom to top: preview texture, editor, secondary texture, then the privacy
        // button.
        previewTexture.setZ(0);
        editorView.setZ(1);
        secondaryTexture.setZ(2);
        privacyButton.setZ(3);
        setContentView(root);

        SharedPreferences prefs = getSharedPreferences("movora_ads", MODE_PRIVATE);
        lastInterstitialShownAt = prefs.getLong("last_interstitial_shown_at", 0);

        // The same MainActivityTask type as the ad timeout, in mode 1. It is posted on the root
        // view 900 ms after creation, not on mainHandler.
        root.postDelayed(new MainActivityTask(this, 1), 900);

        if (Build.VERSION.SDK_INT >= 33) {
            androidx.media3.exoplayer.audio.a_2.l(this.getOnBackInvokedDispatcher(), new MainBackCallback(this));
        }

        hideSystemBars();

        // Launch sources are tried in order: a data URI, then the movora_media_paths list or
        // joined string, then the single movora_media_path. The first one that applies is imported
        // and the method returns.
        Intent intent = getIntent();
        if (intent != null) {
            boolean autoPlay = intent.getBooleanExtra("movora_auto_play", false);
            boolean showcase = intent.getBooleanExtra("movora_showcase", false);
            String audioAsset = intent.getStringExtra("movora_auto_audio_asset");

            Uri contentUri = intent.getData();
            if (contentUri != null) {
                String scheme = contentUri.getScheme();
                if ("file".equalsIgnoreCase(scheme) && contentUri.getPath() != null) {
                    boolean ok = editorView != null && editorView.addMediaFiles(audioAsset, autoPlay, java.util.Collections.singletonList(contentUri.getPath()));
                    scheduleAutoPlay(ok, showcase);
                    return;
                }
                if ("content".equalsIgnoreCase(scheme)) {
                    boolean ok = false;
                    if (editorView != null) {
                        ArrayList<Integer> imported = editorView.pickedIndexes;
                        ArrayList<ClipItem> clips = editorView.clips;
                        // The editor is cleared even if the item later turns out to be unusable,
                        // and in that case ok stays false and no auto-play is scheduled.
                        editorView.releaseResources();
                        editorView.initLayout();
                        int trackIndex = editorView.addMediaItem(contentUri);
                        if (trackIndex >= 0) {
                            ClipItem track = editorView.getTrack(trackIndex);
                            // An item with the d flag is not opened as a project here. Any other
                            // item becomes the only clip, selected at index 0 in mode 1.
                            if (track != null && !track.d) {
                                clips.clear();
                                clips.add(track);
                                imported.clear();
                                imported.add(0);
                                editorView.selectedIndex = 0;
                                editorView.activeMode = 1;
                                editorView.promptMode = 0;
                                editorView.rebuildTimeline();
                                editorView.activeText = null;
                                editorView.reset();
                                editorView.playhead = 0;
                                editorView.releaseAllPlayers();
                                editorView.prepareAutoPlay(audioAsset, autoPlay);
                                editorView.invalidate();
                                ok = true;
                            }
                        }
                    }
                    scheduleAutoPlay(ok, showcase);
                    return;
                }
            }

            ArrayList<String> paths = intent.getStringArrayListExtra("movora_media_paths");
            // The same key is read as a list and as a string because a sender may store either
            // type. A Bundle getter whose type does not match returns null.
            String joined = intent.getStringExtra("movora_media_paths");
            if ((paths == null || paths.isEmpty()) && joined != null && !joined.trim().isEmpty()) {
                paths = new ArrayList<>();
                // The string is split on |, ; and , and each part is trimmed with blanks dropped.
                // For example, "a.mp4; ;b.gif" gives ["a.mp4", "b.gif"].
                for (String item : joined.split("[|;,]")) {
                    if (!item.trim().isEmpty()) paths.add(item.trim());
                }
            }
            if (paths != null && !paths.isEmpty()) {
                boolean ok = editorView != null && editorView.addMediaFiles(audioAsset, autoPlay, paths);
                scheduleAutoPlay(ok, showcase);
                return;
            }

            String path = intent.getStringExtra("movora_media_path");
            if (path != null && !path.trim().isEmpty()) {
                boolean ok = editorView != null && editorView.addMediaFiles(audioAsset, autoPlay, java.util.Collections.singletonList(path.trim()));
                scheduleAutoPlay(ok, showcase);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Passing null removes every pending callback and message on mainHandler, including the ad
        // timeout task.
        mainHandler.removeCallbacksAndMessages(null);
        interstitialAd = null;
        if (editorView != null) {
            editorView.initLayout();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        if (editorView != null) {
            // Playback is reset, the player views are hidden and the preview is stopped before the
            // activity pauses.
            editorView.resetPlayback();
            editorView.setPlayerViewsHidden(true);
            editorView.stopPreview(true);
        }
        super.onPause();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again only when focus returns, for example after a dialog closes.
        if (hasFocus) hideSystemBars();
    }
}
