/*
 * Paired callback with no arguments; having two methods, no lambda can implement it.
 */
package com.appnext.appnextsdk;

public interface PopupVisibilityListener {
	void onShow();

	void onHide();
}
