// Stand-in for the ads SDK's interstitial load callback: f(ad) loaded, c(error) failed.
package i1;

import v0.k_2;

public abstract class b_2 {
    public abstract void f(Object ad);
    public abstract void c(k_2 error);
}
