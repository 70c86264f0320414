package app.editor;

/**
 * One piece of the main timeline: the media file at index track in clips, played from start to
 * end seconds of its source at speed. position is where it begins on the timeline.
 */
public final class Clip {
    public int track;
    public float start;
    public float end;
    public float speed = 1.0f;
    public float volume = 1.0f;
    public float position;

    public Clip(int track, float start, float end) {
        this.track = track;
        this.start = start;
        this.end = end;
    }

    public final float length() {
        return Math.max(0.0f, end - start) / Math.max(0.05f, speed);
    }
}
