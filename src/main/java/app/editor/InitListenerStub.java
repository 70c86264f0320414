package app.editor;

import android.util.Log;

import c1.InitListener;

import com.brirorio.movora.MainActivity;

/** Told by the ads manager when initialisation completes: marks ads ready and loads the first interstitial. */
public final class InitListenerStub implements InitListener {
    public final MainActivity activity;

    public InitListenerStub(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInitComplete() {
        activity.adInitInProgress = false;
        activity.adsInitialized = true;
        Log.i("MovoraAds", "Ads initialized");
        activity.loadInterstitialAd();
    }
}
