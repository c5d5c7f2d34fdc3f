package com.appnext.appnextsdk;

/**
 * One ad as the ad server describes it, and the popup's state for it. Text fields start empty:
 * AdPopup compares them with "" to reject an incomplete ad.
 */
class AdInfo {
	String blurb = "", thumbnailUrl = "", title = "", caption = "", buttonText = "";
	String campaignId = "", bannerId = "", zoneId = "", cacheBuster = "";
	String packageName = "", activityName = "", bannerPubApp = "", zonePubApp = "";
	String affiliateLink = "", secondaryAffiliateLink = "";
	boolean shouldTerminate, openInWebView, promoted;
	boolean impressionSent, clickInProgress;
}
