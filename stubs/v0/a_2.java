// Stand-in for the ads SDK's ad format enum (only the values this app uses).
package v0;

public enum a_2 { INTERSTITIAL, REWARDED, APP_OPEN_AD }
