package app.editor;

/**
 * An audio layer on the timeline, from startTime for duration seconds. A file-backed layer plays
 * path through a MediaPlayer; any other is mixed from samples at sampleRate.
 */
public final class AudioLayer {
    public String title = "";
    public String path;
    public short[] samples;
    public int sampleRate = 44100;
    public float startTime;
    public float duration;
    public float sourceOffset;
    public float sourceDuration;
    public float volume = 1.0f;
    public boolean looping;
    public boolean fileBacked;
    public boolean loaded;
    public int id;
}
