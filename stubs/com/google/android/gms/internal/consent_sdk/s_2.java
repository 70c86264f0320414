// Stand-in for the consent SDK's form configuration; the update stores one when a form is available.
package com.google.android.gms.internal.consent_sdk;

public final class s_2 {
}
