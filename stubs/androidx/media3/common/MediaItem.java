// Stand-in for media3's MediaItem: one playable URI; an image item also has the time it shows for.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;
    public long imageDurationMs;

    public MediaItem(Uri uri) { this.uri = uri; }

    public static MediaItem fromUri(Uri uri) { return new MediaItem(uri); }

    public static MediaItem fromUri(String uri) { return new MediaItem(Uri.parse(uri)); }

    public static final class Builder {
        public Uri uri;
        public long imageMs;

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        public Builder setImageDurationMs(long ms) { imageMs = ms; return this; }

        public MediaItem build() {
            MediaItem item = new MediaItem(uri);
            item.imageDurationMs = imageMs;
            return item;
        }
    }
}
