/*
 * Runs one of two MainActivity jobs picked by mode. Mode 0 calls loadInterstitialAd. Any other
 * mode fetches consentInformation for the activity and keeps it in consentInfo, sets its g flag
 * under lock d, stores fresh f_2 parameters and queues the current time. It then starts an i_2
 * update task with two ConsentHandlers on the component's executor and calls initializeAds if
 * consentInfo.a() already holds.
 */
package app.editor;

import com.google.android.gms.internal.consent_sdk.b3_2;
import com.google.android.gms.internal.consent_sdk.e7;
import com.brirorio.movora.MainActivity;

import java.util.Queue;
import java.util.concurrent.Executor;

import c3.i_2;
import z2.f_2;

public final class MainActivityTask implements Runnable{
    public final int mode;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch ( this.mode ) {
            case 0:
                MainActivity activity = this.activity;
                activity.loadInterstitialAd();
                return;
            default:
                final MainActivity activity2 = this.activity;
                b3_2 consentInformation = (b3_2) ((e7) com.google.android.gms.internal.consent_sdk.d.c( activity2 ).h).c();
                activity2.consentInfo = consentInformation;
                f_2 parameters = new f_2();
                ConsentHandler consentHandler = new ConsentHandler( activity2 );
                ConsentHandler consentHandler2 = new ConsentHandler( activity2 );
                synchronized ( consentInformation.d ) {
                    consentInformation.g = true;
                }
                // Kept in i so that ConsentRetryListener reuses these same parameters when it
                // starts a retry.
                consentInformation.i = parameters;
                ( (Queue) consentInformation.f.f.get() ).add( Long.valueOf( System.currentTimeMillis() ) );
                com.google.android.gms.internal.consent_sdk.d component = consentInformation.b;
                component.getClass();
                i_2 updateTask = new i_2( component, activity2, parameters, consentHandler, consentHandler2, 1 );
                ( (Executor) component.c ).execute( updateTask );
                // a() is checked right after the task is handed off, so it may still reflect the
                // state before this update.
                if ( activity2.consentInfo.a() ) {
                    activity2.initializeAds();
                    return;
                }
                return;
        }
    }
}
