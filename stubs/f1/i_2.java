// Stand-in for the ads SDK's show error (b code, c message).
package f1;

public final class i_2 {
    public final int b;
    public final Object c;
    public i_2(int b, Object c) {
        this.b = b;
        this.c = c;
    }
}
