package app.editor;

/**
 * What getTrack returns: the media file of a timeline track (ClipItem under another name).
 */
public final class MediaItem2 extends ClipItem {
}
