// Stands in for the platform-callback adapter that resumes a suspended call.
package receivers;

import android.os.OutcomeReceiver;

import async.ContinuationHandle;

public final class ContinuationReceiver implements OutcomeReceiver {
    public final ContinuationHandle handle;

    public ContinuationReceiver(ContinuationHandle handle) {
        this.handle = handle;
    }

    @Override
    public void onResult(Object result) {
        handle.resume(result, null);
    }

    @Override
    public void onError(Throwable error) {
        handle.resume(null, error);
    }
}
