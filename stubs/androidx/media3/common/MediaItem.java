// Stand-in for media3's MediaItem: one playable URI.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;

    public MediaItem(Uri uri) { this.uri = uri; }

    public static MediaItem fromUri(Uri uri) { return new MediaItem(uri); }

    public static MediaItem fromUri(String uri) { return new MediaItem(Uri.parse(uri)); }
}
