package com.veldenia.advertisementlibrary;

/** Stand-in for the house-ad library's listener; see IdcAd. */
public interface IdcAdListener {
	void onAdFailed(boolean bool);
}
