// Stand-in for the ads SDK's load error (b code, c message, f domain).
package v0;

public final class k_2 {
    public final int b;
    public final Object c;
    public final String f;
    public k_2(int b, Object c, String f) {
        this.b = b;
        this.c = c;
        this.f = f;
    }
}
