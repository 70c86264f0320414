package app.editor;

/**
 * An entry of the music and sounds library: a bundled asset (assetPath) or a file (path), such as
 * a voice recording.
 */
public final class LibrarySound {
    public final String name;
    public final String title;
    public final String assetPath;
    public final String path;
    public final String collection;
    public final float duration;
    public final int sampleRate;
    public final boolean soundEffect;
    public final boolean recorded;

    public LibrarySound(String name, String title, String assetPath, String path, String collection, float duration, int sampleRate, boolean soundEffect, boolean recorded) {
        this.name = name;
        this.title = title;
        this.assetPath = assetPath;
        this.path = path;
        this.collection = collection;
        this.duration = duration;
        this.sampleRate = sampleRate;
        this.soundEffect = soundEffect;
        this.recorded = recorded;
    }
}
