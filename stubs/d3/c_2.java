// Stand-in for the consent SDK's info-update error (b code, a message).
package d3;

public final class c_2 {
    public final int b;
    public final String a;
    public c_2(int b, String a) {
        this.b = b;
        this.a = a;
    }
}
