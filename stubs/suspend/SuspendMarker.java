// Stands in for the coroutine runtime's suspension marker.
package suspend;

public final class SuspendMarker {
    public static final Object COROUTINE_SUSPENDED = new Object();
}
