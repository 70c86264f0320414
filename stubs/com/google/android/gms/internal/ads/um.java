// Stand-in for the ads SDK's flag readers: a and b read one flag with r(), a(flag) reads any.
package com.google.android.gms.internal.ads;

public final class um {
    public static final um a = new um(sl.bg), b = new um(sl.pool);
    final sl f;
    public um(sl f) { this.f = f; }
    public Object r() { return f.v; }
    public Object a(Object flag) { return ((sl) flag).v; }
}
