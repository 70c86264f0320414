// Stand-in for the ads SDK's off-thread initialisation runnable (codes 0 and 1 both initialise).
package c1;

public final class h2_2 implements Runnable {
    public final j2_2 a;
    public final int b;

    public h2_2(j2_2 a, int b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        a.c();
    }
}
