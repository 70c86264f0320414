/*
 * On a click, fetches formManager and consentInformation for the activity and ends in one of three
 * ways: it posts a p carrying the ConsentCallback and a numeric code through h0_2.a, it hands the
 * activity and callback to a presenter, or it starts an i_2 update task on the component's
 * executor. When none of these starts work, it logs a warning with the two values it read from
 * consentInformation.
 */
package app.editor;

import android.util.Log;
import android.view.View;

import com.google.android.gms.internal.consent_sdk.b3_2;
import com.google.android.gms.internal.consent_sdk.e2_2;
import com.google.android.gms.internal.consent_sdk.e7;
import com.brirorio.movora.MainActivity;

import java.util.concurrent.Executor;

import c3.i_2;
import z2.f_2;

public final class ConsentRetryListener implements View.OnClickListener{
    public final MainActivity activity;

    public ConsentRetryListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        final MainActivity activity = this.activity;
        // The same callback object receives whichever result this click produces.
        ConsentCallback consentCallback = new ConsentCallback( activity, 0 );
        com.google.android.gms.internal.consent_sdk.r_2 formManager = (com.google.android.gms.internal.consent_sdk.r_2) ( (e7) com.google.android.gms.internal.consent_sdk.d.c( activity ).e ).c();
        // getClass() throws NullPointerException when formManager is null, before any result is
        // posted.
        formManager.getClass();
        com.google.android.gms.internal.consent_sdk.h0_2.a();
        b3_2 consentInformation = (b3_2) ( (e7) com.google.android.gms.internal.consent_sdk.d.c( activity ).h ).c();
        // With no consentInformation, code 0 is posted and nothing else runs.
        if ( consentInformation == null ) {
            com.google.android.gms.internal.consent_sdk.h0_2.a.post( new com.google.android.gms.internal.consent_sdk.p( consentCallback, 0 ) );
            return;
        }
        // Entered when c.c holds a value or b() returns 2; every other case falls through to
        // posting code 1 below.
        if ( consentInformation.c.c.get() != null || consentInformation.b() == 2 ) {
            // A b() of 2 wins over a present c.c value and posts code 2 without consulting the
            // presenter.
            if ( consentInformation.b() == 2 ) {
                com.google.android.gms.internal.consent_sdk.h0_2.a.post( new com.google.android.gms.internal.consent_sdk.p( consentCallback, 2 ) );
                return;
            }
            com.google.android.gms.internal.consent_sdk.m presenter = (com.google.android.gms.internal.consent_sdk.m) formManager.d.get();
            // A missing presenter posts code 3 instead of presenting.
            if ( presenter == null ) {
                com.google.android.gms.internal.consent_sdk.h0_2.a.post( new com.google.android.gms.internal.consent_sdk.p( consentCallback, 3 ) );
                return;
            }
            // The presenter is called directly rather than posted, and formManager.b then runs a
            // j_2 with mode 1 for formManager.
            presenter.a( activity, consentCallback );
            formManager.b.execute( new com.google.android.gms.internal.consent_sdk.j_2( 1, formManager ) );
            return;
        }
        // Code 1 is posted before the retry decision, so the callback gets it whether or not a
        // retry starts.
        com.google.android.gms.internal.consent_sdk.h0_2.a.post( new com.google.android.gms.internal.consent_sdk.p( consentCallback, 1 ) );
        if ( consentInformation.c() ) {
            boolean retrying;
            synchronized ( consentInformation.e ) {
                retrying = consentInformation.h;
            }
            // Setting h under lock e means a later click that reads it as true skips the retry and
            // reaches the warning.
            if ( !retrying ) {
                synchronized ( consentInformation.e ) {
                    consentInformation.h = true;
                }
                com.google.android.gms.internal.consent_sdk.d component = consentInformation.b;
                f_2 parameters = consentInformation.i;
                e2_2 firstListener = new e2_2( consentInformation );
                e2_2 secondListener = new e2_2( consentInformation );
                component.getClass();
                // The task reuses the parameters stored in i, the same ones MainActivityTask
                // stores when it starts the first update, and reports through two e2_2 listeners
                // bound to consentInformation.
                i_2 updateTask = new i_2( component, activity, parameters, firstListener, secondListener, 1 );
                ( (Executor) component.c ).execute( updateTask );
                return;
            }
        }
        // Reached when c() is false or h was already true; both values are read again here, so the
        // log shows their state at logging time.
        boolean updateCalled = consentInformation.c();
        boolean retrying;
        synchronized ( consentInformation.e ) {
            retrying = consentInformation.h;
        }
        Log.w( "UserMessagingPlatform", "Retry request is not executed. consentInfoUpdateHasBeenCalled=" + updateCalled + ", retryRequestIsInProgress=" + retrying );
    }
}
