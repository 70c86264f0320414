// Stands in for the diagnostics helper that reports a walk past the end.
package diagnostics;

import java.util.NoSuchElementException;

public final class Logger {
    public static void noSuchElement() {
        throw new NoSuchElementException();
    }
}
