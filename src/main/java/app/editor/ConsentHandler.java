/*
 * Callback for a consent information update. The error path logs the error's two fields under the
 * MovoraAds tag and resets the activity's ad state. The success path refreshes the privacy button.
 * It then either passes a null result straight to a ConsentCallback, or assembles and loads a
 * consent form through the Google consent SDK's internal objects, with handlers built around that
 * same callback. After either branch, ads are initialised only when the activity's consentInfo
 * check returns true.
 */
package app.editor;

import android.util.Log;

import com.google.android.gms.internal.consent_sdk.b3_2;
import com.google.android.gms.internal.consent_sdk.b6;
import com.google.android.gms.internal.consent_sdk.e7;
import com.google.android.gms.internal.consent_sdk.p1_2;
import com.brirorio.movora.MainActivity;

import d3.a_2;
import d3.b_2;
import d3.c_2;

import java.util.Queue;

public final class ConsentHandler implements b_2, a_2 {
    public final MainActivity activity;

    public ConsentHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(c_2 error) {
        Log.w("MovoraAds", "Consent update error: " + error.b + " " + error.a);
        activity.resetAdState();
    }

    @Override
    public void b() {
        MainActivity activity = this.activity;
        activity.updatePrivacyButton();
        // One callback instance serves the immediate path and both form handlers, so the consent
        // result is handled in one place.
        ConsentCallback callback = new ConsentCallback(activity, 1);
        com.google.android.gms.internal.consent_sdk.d consent = com.google.android.gms.internal.consent_sdk.d.c(activity);
        if (((b3_2) ((e7) consent.h).c()).a()) {
            callback.onConsentResult(null);
        } else {
            ((Queue) ((com.google.android.gms.internal.consent_sdk.c0) ((e7) consent.g).c()).i.get())
                    .add(System.currentTimeMillis());
            com.google.android.gms.internal.consent_sdk.r_2 formLoader = (com.google.android.gms.internal.consent_sdk.r_2) ((e7) consent.e)
                    .c();
            com.google.android.gms.internal.consent_sdk.h0_2.a();
            com.google.android.gms.internal.consent_sdk.q_2 onLoaded = new com.google.android.gms.internal.consent_sdk.q_2(activity,
                    callback);
            b6 onFailed = new b6(2, callback);
            com.google.android.gms.internal.consent_sdk.h0_2.a();
            com.google.android.gms.internal.consent_sdk.s_2 formConfig = (com.google.android.gms.internal.consent_sdk.s_2) formLoader.c.get();
            if (formConfig == null) {
                // Without a form configuration nothing is built, and the failure handler built
                // around the callback receives an error with code 3.
                onFailed.b(new p1_2(3, "No available form can be built.").a());
            } else {
                com.google.android.gms.internal.consent_sdk.c_2 component = (com.google.android.gms.internal.consent_sdk.c_2) formLoader.a.c();
                com.google.android.gms.internal.consent_sdk.d graph = component.e;
                b6 contextSource = (b6) graph.b;
                e7 webViewProvider = e7.a(new b6(4, contextSource));
                b6 configSource = new b6(8, formConfig);
                b6 formDelegate = new b6(7);
                b6 appSource = (b6) graph.b;
                e7 handlerProvider = (e7) graph.f;
                com.google.android.gms.internal.consent_sdk.g_2 executorSource = (com.google.android.gms.internal.consent_sdk.g_2) graph.i;
                e7 consentProvider = (e7) graph.c;
                c1.n_2 clientFactory = new c1.n_2(appSource, webViewProvider, handlerProvider, executorSource, formDelegate,
                        consentProvider);
                com.google.android.gms.internal.consent_sdk.q_2 webViewFactory = new com.google.android.gms.internal.consent_sdk.q_2(
                        webViewProvider, clientFactory);
                e7 loaderProvider = (e7) graph.d;
                e7 timingProvider = (e7) graph.g;
                e7 formProvider = e7.a(new com.google.android.gms.internal.consent_sdk.n_2(appSource, loaderProvider,
                        webViewProvider, consentProvider, configSource, webViewFactory, timingProvider));
                // The form delegate may only be bound once
                if (formDelegate.f != null) {
                    // This early return also skips the ad initialisation check at the end of the
                    // method.
                    a4.a_2.m();
                    return;
                }
                formDelegate.f = formProvider;
                com.google.android.gms.internal.consent_sdk.m form = (com.google.android.gms.internal.consent_sdk.m) formDelegate.c();
                form.n = true;
                // Loading starts with the handler pair built above; the load handler holds both
                // the activity and the callback.
                form.b(onLoaded, onFailed);
            }
        }
        // This check runs whichever branch was taken, unless the duplicate-binding return fired
        // first.
        if (activity.consentInfo.a()) {
            activity.initializeAds();
        }
    }
}
