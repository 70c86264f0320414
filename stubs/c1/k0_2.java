// Stand-in for the ads SDK's remote interstitial, which takes the paid-event listener.
package c1;

import android.os.RemoteException;

public final class k0_2 {
    public void R0(u2_2 l) throws RemoteException {}
}
