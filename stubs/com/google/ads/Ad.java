package com.google.ads;

/**
 * Stand-in for the AdMob SDK's ad type, as SettingsActivity names it. There is no ad network on
 * this machine; see InterstitialAd.
 */
public interface Ad {
}
