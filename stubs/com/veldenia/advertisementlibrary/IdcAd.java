package com.veldenia.advertisementlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the house-ad library. There is no ad network on this machine: every ad fails,
 * reported on the main looper so that the listener the caller sets right after has it.
 */
public class IdcAd {

	private IdcAdListener listener;

	public IdcAd(Context context, String key) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onAdFailed(false);
			}
		});
	}

	public void setOnAdListener(IdcAdListener listener) {
		this.listener = listener;
	}
}
