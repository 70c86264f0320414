// Stand-in for the ads SDK's helper: a listener object and an index-error thrower.
package com.google.android.gms.internal.ads;

public final class x91 {
    public static void g(String message) { throw new IndexOutOfBoundsException(message); }
}
