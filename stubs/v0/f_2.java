// Stand-in for the ads SDK's ad request, built from an e_2.
package v0;

public final class f_2 {
    public final e_2 a;

    public f_2(e_2 a) {
        this.a = a;
    }
}
