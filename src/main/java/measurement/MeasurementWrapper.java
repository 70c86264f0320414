package measurement;

import android.adservices.measurement.MeasurementManager;
import android.content.Context;
import android.net.Uri;
import android.view.InputEvent;

import androidx.media3.exoplayer.audio.p;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.CancellableContinuationImpl;

import receivers.ContinuationReceiver;

/**
 * Adapts MeasurementManager's callback calls into suspend-style calls. Each returns either
 * COROUTINE_SUSPENDED or a finished value once the ContinuationReceiver resumes the
 * continuation.
 */
public final class MeasurementWrapper {
    public final MeasurementManager manager;

    public MeasurementWrapper(Context context) {
        Object systemService = context.getSystemService(MeasurementManager.class);
        // getClass() throws NullPointerException when the service is unavailable, so manager is
        // never stored as null.
        systemService.getClass();
        this.manager = (MeasurementManager) systemService;
    }

    public Object deleteRegistrations(DeletionRequest deletionRequest, Continuation frame) {
        // The continuation wraps the intercepted frame. initCancellability() runs before any work, in the same
        // order as in every other method here.
        CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(frame), 1);
        cancellable.initCancellability();
        p.r();
        throw null;
    }

    public Object getApiStatus(Continuation frame) {
        CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(frame), 1);
        cancellable.initCancellability();
        // The continuation's result is returned as is, so the status value reaches the caller.
        this.manager.getMeasurementApiStatus(new androidx.media3.exoplayer.offline.a_2(), new ContinuationReceiver(cancellable));
        return cancellable.getResult();
    }

    public Object registerSource(Uri uri, InputEvent inputEvent, Continuation frame) {
        CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(frame), 1);
        cancellable.initCancellability();
        this.manager.registerSource(uri, inputEvent, new androidx.media3.exoplayer.offline.a_2(), new ContinuationReceiver(cancellable));
        Object result = cancellable.getResult();
        // The suspension marker passes through unchanged so the caller suspends. Any finished
        // value is replaced by Unit.INSTANCE, so callers never see the manager's result
        // object.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public Object registerTrigger(Uri uri, Continuation frame) {
        CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(frame), 1);
        cancellable.initCancellability();
        this.manager.registerTrigger(uri, new androidx.media3.exoplayer.offline.a_2(), new ContinuationReceiver(cancellable));
        Object result = cancellable.getResult();
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public Object registerWebSource(WebSourceRequest webSourceRequest, Continuation frame) {
        CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(frame), 1);
        cancellable.initCancellability();
        p.B();
        throw null;
    }

    public Object registerWebTrigger(WebTriggerRequest webTriggerRequest, Continuation frame) {
        CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(frame), 1);
        cancellable.initCancellability();
        p.D();
        throw null;
    }
}
