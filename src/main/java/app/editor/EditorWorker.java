/*
 * Runs one of several editor background or UI jobs, chosen by kind. Kind 0 drives edge auto-scroll
 * during a timeline drag. Kind 1 pumps microphone data into recordBuffer. Kind 2 mixes and plays
 * audio through an AudioTrack. Kind 3 keeps per-layer MediaPlayers in step. The remaining kinds
 * clear preview or pending state, or forward to a dispatcher. argument is a token compared against
 * view state, or a buffer size, so stale jobs end on their own once the view's counter moves on.
 */
package app.editor;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

import java.util.HashMap;
import java.util.HashSet;

public final class EditorWorker implements Runnable {
    /**
     * Selects the job in run(). Values 0 to 7 have their own case, and anything else goes to the
     * dispatcher forward.
     */
    public final int kind;
    public final Object target;
    /**
     * Means gestureCount for kind 0, the read size in bytes for kind 1, a renderState snapshot for
     * kinds 2 and 3, a previewToken for kinds 4 and 5, and a token passed on for kinds 6 and 7.
     */
    public final int argument;

/**
 * The parameter order is (argument, kind, target), as in new EditorWorker(gestureCount, 0, view)
 * below.
 */
public EditorWorker(int i, int kind, Object target) {
    this.kind =kind;
    this.target=target;
    this.argument =i;
}


