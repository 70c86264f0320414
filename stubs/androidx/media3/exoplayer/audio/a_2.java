// Stand-in for media3's outlined API-33 helper (a_2) that registers a back callback.
package androidx.media3.exoplayer.audio;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class a_2 {
    public static void l(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
