/*
 * Receives the result of an interstitial ad load for MainActivity. On success it stores the ad,
 * clears adRequestPending, records the load time, resets the retry interval to 30 s and attaches
 * an x91 listener through the ad's remote object. On failure it clears the ad state and, when ads
 * are initialized, consentInfo.a() holds and the activity is still alive, reposts adTimeoutTask
 * after the current interval and doubles the interval for next time.
 */
package app.editor;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import c1.k0_2;
import c1.u2_2;
import i1.a_2;
import i1.b_2;

import com.google.android.gms.internal.ads.oq;
import com.google.android.gms.internal.ads.x91;
import com.google.android.gms.internal.consent_sdk.b3_2;
import com.brirorio.movora.MainActivity;

import v0.k_2;

public final class InterstitialLoadCallback extends b_2{
    public final MainActivity activity;
    public final boolean testMode;

    public InterstitialLoadCallback(MainActivity mainActivity, boolean testMode) {
        this.activity = mainActivity;
        this.testMode = testMode;
    }

    @Override
    public final void f(Object obj) {
        oq interstitial = (oq) ((a_2)obj);
        MainActivity mainActivity = this.activity;
        mainActivity.interstitialAd = interstitial;
        mainActivity.adRequestPending = false;
        mainActivity.adStartedAt = System.currentTimeMillis();
        // Success resets the backoff, so the next failure waits 30 s again.
        mainActivity.interstitialIntervalMs = 30000;
        x91 listener = new x91();
        interstitial.getClass();
        try {
            k0_2 remoteAd = interstitial.c;
            if (remoteAd != null) {
                remoteAd.R0( new u2_2( listener ) );
            }
        } catch (RemoteException e) {
            // A RemoteException is only logged, and the ad stays stored.
            h1.i_2.i( "#007 Could not call remote method.", e );
        }
        Log.i( "MovoraAds", "Interstitial loaded (" + ( this.testMode ? "test" : "release" ) + ")" );
    }

    @Override
    public final void c(k_2 error) {
        MainActivity mainActivity = this.activity;
        mainActivity.interstitialAd = null;
        mainActivity.adRequestPending = false;
        mainActivity.adStartedAt = 0;
        Log.w( "MovoraAds", "Interstitial failed to load: " + error.b + " " + ( (String) error.c ) + " / " + error.f );
        MainActivityTask mainActivityTask = mainActivity.adTimeoutTask;
        Handler handler = mainActivity.mainHandler;
        if ( mainActivity.adsInitialized) {
            b3_2 consentInformation = mainActivity.consentInfo;
            if ( consentInformation != null && consentInformation.a() && !mainActivity.isFinishing() && !mainActivity.isDestroyed() ) {
                long delay = mainActivity.interstitialIntervalMs;
                // The wait uses the old interval, and the doubled value, kept within 30–300 s, is
                // for the next failure. Starting from 30000, successive failures wait 30, 60, 120,
                // 240, then 300 s each time.
                mainActivity.interstitialIntervalMs = Math.min( 300000, Math.max( 30000, delay * 2 ) );
                // Removing first leaves at most one pending retry on the handler when failures
                // repeat.
                handler.removeCallbacks( mainActivityTask );
                handler.postDelayed( mainActivityTask, delay );
                Log.i( "MovoraAds", "Interstitial retry scheduled in " + delay + " ms" );
            }
        }
    }
}
