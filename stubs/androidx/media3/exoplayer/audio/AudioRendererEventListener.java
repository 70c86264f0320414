// Stand-in for media3's AudioRendererEventListener and its EventDispatcher.
package androidx.media3.exoplayer.audio;

public interface AudioRendererEventListener {
    final class EventDispatcher {
        // The app never builds a dispatcher, so there is nothing to dispatch to.
        public static void k(EventDispatcher dispatcher, int value) {}
    }
}