    /**
     * Polls every 70 ms, keeping one MediaPlayer per audible layer aligned with the playhead. It
     * creates players as layers come into range and lets releaseUnusedPlayers handle the rest.
     */
    private final void syncMediaPlayers() {
        TimelineView editor = (TimelineView) this.target;
        int renderState = this.argument;
        HashMap<AudioLayer, MediaPlayer> players = new HashMap<>();
        try {
            // The loop ends when renderState changes from the snapshot, when playback stops, or
            // when the playhead is within 0.03 s of the end.
            while (renderState == editor.renderState && editor.isPlaying) {
                boolean solo = editor.isLayerSolo();
                AudioLayer[] layers = editor.getActiveLayers(solo);
                HashSet<AudioLayer> seen = new HashSet<>();
                float time = editor.playhead;
                float end = editor.totalDuration;
                if (time >= end - 0.03f) break;
                for (AudioLayer track : layers) {
                    // Null layers, and layers with a null or empty path, have no audio and are
                    // skipped.
                    boolean isActive = (track != null && track.path != null && !track.path.isEmpty());
                    if (!isActive) continue;
                    // A layer counts as in range with 0.08 s of slack on each side. For example,
                    // startTime 2 and duration 3 make it active from 1.92 to 5.08.
                    boolean outside = (time < track.startTime - 0.08f || time > track.startTime + track.duration + 0.08f);
                    if (outside || time >= end) continue;
                    seen.add(track);
                    MediaPlayer activePlayer = players.get(track);
                    float elapsed = Math.max(0.0f, time - track.startTime);
                    // The source position is the non-negative offset plus the time elapsed since
                    // the layer started. A looping layer wraps by its source duration when that
                    // exceeds 0.05 s: offset 1, elapsed 6 and loop 4 give 7 % 4 = 3.
                    float loopStart = Math.max(0.0f, track.sourceOffset) + elapsed;
                    if (track.looping) {
                        float loopDuration = TimelineView.getSourceDuration(track);
                        if (loopDuration > 0.05f) loopStart %= loopDuration;
                    }
                    float sourceTime = Math.max(0.0f, loopStart);
                    if (activePlayer == null) {
                        MediaPlayer newPlayer = editor.createAudioPlayer(track, sourceTime);
                        if (newPlayer == null) continue;
                        players.put(track, newPlayer);
                        // activePlayers is shared with other threads. Every access here locks the
                        // map itself.
                        synchronized (editor.activePlayers) {
                            editor.activePlayers.put(track, newPlayer);
                        }
                        // A new player is created at sourceTime, so syncing it waits for the
                        // next pass.
                        continue;
                    }
                    TimelineView.syncAudioPlayer(activePlayer, track, time, sourceTime);
                }
                // Receives every player created so far and the layers seen in this pass.
                editor.releaseUnusedPlayers(players, seen);
                Thread.sleep(70L);
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit, including interrupts and exceptions. Each player this loop
            // created is released and the shared map is emptied.
            TimelineView.releaseAllPlayers(players);
            synchronized (editor.activePlayers) {
                editor.activePlayers.clear();
            }
        }
    }


    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TimelineView timelineView = (TimelineView) this.target;
                // argument is gestureCount at scheduling time. A mismatch means a new
                // gesture began, so this tick does nothing.
                if (this.argument != timelineView.gestureCount) {
                    return;
                }
                timelineView.isAnimating = false;
                // Auto-scroll applies only while the drag kind is a timeline drag.
                if (!TimelineView.isTimelineDrag(timelineView.dragKind)) {
                    return;
                }
                float lastX = timelineView.lastScrollX;
                float deltaX = lastX - timelineView.downX;
                float abs = Math.abs(timelineView.lastScrollY - timelineView.downY);
                float scaleFactor = timelineView.getScaleFactor() * 18.0f;
                // Mostly vertical movement stops auto-scroll. With scale 1 and a horizontal delta
                // of 40, the limit is max(18, 50) = 50, so a vertical delta of 60 ends it.
                if (abs > Math.max(scaleFactor, Math.abs(deltaX) * 1.25f)) {
                    return;
                }
                float scrollDirection = timelineView.computeEdgeScrollSpeed(timelineView.lastScrollX);
                // A speed below 0.0001 means the finger is not near an edge, so no further tick is
                // scheduled.
                if (Math.abs(scrollDirection) < 0.0001f) {
                    return;
                }
                timelineView.scrollOffset += scrollDirection;
                // autoScrolling is true only during this synthetic handleDrag call, then reset
                // right after.
                timelineView.autoScrolling = true;
                timelineView.handleDrag(timelineView.lastScrollX, timelineView.lastScrollY);
                timelineView.autoScrolling = false;
                // If handleDrag already scheduled a tick by setting isAnimating, no second one is
                // added. Otherwise the next tick runs in 16 ms with the current gestureCount.
                if (timelineView.isAnimating) {
                    return;
                }
                timelineView.isAnimating = true;
                timelineView.postDelayed(new EditorWorker(timelineView.gestureCount, 0, timelineView), 16L);
                return;
            case 1:
                TimelineView timelineView2 = (TimelineView) this.target;
                int readSize = this.argument;
                byte[] buffer = new byte[readSize];
                // audioRecord is read once. The loop keeps the same instance until isRecording
                // turns false.
                AudioRecord audioRecord = timelineView2.audioRecord;
                while (timelineView2.isRecording && audioRecord != null) {
                    int read = audioRecord.read(buffer, 0, readSize);
                    // Empty or failed reads, and a null buffer, are skipped and the loop reads
                    // again.
                    if (read <= 0 || timelineView2.recordBuffer == null) {
                        continue;
                    }
                    // Writes lock the view, so any code reading recordBuffer must synchronize on
                    // the same view.
                    synchronized (timelineView2) {
                        timelineView2.recordBuffer.write(buffer, 0, read);
                    }
                }
                return;
            case 2:
                TimelineView timelineView3 = (TimelineView) this.target;
                int renderState = this.argument;
                int blockSize = 2048;
                int fullVolume = 1;
                int sampleRate = 44100;
                // The buffer is at least 17640 bytes, which is 0.2 s of mono 16-bit audio at 44100
                // Hz (88200 bytes per second).
                int bytes = Math.max(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 17640);
                AudioTrack audioTrack = null;
                try {
                    boolean solo = timelineView3.isLayerSolo();
                    // The main track is mixed only when no layer plays solo, volume is above 0.5
                    // and a clip matches. Several clips are merged into one 180 s waveform; a
                    // single one is extracted directly.
                    Waveform mainWaveform = solo ? null : ((!(timelineView3.volume <= 0.5f)) && timelineView3.mainMixed) ? (timelineView3.timelineClips.size() > 1 ? timelineView3.buildWaveform(180.0f) : timelineView3.extractAudio(timelineView3.getCurrentItem(), 0.0f, 180.0f)) : null;
                    AudioLayer[] layers = timelineView3.getActiveLayers(solo);
                    // Each layer is loaded first, then the list is fetched again so the mix uses
                    // the layers as they are after loading.
                    for (AudioLayer track : layers) timelineView3.ensureAudioLoaded(track);
                    layers = timelineView3.getActiveLayers(solo);
                    // With nothing to mix, the method returns before any AudioTrack exists.
                    if (mainWaveform == null && layers.length == 0) return;


                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes, AudioTrack.MODE_STREAM);

                    short[] block = new short[blockSize];

                    float time = timelineView3.playhead;
                    audioTrack.setVolume(fullVolume);
                    audioTrack.play();
                    while (renderState == timelineView3.renderState && timelineView3.isPlaying) {
                        float end = timelineView3.totalDuration;
                        if (time >= end) break;
                        float currentPlayhead = timelineView3.playhead;
                        // If the playhead moved more than 0.22 s from the rendered time, as after
                        // a seek, rendering jumps to it.
                        if (Math.abs(time - currentPlayhead) > 0.22f) time = currentPlayhead;
                        float speed = timelineView3.speedAt(time);
                        // Only layers overlapping this block are summed. At speed 1 the window is
                        // about 2048/44100 ≈ 0.046 s plus 0.05 s past the current time, and speed
                        // is never below 0.05.
                        AudioLayer[] layersInRange = TimelineView.clipsInRange(layers, time, Math.max(0.05f, speed) * blockSize / sampleRate + time + 0.05f);
                        for (int i = 0; i < blockSize; i++) {
                            // Each sample advances speed/44100 s of timeline, so speed 2 plays two
                            // timeline seconds per output second.
                            float sampleTime = time + i * speed / sampleRate;
                            float mixed = 0;
                            if (sampleTime <= end) {
                                float mainLevel = 0;
                                if (mainWaveform != null && timelineView3.volume > 0.5f) {
                                    // volume is divided by 100, so a volume of 100 plays the main
                                    // waveform at its full level.
                                    mainLevel = (timelineView3.volume / 100f) * mainWaveform.sampleAt(sampleTime);
                                }
                                float clipsLevel = 0;
                                for (AudioLayer track : layersInRange) {
                                    clipsLevel = timelineView3.getClipAmplitude(track, sampleTime) + clipsLevel;
                                }
                                // The layers are summed and soft-clipped first, then the main
                                // level is added. The total is soft-clipped again, scaled to
                                // 16-bit and clamped.
                                mixed = mainLevel + TimelineView.softClipUnit(clipsLevel);
                            }
                            block[i] = (short) TimelineView.clamp(TimelineView.softClipUnit(mixed) * 32767f, -32768f, 32767f);
                        }
                        audioTrack.write(block, 0, block.length);
                        // Time advances by one block times speed, about 0.0464 s at speed 1.
                        time += speed * block.length / sampleRate;
                    }
                } catch (Exception exception) {
                    if (audioTrack != null) {
                        try {
                            audioTrack.stop();
                        } catch (Exception ignored) {
                        }
                        audioTrack.release();
                    }
                    return;
                } catch (Throwable throwable) {
                    if (audioTrack != null) {
                        try {
                            audioTrack.stop();
                        } catch (Exception ignored) {
                        }
                        audioTrack.release();
                    }
                    throw throwable;
                }
                // Normal exit path: the loop ended, so the track is stopped and released.
                try {
                    audioTrack.stop();
                } catch (Exception ignored) {
                }
                audioTrack.release();
                return;
            case 3:
                syncMediaPlayers();
                return;
            case 4:
                TimelineView timelineView4 = (TimelineView) this.target;
                // argument is a previewToken value. A mismatch means this callback is stale
                // and does nothing.
                if (this.argument != timelineView4.previewToken) {
                    return;
                }
                timelineView4.previewEndMillis = 0L;
                timelineView4.previewTitle = "";
                timelineView4.showStatusMessage("Preview unavailable");
                timelineView4.invalidate();
                return;
            case 5:
                TimelineView editor2 = (TimelineView) this.target;
                // Uses the same stale-token check as kind 4, but clears the preview without
                // showing a message.
                if (this.argument != editor2.previewToken) {
                    return;
                }
                editor2.previewTitle = "";
                editor2.previewEndMillis = 0L;
                editor2.invalidate();
                return;
            case 6:
                TimelineView.resetPendingIfCurrent((TimelineView) this.target, this.argument);
                return;
            case 7:
                TimelineView.clearPendingIfCurrent((TimelineView) this.target, this.argument);
                return;
            default:
                AudioRendererEventListener.EventDispatcher.k((AudioRendererEventListener.EventDispatcher) this.target,
                        this.argument);
                return;
        }
    }
}
