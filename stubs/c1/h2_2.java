// Stand-in for the ads SDK's off-thread initialisation runnable (codes 0 and 1 both initialise).
package c1;

public final class h2_2 implements Runnable {
    final j2_2 a;
    public h2_2(j2_2 a, int b) { this.a = a; }
    public void run() { a.c(); }
}
