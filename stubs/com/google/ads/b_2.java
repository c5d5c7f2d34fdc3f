package com.google.ads;

/**
 * Stand-in for the AdMob SDK's ad listener, with the members SettingsActivity implements: a(ad)
 * an ad came, a(ad, error) none came, b presented, c dismissed, d left the app.
 */
public interface b_2 {
	void a(a_2 ad);

	void a(a_2 ad, c_2.a_2 error);

	void b(a_2 ad);

	void c(a_2 ad);

	void d(a_2 ad);
}
