// Stand-in for the ads SDK's initialisation-complete hook (code 0 finishes the manager's init).
package c1;

public final class i2_2 implements Runnable {
    final int a;
    final j2_2 b;
    public i2_2(int a, j2_2 b) {
        this.a = a;
        this.b = b;
    }
    public void run() {
        if (a == 0) b.k();
    }
}
