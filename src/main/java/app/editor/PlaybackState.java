/*
 * Mutable holder for two flags and an int value.
 */
package app.editor;

public final class PlaybackState {
    public boolean enabled;
    public boolean visible;
    public int value;
}
