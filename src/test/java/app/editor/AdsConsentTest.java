/*
 * Robolectric tests of the main activity's consent button and interstitial ads. Each test opens
 * the activity through EditorTestSupport, advances the looper with idle, and then checks public
 * fields on the activity. The ad-unit choice depends on the debuggable flag, so the debug test
 * sets that flag on the application info before it opens the activity.
 */
package app.editor;

import android.content.pm.ApplicationInfo;
import android.view.View;

import com.brirorio.movora.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsConsentTest {
    @Test
    public void firstStartShowsPrivacyButtonAndInitialisesAds() {
        MainActivity activity = EditorTestSupport.open();
        assertTrue(activity.consentInfo.a());
        assertEquals(View.VISIBLE, activity.privacyButton.getVisibility());
        assertTrue(activity.adsInitialized);
        activity.privacyButton.performClick();
        EditorTestSupport.idle(100);
        // The privacy button stays visible after it is used, so consent can be reviewed again.
        assertEquals(View.VISIBLE, activity.privacyButton.getVisibility());
    }

    @Test
    public void releaseUnitFailsAndRetriesWithDoublingDelay() {
        MainActivity activity = EditorTestSupport.open();
        assertNull(activity.interstitialAd);
        assertEquals(60_000L, activity.interstitialIntervalMs);
        // Thirty seconds of idle time let the release ad request fail and reschedule, which
        // doubles the retry interval from 60,000 to 120,000 ms.
        EditorTestSupport.idle(30_000);
        assertEquals(120_000L, activity.interstitialIntervalMs);
        assertNull(activity.interstitialAd);
    }

    @Test
    public void debugUnitLoadsAndExportShowsItFirst() throws Exception {
        // This must come before open so that the activity starts with the debuggable flag already
        // set.
        EditorTestSupport.context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity activity = EditorTestSupport.open(EditorTestSupport.png("ad.png", 32, 18, 0xFF808080));
        assertNotNull(activity.interstitialAd);
        EditorTestSupport.tap(activity, "Export");
        EditorTestSupport.idle(200);
        assertTrue(activity.lastInterstitialShownAt > 0);
        assertEquals(5, activity.editorView.activeMode);
    }
}
