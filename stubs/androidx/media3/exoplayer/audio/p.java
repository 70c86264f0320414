// Stands in for the helper that reports a measurement request this build cannot make.
package androidx.media3.exoplayer.audio;

public final class p {
    public static void r() {
        throw new UnsupportedOperationException("deletion registrations");
    }

    public static void B() {
        throw new UnsupportedOperationException("web source");
    }

    public static void D() {
        throw new UnsupportedOperationException("web trigger");
    }
}
