/*
 * Finishes or removes a voice recording, keeping the recordings list, its saved presets and the
 * files under the app's files directory in step. Saving stops capture, adjusts the sample rate for
 * the voice effect, writes a .pcm file, inserts a LibrarySound and opens music picking for it.
 * Deleting drops the favourite label and the list entry, deletes the file, and saves presets and
 * favourites.
 */
package app.editor;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

/**
 * Mode 0 saves a new recording named from the EditText target. Any other mode deletes the
 * LibrarySound target.
 */
public final class RecordingDialogListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final TimelineView editor;
    public final int mode;

    public RecordingDialogListener(TimelineView editor, Object target, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                String input = ((EditText) this.target).getText().toString();
                TimelineView editor = this.editor;
                // Recording is stopped before applyEffectToSamples reads the captured audio.
                editor.stopAudioRecording();
                short[] samples = editor.applyEffectToSamples();
                int sampleRate = editor.recordSampleRate;
                float voiceEffect = editor.voiceEffect;
                // voiceEffect is clamped to 0..5 and truncated, so 2.7 selects index 2.
                int effectIndex = (int) TimelineView.clamp(voiceEffect, 0.0F, (float) 5);
                // Pitch-shifting voice effects change the playback sample rate
                if (effectIndex == 2) {
                    // At 44100 Hz, the Chipmunk index gives 63945 Hz and the Deep index 31752 Hz.
                    // Neither rate may fall below 8000.
                    sampleRate = Math.max(8000, Math.round((float) sampleRate * 1.45F));
                } else if (effectIndex == 3) {
                    sampleRate = Math.max(8000, Math.round((float) sampleRate * 0.72F));
                }

                LibrarySound recording = null;
                if (samples != null && samples.length != 0 && sampleRate > 0) {
                    String name = editor.sanitizeVoiceName(input);
                    File filesDir = editor.getContext().getFilesDir();
                    File recordingsDir = new File(filesDir, "recordings");
                    if (!recordingsDir.exists()) {
                        recordingsDir.mkdirs();
                    }

                    String fileName = editor.sanitizeVoiceName(name);
                    // Characters other than letters, digits, dot, underscore and hyphen become
                    // underscores, so "My take!" reaching this step becomes "My_take_". Only an
                    // empty result falls back to "voice", and a millisecond timestamp is appended.
                    fileName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                    if (fileName.trim().isEmpty()) {
                        fileName = "voice";
                    }

                    fileName = fileName + "_" + System.currentTimeMillis() + ".pcm";
                    File file = new File(recordingsDir, fileName);
                    if (!editor.writeSamplesToFile(samples, file, "Saving recording")) {
                        editor.showStatusMessage("Recording save failed");
                    } else {
                        // Duration uses the adjusted rate, so pitch effects change it: 44100
                        // samples at 63945 Hz last about 0.69 seconds. Any duration under 0.35
                        // seconds is stored as 0.35.
                        float seconds = (float) samples.length / sampleRate;
                        String[] effectNames = new String[]{"Original", "Robot", "Chipmunk", "Deep", "Echo", "Radio"};
                        int titleIndex = (int) TimelineView.clamp(editor.voiceEffect, 0.0F, (float) 5);
                        String title = "Recorded voice - " + effectNames[titleIndex];
                        String path = file.getAbsolutePath();
                        float duration = Math.max(0.35F, seconds);
                        recording = new LibrarySound(name, title, null, path, "Microphone library", duration, sampleRate, false, true);
                        // New recordings go to the front of the list.
                        editor.recordings.add(0, recording);
                        editor.saveRecordedAudioPresets();
                        editor.showStatusMessage("Recording saved");
                    }
                } else {
                    editor.showStatusMessage("No recording captured");
                }

                // The panel and filter switch whether or not saving worked, but music picking
                // starts only for a saved recording.
                editor.activePanel = 2;
                editor.setFilterIndex(3);
                if (recording != null) {
                    editor.beginMusicPick(recording);
                }

                editor.invalidate();
                break;
            }
            default: {
                LibrarySound recording = (LibrarySound) this.target;
                String path = recording.path;
                TimelineView editor = this.editor;
                // The favourite label and the list entry are removed even when the file cannot be
                // deleted.
                editor.favouriteLabels.remove(TimelineView.labelOf(recording));
                editor.recordings.remove(recording);
                if (path != null && !path.isEmpty()) {
                    File file = new File(path);
                    // The file is deleted only when it exists inside the files directory; a false
                    // result or an exception from delete is ignored.
                    if (editor.isInsideFilesDir(file) && file.exists()) {
                        try {
                            file.delete();
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Presets and favourites are saved after both collections have changed, so the
                // removal is persisted.
                editor.saveRecordedAudioPresets();
                editor.saveFavorites();
                editor.showStatusMessage("Recording deleted");
                editor.invalidate();
            }
        }
    }
}
