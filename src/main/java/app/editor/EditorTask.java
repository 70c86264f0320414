/*
 * Runs one of many editor actions on a TimelineView, chosen by the task code, and chains some of
 * them across threads. Code 1 sets export state and starts a thread running code 10, which calls
 * exportVideo and posts a PlaybackUpdateTask with the outcome. Code 4 sizes a project save and
 * starts a thread running code 9, which writes the JSON and posts code 11 on success or 12 on
 * failure; both clear the busy flag. Code 2 loads the bundled audio packs and posts them back. The
 * remaining codes adjust playback, overlays or status text directly.
 */
package app.editor;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.internal.ads.ao1;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class EditorTask implements Runnable {
    // Selects which editor action this runnable performs
    public final int task;
    public final TimelineView editor;

    public EditorTask(TimelineView editor, int task) {
        this.task = task;
        this.editor = editor;
    }

    @Override
    public final void run() {
        switch (this.task) {
            case 0: {
                TimelineView editor = this.editor;
                // Playback restarts from zero only in activeMode 1 with at least one clip;
                // otherwise the task does nothing.
                if (editor.activeMode == 1 && !editor.clips.isEmpty()) {
                    editor.previewTime = 0.0f;
                    editor.playFromPreviewTime();
                }
                break;
            }
            case 1: {
                TimelineView editor = this.editor;
                editor.prepareForExport(true);
                // Export state is set before the worker thread starts, so the view already shows
                // progress 0 and "Preparing export" while exportVideo runs elsewhere.
                editor.activeMode = 5;
                editor.progress = 0.0f;
                editor.message = "Preparing export";
                editor.exportRunning = true;
                new Thread(new EditorTask(editor, 10)).start();
                break;
            }
            case 2: {
                TimelineView editor = this.editor;
                // Like the save worker, this code calls prepareBackgroundThread first and returns
                // its results only through editor.post.
                TimelineView.prepareBackgroundThread();
                ArrayList music = new ArrayList<>();
                ArrayList sounds = new ArrayList<>();
                // Music packs go into one list with the boolean false, and sound-effect packs into
                // the other with true. audio/music_loops is loaded into both lists, once with each
                // flag and a different final number.
                editor.loadAssetSounds(music, "audio/brightfield_lofi_chill", "Brightfield Lo-Fi and Chill Collection", false, 180.0f);
                editor.loadAssetSounds(music, "audio/lofi_compilation", "Quillon Lofi Compilation", false, 90.0f);
                editor.loadAssetSounds(music, "audio/ember_music_pack1", "Ember4820 Music Pack 1", false, 180.0f);
                editor.loadAssetSounds(music, "audio/cinematic_tracks", "Marten Holloway Free Music Pack", false, 180.0f);
                editor.loadAssetSounds(music, "audio/oga_loopable_music", "Tovrin Loopable Music Pack", false, 90.0f);
                editor.loadAssetSounds(music, "audio/music_loops", "OpenGameArt loopable music", false, 75.0f);
                editor.loadAssetSounds(music, "audio/extra_music", "Movora extended royalty-free music", false, 90.0f);
                editor.loadAssetSounds(music, "audio/original_music", "Movora original royalty-free pack", false, 60.0f);
                editor.loadAssetSounds(sounds, "audio/oga_swishes", "OpenGameArt Swishes", true, 0.8f);
                editor.loadAssetSounds(sounds, "audio/oga_sfx_pack2", "Ember4820 Retro SFX Pack 2", true, 1.0f);
                editor.loadAssetSounds(sounds, "audio/oga_platformer_sfx", "OpenGameArt Platformer SFX", true, 1.0f);
                editor.loadAssetSounds(sounds, "audio/kenney_interface", "Kenney Interface Sounds", true, 0.8f);
                editor.loadAssetSounds(sounds, "audio/kenney_rpg", "Kenney RPG Audio", true, 1.2f);
                editor.loadAssetSounds(sounds, "audio/oga_100cc0_sfx", "OpenGameArt 100 CC0 SFX", true, 1.0f);
                editor.loadAssetSounds(sounds, "audio/kenney_jingles", "Kenney Music Jingles", true, 1.4f);
                editor.loadAssetSounds(sounds, "audio/music_loops", "OpenGameArt short music loops", true, 18.0f);
                // Both lists are handed to SavedProjectsTask mode 1 rather than assigned here, so
                // the editor receives them inside a posted task.
                editor.post(new SavedProjectsTask(editor, music, sounds, 1));
                break;
            }
            case 3: {
                TimelineView editor = this.editor;
                ArrayList transitions = editor.transitions;
                ArrayList pipItems = editor.pipItems;
                ArrayList textItems = editor.textItems;
                ArrayList effects = editor.effects;
                ArrayList stickers = editor.stickers;
                if (editor.activeMode == 1 && !editor.clips.isEmpty()) {
                    // Building the showcase first pauses playback, removes audio, resets the
                    // picture-in-picture player and empties every overlay list, so existing text,
                    // stickers, effects, transitions, mosaics and drawings are discarded.
                    editor.pause();
                    editor.removeAllAudioClips();
                    editor.resetPipPlayer();
                    textItems.clear();
                    stickers.clear();
                    pipItems.clear();
                    effects.clear();
                    transitions.clear();
                    editor.mosaics.clear();
                    editor.drawings.clear();
                    // The seek target is 22% of the duration, capped at 2.2 seconds and kept
                    // inside the timeline. A 5 second project seeks to 1.1 and a 20 second one to
                    // 2.2.
                    editor.previewTime = TimelineView.clamp(Math.min(2.2f, editor.totalDuration * 0.22f), 0.0f, Math.max(0.0f, editor.totalDuration));
                    editor.seekToPreviewTime();
                    float showcaseEnd = ao1.a(editor.totalDuration, 0.15f, 1.2f, 7.0f);
                    TextItem textItem = new TextItem("CREATE FAST", 0.5f, 0.34f, 0.78f, -2.0f, 0.0f, showcaseEnd, 0, 2);
                    textItem.style = 3;
                    textItem.animation = 1;
                    textItem.opacity = 0.96f;
                    // Every added item takes nextId and increments it, so ids stay unique within
                    // the editor.
                    textItem.id = editor.nextId++;
                    textItems.add(textItem);
                    GifItem gifItem = new GifItem("\u2728", 0.7f, 0.27f, 1.25f, 0.25f, Math.min(3.6f, showcaseEnd));
                    gifItem.rotation = 12.0f;
                    gifItem.opacity = 0.95f;
                    gifItem.id = editor.nextId++;
                    stickers.add(gifItem);
                    GifItem gifItem2 = new GifItem("PNG:STAR", 0.24f, 0.3f, 1.15f, 0.15f, Math.min(4.0f, showcaseEnd));
                    gifItem2.rotation = -18.0f;
                    gifItem2.opacity = 0.94f;
                    gifItem2.id = editor.nextId++;
                    stickers.add(gifItem2);
                    GifItem gifItem3 = new GifItem("GIF:FIRE BLAST", 0.77f, 0.54f, 1.65f, 0.35f, ao1.a(editor.totalDuration, 0.35f, 1.0f, 4.2f));
                    gifItem3.rotation = 7.0f;
                    gifItem3.opacity = 0.94f;
                    gifItem3.id = editor.nextId++;
                    stickers.add(gifItem3);
                    GifItem gifItem4 = new GifItem("FRAME:NEON_BOX", 0.5f, 0.52f, 1.25f, 0.0f, showcaseEnd);
                    gifItem4.opacity = 0.7f;
                    gifItem4.id = editor.nextId++;
                    stickers.add(gifItem4);
                    // A picture-in-picture item is added only when timelineClips has entries.
                    if (!editor.timelineClips.isEmpty()) {
                        PipClip pipClip = new PipClip(0, 0.76f, 0.34f, 0.48f, 0.1f, ao1.a(editor.totalDuration, 0.1f, 1.0f, 7.0f));
                        pipClip.rotation = -4.0f;
                        pipClip.opacity = 0.92f;
                        pipClip.id = editor.nextId++;
                        pipItems.add(pipClip);
                    }
                    int burstIndex = editor.indexOfEffect("EXPLOSION BURST");
                    // An index of 0 is treated like a missing effect, so the fallback name is
                    // tried, and the effect item is added only for an index above 0.
                    if (burstIndex <= 0) burstIndex = editor.indexOfEffect("MUZZLE FLASH");
                    if (burstIndex > 0) {
                        EffectItem burst = new EffectItem(burstIndex, editor.getEffectName(burstIndex), 0.3f, 0.54f, 1.08f, -8.0f, 0.55f, Math.min(3.2f, showcaseEnd));
                        burst.intensity = 0.92f;
                        burst.id = editor.nextId++;
                        effects.add(burst);
                    }
                    int strikeIndex = editor.indexOfEffect("LIGHTNING STRIKE");
                    if (strikeIndex <= 0) strikeIndex = editor.indexOfEffect("SPARK BURST");
                    if (strikeIndex > 0) {
                        EffectItem strike = new EffectItem(strikeIndex, editor.getEffectName(strikeIndex), 0.67f, 0.36f, 0.95f, 14.0f, 1.15f, Math.min(3.8f, showcaseEnd));
                        strike.intensity = 0.88f;
                        strike.id = editor.nextId++;
                        effects.add(strike);
                    }
                    // The transition is added whether or not either effect was found.
                    TransitionItem transition = editor.createTransition(TimelineView.indexOfTransition("GLITCH WIPE"), "GLITCH WIPE");
                    transition.position = ao1.a(editor.totalDuration, 0.35f, 0.0f, 1.45f);
                    transition.duration = ao1.a(editor.totalDuration, transition.position, 0.25f, 0.95f);
                    transitions.add(transition);
                    editor.activePanel = 5;
                    editor.selectedEffectItem = 0;
                    editor.effectsScrollY = 0.0f;
                    // selectedEffect can be 0 or negative here when neither burst effect name was
                    // found.
                    editor.selectedEffect = burstIndex;
                    // The picture-in-picture player is reset again because pipItems may have
                    // gained an item since the first reset.
                    editor.resetPipPlayer();
                    editor.showStatusMessage("Showcase ready");
                    editor.invalidate();
                }
                break;
            }
            case 4: {
                TimelineView editor = this.editor;
                // isBusy stays true until code 11 or 12 runs, so a second save request only shows
                // a message.
                if (editor.isBusy) {
                    editor.showStatusMessage("Project save already running");
                } else {
                    editor.stopAllPreview();
                    String baseName = "project_" + System.currentTimeMillis();
                    File projectsDir = editor.getProjectsDir();
                    String fileName = baseName + ".json";
                    int i = 2;
                    // File names never overwrite. If project_1000.json exists, the next tries are
                    // project_1000_2.json, then project_1000_3.json, and so on.
                    while (new File(projectsDir, fileName).exists()) {
                        fileName = baseName + "_" + i + ".json";
                        i++;
                    }
                    editor.activeText = fileName;
                    editor.pause();
                    editor.isBusy = true;
                    editor.saveProgress = 0.0f;
                    editor.savedBytes = 0L;
                    // Estimate the total bytes to write for progress reporting
                    Iterator<Integer> it = editor.collectIds().iterator();
                    // The size estimate starts at 262144 bytes. It adds each collected track's URI
                    // length, or 8388608 when that length is not positive, and 2 bytes per sample
                    // for in-memory audio. One unknown-length track plus a 1000-sample layer gives
                    // 8652752.
                    long estimatedBytes = 262144;
                    while (it.hasNext()) {
                        ClipItem track = editor.getTrack(it.next());
                        if (track != null && track.uri != null) {
                            long uriLength = editor.getUriLength(track.uri);
                            if (uriLength <= 0) uriLength = 8388608;
                            estimatedBytes += uriLength;
                        }
                    }
                    Iterator<AudioLayer> it2 = editor.audioClips.iterator();
                    while (it2.hasNext()) {
                        AudioLayer next = it2.next();
                        // File-backed layers, null layers and layers without samples add nothing.
                        if (next != null && !next.fileBacked && next.samples != null && next.samples.length > 0) {
                            estimatedBytes += next.samples.length * 2L;
                        }
                    }
                    // The byte estimate is at least 1, so progress ratios never divide by zero.
                    editor.totalBytes = Math.max(1L, estimatedBytes);
                    editor.saveMessage = "Preparing project";
                    editor.savePercentText = "0%";
                    editor.bufferedMs = 0L;
                    editor.invalidate();
                    // The JSON is built and written on a separate thread named project-save, which
                    // runs code 9.
                    new Thread(new EditorTask(editor, 9), "project-save").start();
                }
                break;
            }
            // The effect is applied only once per gesture, because effectPressed is cleared before
            // the item is added.
            case 5: {
                TimelineView editor = this.editor;
                // All three conditions must hold before the pressed effect is applied: the press
                // flag, fadeStep equal to exactly 58, and a held long press.
                if (editor.effectPressed && editor.fadeStep == 58 && editor.longPressHeld()) {
                    ArrayList effects = editor.effects;
                    if (editor.effectPressed) {
                        int effectId = editor.pressedEffect;
                        if (effectId > 0) {
                            editor.effectPressed = false;
                            editor.pushUndoState();
                            // The effect is created at pressedAt with level 0.35 and the current
                            // effectIntensity. It is then selected and kept as heldEffect while
                            // the press lasts.
                            EffectItem effect = editor.createEffect(effectId, editor.pressedAt);
                            effect.level = 0.35f;
                            effect.intensity = editor.effectIntensity;
                            effects.add(effect);
                            editor.selectEffectItem(effects.size() - 1);
                            editor.heldEffect = effect;
                            editor.applyingEffect = true;
                            boolean playing = editor.isPlaying;
                            // pauseAfterEffect is true exactly when the editor was paused, that
                            // is, when playback is started only for this effect.
                            editor.pauseAfterEffect = !playing;
                            if (!playing) editor.playFromPreviewTime();
                            editor.showStatusMessage("Applying " + effect.name + " - release to stop");
                            editor.invalidate();
                        }
                    }
                }
                break;
            }
            case 6: {
                TimelineView editor = this.editor;
                // redrawPending is cleared before the frame is requested, so a later redraw
                // request can schedule another one.
                editor.redrawPending = false;
                editor.postInvalidateOnAnimation();
                break;
            }
            case 7: {
                TimelineView editor = this.editor;
                if (editor.activeMode == 1) {
                    editor.startVideoEffectsViewer();
                    editor.invalidate();
                }
                break;
            }
            case 8: {
                TimelineView editor = this.editor;
                if (editor.activeMode == 1 && !editor.clips.isEmpty()) {
                    editor.previewTime = 0.0f;
                    editor.playFromPreviewTime();
                    // This matches code 0 but also logs how many audio layers are loaded.
                    Log.d("MovoraAudio", "launch playback started audioLayers=" + editor.audioClips.size());
                }
                break;
            }
            case 9: {
                TimelineView editor = this.editor;
                TimelineView.prepareBackgroundThread();
                try {
                    // The same JSON goes first to the project_draft_v2 preference, whose apply
                    // call writes asynchronously, and then to the cache file. If writeCacheFile
                    // throws, the draft is already stored, yet code 12 still reports failure.
                    String json = editor.toProjectJson();
                    editor.updateProgress(editor.savedBytes, editor.totalBytes, "Writing project");
                    editor.getContext().getSharedPreferences("movora_editor_prefs", Context.MODE_PRIVATE).edit().putString("project_draft_v2", json).apply();
                    editor.writeCacheFile(json);
                    editor.updateProgress(editor.totalBytes, editor.totalBytes, "Project saved");
                    // The completion task is posted rather than run here, so the busy flag and
                    // messages change on the view's thread.
                    editor.post(new EditorTask(editor, 11));
                } catch (Exception ex) {
                    editor.post(new EditorTask(editor, 12));
                }
                break;
            }
            case 10: {
                TimelineView editor = this.editor;
                boolean success = true;
                String result;
                try {
                    try {
                        // Export first tries exportVideo(true), and only an IOException triggers
                        // one retry with false. Any other exception, or any exception from the
                        // retry, ends with success false and a message naming the exception class.
                        result = editor.exportVideo(true);
                    } catch (IOException e) {
                        Log.w("MovoraExport", "Surface export failed, retrying buffered export", e);
                        result = editor.exportVideo(false);
                    }
                } catch (Exception ex) {
                    result = "Export failed: " + ex.getClass().getSimpleName();
                    success = false;
                }
                // The outcome is posted to the view as a PlaybackUpdateTask instead of being
                // applied on the export thread.
                editor.post(new PlaybackUpdateTask(editor, success, result));
                break;
            }
            case 11: {
                TimelineView editor = this.editor;
                // Success clears isBusy, marks progress complete and empties the save texts, which
                // lets another save start.
                editor.isBusy = false;
                editor.saveProgress = 1.0f;
                editor.savedBytes = editor.totalBytes;
                editor.saveMessage = "";
                editor.savePercentText = "";
                editor.showStatusMessage("Project saved");
                editor.invalidate();
                break;
            }
            case 12: {
                TimelineView editor = this.editor;
                // Failure clears isBusy and the save texts but leaves saveProgress and savedBytes
                // as they were.
                editor.isBusy = false;
                editor.saveMessage = "";
                editor.savePercentText = "";
                editor.showStatusMessage("Project save failed");
                editor.invalidate();
                break;
            }
            case 13: {
                TimelineView editor = this.editor;
                editor.message = "Loading audio";
                editor.invalidate();
                break;
            }
            case 14: {
                TimelineView editor = this.editor;
                editor.message = "Mixing audio";
                editor.invalidate();
                break;
            }
            default: {
                // Every code not listed above, including negative ones, ends here and shows
                // "Copying audio".
                TimelineView editor = this.editor;
                editor.message = "Copying audio";
                editor.invalidate();
                break;
            }
        }
    }
}
