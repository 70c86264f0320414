// Stand-in for the consent SDK's form configuration.
package com.google.android.gms.internal.consent_sdk;

public final class s_2 {}
