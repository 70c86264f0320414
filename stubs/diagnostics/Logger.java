// Stands in for the diagnostics helper that reports a walk past the end.
package diagnostics;

public final class Logger {
    public static void noSuchElement() { throw new java.util.NoSuchElementException(); }
}
