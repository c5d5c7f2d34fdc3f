package com.veldenia.ios7;

/**
 * The feed's address is kept encoded in SettingsActivity, and it stays so: nothing here decodes
 * it. decode returns the address that the system property "ios7.feedUrl" names, so that a run can
 * point the feed at a server on this machine, and otherwise its argument unchanged.
 */
public class UrlDecoder {

	public static String decode(String url) {
		return System.getProperty("ios7.feedUrl", url);
	}
}
