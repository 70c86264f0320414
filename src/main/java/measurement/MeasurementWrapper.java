package measurement;

import android.adservices.measurement.MeasurementManager;
import android.content.Context;
import android.net.Uri;
import android.view.InputEvent;

import androidx.media3.exoplayer.audio.p;

import async.ContinuationHandle;

import core.UnitValue;

import frames.SuspendFrame;

import receivers.ContinuationReceiver;

import shared.SharedUtils;

import suspend.SuspendMarker;

/**
 * Adapts MeasurementManager's callback calls into suspend-style calls. Each returns either
 * SuspendMarker.COROUTINE_SUSPENDED or a finished value once the ContinuationReceiver resumes the
 * handle.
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

    public Object deleteRegistrations(DeletionRequest deletionRequest, SuspendFrame frame) {
        // The handle wraps the intercepted frame. prepare() runs before any work, in the same
        // order as in every other method here.
        ContinuationHandle cancellable = new ContinuationHandle(1, SharedUtils.intercepted(frame));
        cancellable.prepare();
        p.r();
        throw null;
    }

    public Object getApiStatus(SuspendFrame frame) {
        ContinuationHandle cancellable = new ContinuationHandle(1, SharedUtils.intercepted(frame));
        cancellable.prepare();
        // The handle's result is returned as is, so the status value reaches the caller.
        this.manager.getMeasurementApiStatus(new androidx.media3.exoplayer.offline.a_2(), new ContinuationReceiver(cancellable));
        return cancellable.getResult();
    }

    public Object registerSource(Uri uri, InputEvent inputEvent, SuspendFrame frame) {
        ContinuationHandle cancellable = new ContinuationHandle(1, SharedUtils.intercepted(frame));
        cancellable.prepare();
        this.manager.registerSource(uri, inputEvent, new androidx.media3.exoplayer.offline.a_2(), new ContinuationReceiver(cancellable));
        Object result = cancellable.getResult();
        // The suspension marker passes through unchanged so the caller suspends. Any finished
        // value is replaced by UnitValue.INSTANCE, so callers never see the manager's result
        // object.
        return result == SuspendMarker.COROUTINE_SUSPENDED ? result : UnitValue.INSTANCE;
    }

    public Object registerTrigger(Uri uri, SuspendFrame frame) {
        ContinuationHandle cancellable = new ContinuationHandle(1, SharedUtils.intercepted(frame));
        cancellable.prepare();
        this.manager.registerTrigger(uri, new androidx.media3.exoplayer.offline.a_2(), new ContinuationReceiver(cancellable));
        Object result = cancellable.getResult();
        return result == SuspendMarker.COROUTINE_SUSPENDED ? result : UnitValue.INSTANCE;
    }

    public Object registerWebSource(WebSourceRequest webSourceRequest, SuspendFrame frame) {
        ContinuationHandle cancellable = new ContinuationHandle(1, SharedUtils.intercepted(frame));
        cancellable.prepare();
        p.B();
        throw null;
    }

    public Object registerWebTrigger(WebTriggerRequest webTriggerRequest, SuspendFrame frame) {
        ContinuationHandle cancellable = new ContinuationHandle(1, SharedUtils.intercepted(frame));
        cancellable.prepare();
        p.D();
        throw null;
    }
}
