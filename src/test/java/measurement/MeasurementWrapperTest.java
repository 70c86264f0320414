/*
 * Checks a wrapper whose Kotlin suspend functions answer with what MeasurementManager answers,
 * driven from Java with a hand-made Continuation. A Robolectric shadow replaces the manager's
 * methods, records the URI each call gives it, and answers with a set value, a set exception, or
 * nothing until the test answers later. The steps cover a value returned at once, a registration
 * that yields Unit, an error rethrown as the same object, a late answer resuming the frame, and a
 * deletion that is refused.
 */
package measurement;

import static org.junit.Assert.*;

import android.adservices.measurement.MeasurementManager;
import android.net.Uri;
import android.os.OutcomeReceiver;
import android.view.InputEvent;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeasurementWrapperTest.Platform.class)
public class MeasurementWrapperTest {
    /** The platform service is there but has nothing behind it here: this one records and answers. */
    @Implements(MeasurementManager.class)
    public static class Platform {
        static Object answer; // a value, an Exception, or null to answer later through pending
        /**
         * These fields are static, so each step sets answer before its call and reads asked after
         * it.
         */
        static Uri asked;
        static OutcomeReceiver pending;

        static void reply(Uri uri, Executor e, OutcomeReceiver r) {
            asked = uri;
            if (answer == null) pending = r;
            else e.execute(() -> { if (answer instanceof Exception) r.onError((Exception) answer); else r.onResult(answer); });
        }

        @Implementation
        protected void getMeasurementApiStatus(Executor e, OutcomeReceiver<Integer, Exception> r) {
            // No URI is involved here, so asked becomes null.
            reply(null, e, r);
        }

        @Implementation
        protected void registerSource(Uri uri, InputEvent ev, Executor e, OutcomeReceiver<Object, Exception> r) {
            reply(uri, e, r);
        }

        @Implementation
        protected void registerTrigger(Uri uri, Executor e, OutcomeReceiver<Object, Exception> r) {
            reply(uri, e, r);
        }
    }

    @Test
    public void wrapperAnswersWhatThePlatformAnswers() {
        MeasurementWrapper w = new MeasurementWrapper(RuntimeEnvironment.getApplication());
        Object[] resumed = new Object[1];
        // Seen from Java, a suspend function takes this Continuation last and returns either its
        // result or COROUTINE_SUSPENDED, and in the second case it resumes the frame later.
        Continuation<Object> frame = new Continuation<Object>() {
            public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            public void resumeWith(Object result) { resumed[0] = result; }
        };
        Uri source = Uri.parse("https://ads.test/source"), trigger = Uri.parse("https://ads.test/trigger");

        Platform.answer = MeasurementManager.MEASUREMENT_API_STATE_ENABLED;
        assertEquals(MeasurementManager.MEASUREMENT_API_STATE_ENABLED, w.getApiStatus(frame));
        // A registration's own result object is not handed on.
        Platform.answer = "registered";
        assertSame(Unit.INSTANCE, w.registerSource(source, null, frame));
        assertEquals(source, Platform.asked);
        IllegalStateException off = new IllegalStateException("off");
        Platform.answer = off;
        assertSame(off, assertThrows(IllegalStateException.class, () -> w.registerTrigger(trigger, frame)));
        assertEquals(trigger, Platform.asked);
        // An answer that comes after the call returned reaches the caller's frame.
        Platform.answer = null;
        // With no answer, the receiver waits in pending and the call reports COROUTINE_SUSPENDED.
        // Later, onResult delivers "late" through resumeWith.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), w.registerTrigger(trigger, frame));
        Platform.pending.onResult("late");
        assertEquals("late", resumed[0]);
        assertThrows(UnsupportedOperationException.class, () -> w.deleteRegistrations(new DeletionRequest(), frame));
    }
}
