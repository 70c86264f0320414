// Stand-in for the ads SDK's full-screen content callback: a clicked, b dismissed, d failed to show, e impression, g shown.
package v0;

import f1.i_2;

public abstract class s_2 {
    public void a() {}
    public void b() {}
    public void d(i_2 error) {}
    public void e() {}
    public void g() {}
}
