/*
 * Shows the settings menu and a "more apps" list, and tells its caller whether the background or
 * animation changed. Settings rows 0 to 3 open the background chooser, the animation list, an
 * Appnext popup or the Play Store page; the first two run under their own request codes, and
 * onActivityResult stores the flags they report. A background task downloads a JSON feed, fills
 * the parallel links and packages lists and then binds them to moreAppsList. On Back the two flags
 * are returned as extras and an ad fallback chain starts.
 */
package com.veldenia.ios7;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.appnext.appnextsdk.AdPopup;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.veldenia.advertisementlibrary.IdcAd;
import com.veldenia.advertisementlibrary.IdcAdListener;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SettingsActivity extends Activity {

	// Request Code to differentiate between activities.
	final int animRequestCode = 11;
	final int bgRequestCode = 12;
	ListView settingsList;
	ListView moreAppsList;
	// Links array contains link for each app.
	ArrayList<String> links = new ArrayList<String>();
	// Packages array contains package name for each app.
	ArrayList<String> packages = new ArrayList<String>();
	/**
	 * Encoded feed address, passed through UrlDecoder.decode before the request is made.
	 */
	String feedUrl = "AG5k1yZ4zfnYLZdNxN8+KaA4w9W8JLw+py+Ne4xBjv6KPlbhbRU3mkUzu1PTDraPlhBKsNQW06E=";
	/**
	 * Both flags start false and are only set from child results, so the caller sees true only
	 * when a child reported a change.
	 */
	boolean animChanged = false;
	boolean bgChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		settingsList = findViewById(R.id.list_setting);
		moreAppsList = findViewById(R.id.list_moreapps);

		// Setting custom adapter for settings list view.
		SettingsListAdapter adapter = new SettingsListAdapter(
				getApplicationContext());
		settingsList.setAdapter(adapter);

		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				switch (position) {
				case 0:
					Intent myIntent = new Intent(SettingsActivity.this,
							SetBackgroundActivity.class);
					startActivityForResult(myIntent, bgRequestCode);
					break;
				case 1:
					Intent animIntent = new Intent(SettingsActivity.this,
							AnimationList.class);
					// Sending current animation position to list activity.
					int pos = PreferenceManager.getDefaultSharedPreferences(
							SettingsActivity.this).getInt("pos", 0);
					animIntent.putExtra("pos", pos);
					startActivityForResult(animIntent, animRequestCode);
					break;
				case 2:
					// Appnext popup.
					final AdPopup popup = new AdPopup(
							SettingsActivity.this);
					popup.setAppID("YOUR_APPNEXT_APP_ID");
					popup.showOnUiThread();
					break;
				case 3:
					// Opening play store to review application.
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.veldenia.ios7"));
					startActivity(intent);
					break;
				}
			}
		});

		// More apps section.
	 new JsonLoadTask().execute();
	
		// The feed task started just above runs asynchronously, so this listener can be active
		// before onPostExecute gives the list any rows.
		moreAppsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// pos indexes packages directly, so rows must appear in the same order as that
				// list.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + packages.get(pos))));

				} catch (ActivityNotFoundException anfe) {
					// With no market handler installed, the same package opens as a web page
					// instead.
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ packages.get(pos))));
				}

			}
		});

	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("animchange", animChanged);
		intent.putExtra("bgchange", bgChanged);
		// Set before super.onBackPressed finishes the activity so the caller gets RESULT_OK with
		// both flags.
		setResult(RESULT_OK, intent);
		super.onBackPressed();
		showAd();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Each child's flag is stored separately, and a later reply from the same child overwrites
		// the earlier value.
		if (data != null) {
			// If activity was animation list activity.
			if (requestCode == animRequestCode)
				animChanged = data.getBooleanExtra("animchange", false);
			// If activity was background list activity.
			if (requestCode == bgRequestCode)
				bgChanged = data.getBooleanExtra("bgchange", false);
		}
	}

	/**
	 * Tries three ad sources in turn: an IdcAd, then an AdMob interstitial when that fails, then
	 * an Appnext popup when the interstitial fails.
	 */
	private void showAd() {

		// Creating idc ad object.
		IdcAd idcAd = new IdcAd(this, "YOUR_IDC_AD_KEY");

		// Setting on ad listener; a google ad is tried when the idc ad fails.
		idcAd.setOnAdListener(new IdcAdListener() {

			@Override
			public void onAdFailed(boolean bool) {
				final InterstitialAd interstitialAd = new InterstitialAd(
						SettingsActivity.this, "YOUR_ADMOB_PUBLISHER_ID");

				// Requesting google ad.
				interstitialAd.loadAd(new AdRequest());
				// The listener is attached after loadAd, and onReceiveAd shows the interstitial as
				// soon as it arrives.
				interstitialAd.setAdListener(new AdListener() {


					@Override
					public void onReceiveAd(Ad ad) {
						interstitialAd.show();
					}

					@Override
					public void onPresentScreen(Ad ad) {
						
					}

					@Override
					public void onLeaveApplication(Ad ad) {
						
					}

				

					@Override
					public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
						// Falls back to an appnext popup.
						final AdPopup popup = new AdPopup(
								SettingsActivity.this);
						popup.setAppID("YOUR_APPNEXT_APP_ID");
						popup.showOnUiThread();

					}

			

					@Override
					public void onDismissScreen(Ad ad) {
						
					}
				});

			}
		});

	}

	

	/**
	 * Fetches and parses the feed off the UI thread, then binds the results on the UI thread; both
	 * stages touch the links and packages fields.
	 */
	private class JsonLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			Log.d("started", "jsonloading");
			try {
				HttpClient client = new DefaultHttpClient();

				try {

					HttpGet getRequest = new HttpGet(UrlDecoder.decode(feedUrl));
					HttpResponse getResponse = client.execute(getRequest);
					HttpEntity responseEntity = getResponse.getEntity();
					InputStream jsonFile = responseEntity.getContent();
					// Parsing the JSON feed.
					JsonFactory jfactory = new JsonFactory();
					JsonParser jParser = jfactory.createJsonParser(jsonFile);

					// Only a top-level array is read; for each object in it, every field named
					// link or package, in any letter case, adds its value to the matching list.
					// Example: [{"Link":"x","PACKAGE":"y"}] adds x to links and y to packages;
					// other fields are skipped.
					JsonToken token = jParser.nextToken();

					if (token == JsonToken.START_ARRAY) {
						while (token != JsonToken.END_ARRAY) {
							token = jParser.nextToken();
							if (token == JsonToken.START_OBJECT) {
								while (token != JsonToken.END_OBJECT) {
									token = jParser.nextToken();
									if (token == JsonToken.FIELD_NAME) {
										String fieldname = jParser.getCurrentName();
										// Advances from the field name to its value so getText
										// returns the value rather than the name.
										jParser.nextToken();
										if (fieldname.compareToIgnoreCase("link") == 0) {
											links.add(jParser.getText());
										} else if (fieldname
												.compareToIgnoreCase("package") == 0) {
											packages.add(jParser.getText());
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Entries parsed before a failure stay in the lists and are still shown.
					e.printStackTrace();
				} finally {
					// Closes the connection and its response stream.
					client.getConnectionManager().shutdown();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Binding the loaded apps to the list.

			if (packages.size() > 0) {
			
				// An empty packages list, as after a failed download, leaves moreAppsList without
				// an adapter.
				MoreAppsAdapter adapter = new MoreAppsAdapter(
						getApplicationContext(), links, packages);
				moreAppsList.setAdapter(adapter);
			}
		}

	}
}
