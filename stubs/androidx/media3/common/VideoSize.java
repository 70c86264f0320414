// Stand-in for media3's VideoSize.
package androidx.media3.common;

public final class VideoSize {
    public static final VideoSize UNKNOWN = new VideoSize(0, 0);
    /**
     * Only width and height are kept; media3 also has pixelWidthHeightRatio, which its
     * two-argument constructor sets to 1.
     */
    public final int width, height;

    public VideoSize(int width, int height) { this.width = width; this.height = height; }
}
