// Stands in for the platform-callback adapter that resumes a suspended call.
package receivers;

import android.os.OutcomeReceiver;
import async.ContinuationHandle;

public final class ContinuationReceiver implements OutcomeReceiver {
    final ContinuationHandle handle;
    public ContinuationReceiver(ContinuationHandle handle) { this.handle = handle; }
    public void onResult(Object result) { handle.resume(result, null); }
    public void onError(Throwable error) { handle.resume(null, error); }
}
