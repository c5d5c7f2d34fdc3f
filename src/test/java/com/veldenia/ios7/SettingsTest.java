/*
 * Tests SettingsActivity against a local StandInServer, which answers the ad, ad-click and
 * more-apps feed addresses that the app reads from system properties. Before each test a new
 * server starts and settings opens from the launcher's menu; after each test the server stops. The
 * settings rows start the wallpaper screen, the animation list, an ad popup and the store page.
 * The more-apps list fills from the feed in a background task, and its images are cached on disk.
 */
package com.veldenia.ios7;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	StandInServer server;
	LauncherActivity launcher;
	SettingsActivity settings;

	@Before
	public void openSettings() throws Exception {
		server = new StandInServer();
		// The properties must be set before the launcher starts, so that every address read
		// afterwards points at this test's server and port.
		server.pointAppHere();
		launcher = Apps.launch();
		Apps.menu(launcher, 2);
		settings = Apps.next(launcher);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void eachRowStartsItsAction() throws Exception {
		shadowOf(settings.settingsList).performItemClick(0);
		// Each started intent is read right after its click, because
		// getNextStartedActivityForResult removes the intent it returns.
		IntentForResult wallpaper = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(SetBackgroundActivity.class.getName(), wallpaper.intent.getComponent().getClassName());

		// Saved before the click so that the "pos" extra can be checked against it.
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putInt("pos", 2).commit();
		shadowOf(settings.settingsList).performItemClick(1);
		IntentForResult animation = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(AnimationList.class.getName(), animation.intent.getComponent().getClassName());
		assertEquals(2, animation.intent.getIntExtra("pos", 0));
		// Distinct request codes let onActivityResult tell the wallpaper result from the animation
		// result.
		assertNotEquals(wallpaper.requestCode, animation.requestCode);

		shadowOf(settings.settingsList).performItemClick(3);
		// The market URI names the app's own package.
		assertEquals(Uri.parse("market://details?id=com.veldenia.ios7"),
				shadowOf(settings).getNextStartedActivity().getData());

		shadowOf(settings.settingsList).performItemClick(2);
		// The popup appears only after the ad chain has run on the looper, so the test waits for
		// it.
		Apps.waitFor(() -> Apps.popup(settings).isShowing());
	}

	@Test
	public void moreAppsComeFromTheFeedAndOpenTheirStorePage() throws Exception {
		Apps.waitFor(() -> settings.moreAppsList.getAdapter() != null);
		ListAdapter apps = settings.moreAppsList.getAdapter();
		// The served feed lists three apps, and getItem returns each app's package name.
		assertEquals(3, apps.getCount());
		assertEquals("com.veldenia.notes", apps.getItem(1));
		// The row's image loads after the adapter is set, so the test waits for it before
		// clicking.
		Apps.waitFor(() -> image(1) != null);

		shadowOf(settings.moreAppsList).performItemClick(1);
		assertEquals(Uri.parse("market://details?id=com.veldenia.notes"),
				shadowOf(settings).getNextStartedActivity().getData());

		// With no store app the store's web page opens.
		Uri page = Uri.parse("http://play.google.com/store/apps/details?id=com.veldenia.notes");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Main";
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
		// With activity checking on, the market intent resolves nowhere and throws, so the app
		// falls back to the web page, which the registered browser resolves.
		shadowOf(settings.getApplication()).checkActivities(true);
		shadowOf(settings.moreAppsList).performItemClick(1);
		assertEquals(page, shadowOf(settings).getNextStartedActivity().getData());
	}

	@Test
	public void aRowShownAgainReadsItsImageFromTheDiskCache() throws Exception {
		Apps.waitFor(() -> image(0) != null);
		String link = server.base + "img/app1.png";
		// The image has been downloaded and stored under the file that DiskCache names for its
		// link.
		assertTrue(new DiskCache(settings).fileFor(link).exists());
		// Requests are recorded as the path plus any query, so startsWith counts every fetch of
		// this image.
		assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/img/app1.png")).count());

		// A second adapter over the same links draws row 0's image while the request count stays
		// at 1, so the image must come from the disk file.
		MoreAppsAdapter again = new MoreAppsAdapter(settings, settings.links, settings.packages);
		ImageView image = again.getView(0, null, settings.moreAppsList).findViewById(R.id.notificationuserpic);
		assertNotNull(image.getDrawable());
		assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/img/app1.png")).count());
	}

	@Test
	public void anEmptyOrUnreachableFeedLeavesTheListWithoutAdapter() {
		// The feed then loads before onCreate returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// One address is a server path that gets an empty answer; the other is loopback port 1,
		// where nothing listens.
		for (String feed : new String[] { server.base + "empty", "http://127.0.0.1:1/" }) {
			// Replaces the feed address set in openSettings for the activity created next.
			System.setProperty("ios7.feedUrl", feed);
			SettingsActivity empty = Robolectric.setupActivity(SettingsActivity.class);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(empty.moreAppsList.getAdapter());
		}
	}

	@Test
	public void backHandsTheChangesToTheLauncher() throws Exception {
		shadowOf(settings.settingsList).performItemClick(0);
		SetBackgroundActivity background = Apps.next(settings);
		background.findViewById(R.id.bg2).performClick();
		background.findViewById(R.id.set_bg).performClick();
		// Handing the wallpaper screen's result to settings first lets settings carry the change
		// into its own result for the launcher.
		Apps.back(settings, background);

		Apps.back(launcher, settings);
		Intent result = shadowOf(settings).getResultIntent();
		assertTrue(result.getBooleanExtra("bgchange", false));
		// The default is true, so this passes only when the extra is present and false.
		assertFalse(result.getBooleanExtra("animchange", true));
		assertSame(launcher.getDrawable(R.drawable.wall2).getConstantState(),
				launcher.flipper.getBackground().getConstantState());
	}

	@Test
	public void leavingSettingsEndsTheAdChainInThePopup() throws Exception {
		assertNull(Apps.popup(settings));
		// The back press starts the ad chain, and the popup shows only after the server has been
		// asked for configuration.aspx.
		settings.onBackPressed();
		Apps.waitFor(() -> Apps.popup(settings) != null && Apps.popup(settings).isShowing());
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/configuration.aspx")));
	}

	private Object image(int row) {
		// Returns null until the row's image has loaded; the row must already be laid out, or
		// getChildAt returns null.
		return ((ImageView) settings.moreAppsList.getChildAt(row).findViewById(R.id.notificationuserpic)).getDrawable();
	}
}
