/*
 * One-method callback with no arguments, so a lambda can implement it.
 */
package com.appnext.appnextsdk;

public interface NoAdsListener {
	void onNoAds();
}
