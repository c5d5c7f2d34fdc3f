/*
 * Persists cookies as a JSON array of name, value, domain, path and optional expiry, under key
 * "cookies" in private preferences "adserver_cookies". getInstance makes one holder a process from
 * the application context, and its constructor fills a BasicCookieStore from that array.
 * saveCookieStore writes a store's cookies back, replacing the whole array rather than merging
 * with it.
 */
package com.appnext.appnextsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the ad server's cookies across runs of the app: one store a process, loaded from the
 * app's preferences and saved back to them.
 */
public class CookieStoreHolder {

	/**
	 * Set once by getInstance; until then null.
	 */
	private static CookieStoreHolder instance;
	private final SharedPreferences prefs;
	private final BasicCookieStore cookieStore = new BasicCookieStore();

	CookieStoreHolder(Context context) {
		prefs = context.getSharedPreferences("adserver_cookies", Context.MODE_PRIVATE);
		try {
			// A missing key reads as an empty array, so a first run starts with no cookies.
			JSONArray saved = new JSONArray(prefs.getString("cookies", "[]"));
			for (int i = 0; i < saved.length(); i++) {
				JSONObject entry = saved.getJSONObject(i);
				BasicClientCookie cookie = new BasicClientCookie(entry.getString("name"),
						entry.getString("value"));
				cookie.setDomain(entry.getString("domain"));
				cookie.setPath(entry.getString("path"));
				// Entries saved without an expiry come back with no expiry date.
				if (entry.has("expiry"))
					cookie.setExpiryDate(new Date(entry.getLong("expiry")));
				cookieStore.addCookie(cookie);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static synchronized CookieStoreHolder getInstance(Context context) {
		if (instance == null)
			instance = new CookieStoreHolder(context.getApplicationContext());
		return instance;
	}

	public BasicCookieStore getCookieStore() {
		return cookieStore;
	}

	/**
	 * The store passed in need not be the one getCookieStore returns; whatever it holds replaces
	 * what was saved.
	 */
	public void saveCookieStore(BasicCookieStore store) {
		JSONArray saved = new JSONArray();
		try {
			for (Cookie cookie : store.getCookies()) {
				JSONObject entry = new JSONObject().put("name", cookie.getName())
						.put("value", cookie.getValue()).put("domain", cookie.getDomain())
						.put("path", cookie.getPath());
				if (cookie.getExpiryDate() != null)
					entry.put("expiry", cookie.getExpiryDate().getTime());
				saved.put(entry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// commit writes before returning; after a JSON failure the array holds only the entries
		// put before it.
		prefs.edit().putString("cookies", saved.toString()).commit();
	}
}
