// Stand-in for the ads SDK's ad format enum.
package v0;

public enum a_2 { INTERSTITIAL, REWARDED, APP_OPEN_AD }
