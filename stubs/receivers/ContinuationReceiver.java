// Stands in for the platform-callback adapter that resumes a suspended call.
package receivers;

import android.os.OutcomeReceiver;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

public final class ContinuationReceiver implements OutcomeReceiver {
    final Continuation continuation;
    public ContinuationReceiver(Continuation continuation) { this.continuation = continuation; }
    public void onResult(Object result) { continuation.resumeWith(result); }
    public void onError(Throwable error) { continuation.resumeWith(ResultKt.createFailure(error)); }
}
