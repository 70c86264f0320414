// Stand-in for the consent SDK's request-time log: f info updates, i form loads.
package com.google.android.gms.internal.consent_sdk;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public final class c0 {
    public final AtomicReference f = new AtomicReference(new ConcurrentLinkedQueue()), i = new AtomicReference(new ConcurrentLinkedQueue());
}
