/*
 * Handles the outcome of a consent step for one activity. Index 0 reports a privacy-options error
 * and any other index reports a consent-form error. In both cases it then calls resetAdState on
 * the activity, whether or not an error occurred.
 */
package app.editor;

import android.util.Log;

import com.brirorio.movora.MainActivity;

import consent.ConsentError;

public final class ConsentCallback {
    public final int index;
    public final MainActivity activity;

    public ConsentCallback(MainActivity mainActivity, int n) {
        this.index = n;
        this.activity = mainActivity;
    }

    /**
     * A null error counts as success and logs nothing. A non-null error is logged with its message
     * and code as a warning before the reset.
     */
    public final void onConsentResult(ConsentError error) {
        MainActivity mainActivity;
        switch (this.index) {
            case 0: {
                mainActivity = this.activity;
                if (error != null) {
                    Log.w("MovoraAds", "Privacy options error: " + error.message + " " + error.code);
                }
                mainActivity.resetAdState();
                break;
            }
            default: {
                mainActivity = this.activity;
                if (error != null) {
                    Log.w("MovoraAds", "Consent form error: " + error.message + " " + error.code);
                }
                mainActivity.resetAdState();
                break;
            }
        }
    }
}
