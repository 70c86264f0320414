// Stand-in for the consent SDK's posted privacy-options error (codes 0 to 3).
package com.google.android.gms.internal.consent_sdk;

import app.editor.ConsentCallback;
import consent.ConsentError;

public final class p implements Runnable {
    static final String[] M = {"No consent information.", "No privacy options form is available.", "Privacy options form is not required.", "No privacy options form is loaded."};
    final ConsentCallback a;
    final int b;
    public p(ConsentCallback a, int b) {
        this.a = a;
        this.b = b;
    }
    public void run() { a.onConsentResult(new ConsentError(b, M[b])); }
}
