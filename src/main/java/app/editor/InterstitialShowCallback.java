/*
 * Logs interstitial events for MainActivity. The callbacks that log dismissal and show failure
 * both run the continuation, so the requested action goes ahead either way. The one that logs the
 * ad being shown records the time in lastInterstitialShownAt.
 */
package app.editor;

import android.content.Context;
import android.util.Log;

import androidx.emoji2.text.l_2;

import com.brirorio.movora.MainActivity;

import f1.i_2;
import v0.s_2;

public final class InterstitialShowCallback extends s_2{
    public final MainActivity activity;
    public final l_2 continuation;

    public InterstitialShowCallback(MainActivity mainActivity, l_2 continuation) {
        this.activity = mainActivity;
        this.continuation = continuation;
    }

    @Override
    public final void a() {
        Log.i( "MovoraAds", "Interstitial clicked" );
    }

    @Override
    public final void b() {
        Log.i( "MovoraAds", "Interstitial dismissed; continuing requested action" );
        this.continuation.run();
    }

    @Override
    public final void d(i_2 error) {
        Log.w( "MovoraAds", "Interstitial failed to show: " + error.b + " " + ( (String) error.c ) );
        this.continuation.run();
    }

    @Override
    public final void e() {
        Log.i( "MovoraAds", "Interstitial impression recorded" );
    }

    @Override
    public final void g() {
        MainActivity mainActivity = this.activity;
        mainActivity.lastInterstitialShownAt = System.currentTimeMillis();
        // The timestamp is also written to the movora_ads preferences with apply(), which saves
        // asynchronously, so the value is still there after a restart.
        mainActivity.getSharedPreferences("movora_ads", Context.MODE_PRIVATE).edit().putLong("last_interstitial_shown_at", mainActivity.lastInterstitialShownAt).apply();
        Log.i( "MovoraAds", "Interstitial shown" );
    }

}
