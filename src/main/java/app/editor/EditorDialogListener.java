/*
 * Handles the confirm button of the editor's single-line input dialogs, with mode choosing what
 * the typed text means. Mode 0 relabels a selected text item or adds a new one, 1 runs a GIF
 * search, 2 sets the video bitrate in Mbps, and any other value sets a custom export resolution.
 * Every branch does nothing when the activity has no editorView. Each branch reports its outcome
 * through editor fields or status messages, followed by invalidate so the view redraws.
 */
package app.editor;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brirorio.movora.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class EditorDialogListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final MainActivity activity;
    public final int mode;

    public EditorDialogListener(MainActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                TimelineView editor = this.activity.editorView;
                if (editor != null) {
                    String text = this.input.getText().toString();
                    ArrayList items = editor.textItems;
                    String label;
                    // Blank or whitespace-only input falls back to the label "Text", so an item
                    // never gets an empty label.
                    if (text != null && !text.trim().isEmpty()) {
                        label = text.trim();
                    } else {
                        label = "Text";
                    }

                    int selected = editor.colorIndex;
                    int target;
                    // Target order: colorIndex if in range, else columnIndex when textSelected and
                    // in range, else a new text item is appended.
                    if (selected >= 0 && selected < items.size()) {
                        target = editor.colorIndex;
                    } else if (editor.textSelected && editor.columnIndex >= 0 && editor.columnIndex < items.size()) {
                        target = editor.columnIndex;
                    } else {
                        target = -1;
                    }

                    // The undo snapshot is pushed before either branch changes the items list, so
                    // both a relabel and an add can be undone.
                    editor.pushUndoState();
                    if (target >= 0) {
                        editor.selectTextItem(target);
                        TextItem textItem = (TextItem) items.get(target);
                        // An existing item is relabelled by storing the label in defaultText and
                        // then running saveState and restoreState on that item, in that order.
                        editor.defaultText = label;
                        editor.saveState(textItem);
                        editor.restoreState(textItem);
                    } else {
                        items.add(editor.addTextElement(label));
                        // A new item is appended and then selected by its index, which is the
                        // list's last position.
                        editor.selectTextItem(items.size() - 1);
                    }

                    // With colorIndex cleared, the next confirmation reuses an item only through
                    // the textSelected and columnIndex check; otherwise it appends.
                    editor.colorIndex = -1;
                    editor.activePanel = 3;
                    editor.invalidate();
                }
                break;
            }
            case 1: {
                TimelineView editor = this.activity.editorView;
                if (editor != null) {
                    String text = this.input.getText().toString();
                    // A null read gives an empty query, which is still stored and searched.
                    String query = text == null ? "" : text.trim();
                    editor.searchQuery = query;
                    editor.stickerScroll = 0.0F;
                    editor.activePanel = 4;
                    editor.layoutMode = 2;
                    editor.startGifSearch(query);
                    editor.invalidate();
                }
                break;
            }
            case 2: {
                TimelineView editor = this.activity.editorView;
                if (editor != null) {
                    String text = this.input.getText().toString();
                    if (text != null) {
                        // Input is normalised before parsing; for example "8,5Mbps" becomes
                        // "8,5mbps", then "8,5", then "8.5".
                        text = text.trim().toLowerCase(Locale.US).replace("mbps", "").replace(",", ".");
                    } else {
                        text = "";
                    }

                    try {
                        float requested = Float.parseFloat(text);
                        float limit = editor.computeBitrateScale();
                        // The value is kept between 0.8 and the device limit. With a limit of 20,
                        // a request of 50 gives 20 and a request of 0.5 gives 0.8.
                        float bitrate = TimelineView.clamp(requested, 0.8F, limit);
                        editor.strokeScale = bitrate;
                        editor.bitrateLimitApplies = true;
                        editor.bitrateIndex = 4;
                        // The 0.01 margin stops a request that equals the limit, apart from float
                        // rounding, from showing the device limit message.
                        if (requested > limit + 0.01F) {
                            editor.showStatusMessage(String.format(Locale.US, "Device bitrate limit %.1f Mbps", limit));
                        } else {
                            editor.showStatusMessage(String.format(Locale.US, "Video %.1f Mbps", bitrate));
                        }

                        editor.invalidate();
                    } catch (NumberFormatException e) {
                        // On a parse failure no editor field changes; only the message is shown.
                        editor.showStatusMessage("Invalid bitrate");
                    }
                }
                break;
            }
            default: {
                TimelineView editor = this.activity.editorView;
                if (editor != null) {
                    String text = this.input.getText().toString();
                    if (text != null) {
                        text = text.trim();
                    } else {
                        text = "";
                    }

                    // Splitting on runs of non-digits accepts any separator, so "1920 x 1080"
                    // yields "1920" and "1080". Extra numbers are ignored. Input that starts with
                    // a non-digit gives an empty first part, which fails parsing.
                    String[] parts = text.split("[^0-9]+");
                    if (parts.length < 2) {
                        editor.showStatusMessage("Use width x height");
                    } else {
                        try {
                            int width = TimelineView.normalizeDimension(Integer.parseInt(parts[0]));
                            int height = TimelineView.normalizeDimension(Integer.parseInt(parts[1]));
                            // The product is taken in long so that large sizes cannot overflow int
                            // before the cap check.
                            long pixels = (long) width * (long) height;
                            // Limit custom exports to 3840 x 2160 pixels
                            if (pixels > 8294400L) {
                                // Both sides shrink by the square root of the pixel ratio, which
                                // keeps the aspect ratio. For example, 7680x4320 has 33177600
                                // pixels, so the ratio is 0.25 and the scale 0.5, giving 3840x2160
                                // before normalizeDimension.
                                float scale = (float) Math.sqrt((double) 8294400L / (double) pixels);
                                width = TimelineView.normalizeDimension(Math.round((float) width * scale));
                                height = TimelineView.normalizeDimension(Math.round((float) height * scale));
                                editor.showStatusMessage("Resolution capped to " + width + "x" + height);
                            } else {
                                editor.showStatusMessage("Resolution " + width + "x" + height);
                            }

                            editor.customWidth = width;
                            editor.customHeight = height;
                            editor.customResolution = true;
                            // Custom sizes select the last entry of the size presets.
                            editor.sizeIndex = editor.getSizePresets().length - 1;
                            editor.prepareForExport(true);
                            editor.invalidate();
                        } catch (NumberFormatException e) {
                            editor.showStatusMessage("Invalid resolution");
                        }
                    }
                }
            }
        }
    }
}
