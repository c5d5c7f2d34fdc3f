package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AdMob SDK's interstitial ad. There is no ad network on this machine: a load,
 * a(request), always fails with NETWORK_ERROR, posted to the main looper so that the listener the
 * caller sets next, a(listener), has it. a() would show a loaded ad; none ever loads.
 */
public class f implements a_2 {

	private b_2 listener;

	public f(Activity activity, String publisherId) {
	}

	public void a(c_2 request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.a(f.this, c_2.a_2.NETWORK_ERROR);
			}
		});
	}

	public void a(b_2 listener) {
		this.listener = listener;
	}

	public void a() {
	}
}
