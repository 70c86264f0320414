// Stands in for the caller's continuation.
package frames;

public interface SuspendFrame {
    // Called once with the value, or with error non-null.
    void resumeWith(Object value, Throwable error);
}
