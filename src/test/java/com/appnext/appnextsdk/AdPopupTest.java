/*
 * Exercises AdPopup against a StandInServer that is started before each test and stopped after it.
 * Each test checks what the popup shows and what the server got, through server.requests and
 * server.cookies. Before each test the CookieStoreHolder singleton is cleared by reflection, so
 * that cookies load from preferences afresh. show builds a popup with app id "test" and asks it to
 * appear. fling calls the popup's onFling directly. shows and find walk the view tree. recorded
 * matches a request path, with or without further parameters.
 */
package com.appnext.appnextsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veldenia.ios7.Apps;
import com.veldenia.ios7.LauncherActivity;
import com.veldenia.ios7.R;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdPopupTest {

	StandInServer server;

	@Before
	public void startServer() throws Exception {
		// The cookie store is one a process; this test's process is new.
		Field holder = CookieStoreHolder.class.getDeclaredField("instance");
		holder.setAccessible(true);
		// With the static field null, the next getInstance builds a new holder instead of reusing
		// one from an earlier test.
		holder.set(null, null);
		server = new StandInServer();
		server.pointAppHere();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void popupShowsTheServersAdsAndOpensTheClickedOne() throws Exception {
		LauncherActivity launcher = Apps.launch();
		// Menu item 2 is the one LauncherActivity.showMenu maps to SettingsActivity.
		Apps.menu(launcher, 2);
		Activity settings = Apps.next(launcher);
		// Row 2 of the settings list is the more-apps row.
		shadowOf((ListView) settings.findViewById(R.id.list_setting)).performItemClick(2);
		final AdPopup popup = Apps.popup(settings);
		Apps.waitFor(() -> popup.isShowing() && shows(popup, "Puzzle Land"));
		// The first ad's impression carries its zone, banner and campaign.
		Apps.waitFor(() -> recorded("/www/delivery/lg.php?zoneid=7&bannerid=101&campaignid=11"));

		// From x 300 to 20 is a leftward fling with velocityX -280.
		fling(popup, 300, 20);
		Apps.waitFor(() -> shows(popup, "Star Racer"));
		// The second request brought back the cookie the first one was given.
		assertTrue(server.cookies.get(0).startsWith("visitor="));

		// This ad's landing page opens in the popup's web view.
		find(popup, Button.class).get(0).performClick();
		Apps.waitFor(() -> (server.base + "landing.html").equals(shadowOf(find(popup, WebView.class).get(0)).getLastLoadedUrl()));
		// The click is expected twice: ck.php with the second ad's cache buster, and SetClickV1
		// with its banner id.
		Apps.waitFor(() -> recorded("/www/delivery/ck.php?zoneid=7&bannerid=102&cb=cb102"));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/AdminService.asmx/SetClickV1 bId=102&")));

		// Back to the first, whose landing address is its store page.
		fling(popup, 20, 300);
		Apps.waitFor(() -> shows(popup, "Puzzle Land"));
		find(popup, Button.class).get(0).performClick();
		Apps.waitFor(() -> {
			// Each call takes the next started intent off the queue, so the poll goes past earlier
			// intents until the store page's arrives.
			Intent started = shadowOf(settings).getNextStartedActivity();
			return started != null && Uri.parse("market://details?id=com.example.puzzle").equals(started.getData());
		});

		final boolean[] closed = { false };
		// The callback is set only now, so nothing before hide can flip the flag.
		popup.setPopupClosedCallback(() -> closed[0] = true);
		popup.hide();
		Apps.waitFor(() -> closed[0] && !popup.isShowing());
	}

	@Test
	public void anIncompleteAdIsReportedAndTheNextOneShown() throws Exception {
		// Two requests of other users: the incomplete third ad comes next.
		for (int i = 0; i < 2; i++)
			new URL(server.base + "configuration.aspx").openStream().close();
		AdPopup popup = show(Robolectric.setupActivity(Activity.class));
		Apps.waitFor(() -> popup.isShowing() && shows(popup, "Puzzle Land"));
		// The popup reports the incomplete ad in an AdminService request whose path starts with
		// "ery" and carries e=json+error. It then shows the next complete ad, Puzzle Land.
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/AdminService.asmx/ery e=json+error&")));
	}

	@Test
	public void anAdForAnInstalledAppIsSkipped() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.puzzle";
		// With com.example.puzzle installed, Puzzle Land's ad is expected to be skipped and Star
		// Racer's shown first.
		shadowOf(host.getPackageManager()).installPackage(installed);
		AdPopup popup = show(host);
		Apps.waitFor(() -> popup.isShowing() && shows(popup, "Star Racer"));
	}

	@Test
	public void anUnreachableServerTellsTheNoAdsListener() throws Exception {
		// Port 1 on loopback is expected to have no listener, so every admin request fails.
		System.setProperty("appnext.adminUrl", "http://127.0.0.1:1/");
		AdPopup popup = new AdPopup(Robolectric.setupActivity(Activity.class));
		final boolean[] noAds = { false };
		popup.setNoAdsInterface(() -> noAds[0] = true);
		popup.setAppID("test");
		popup.showOnUiThread();
		Apps.waitFor(() -> {
			// showOnUiThread is called again on each poll until the no-ads callback runs; after
			// that the popup must not be showing.
			popup.showOnUiThread();
			return noAds[0];
		});
		assertFalse(popup.isShowing());
	}

	@Test
	public void theServersCookiesAreSavedForTheNextRun() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		AdPopup popup = show(host);
		Apps.waitFor(() -> popup.isShowing());
		List<String> names = new ArrayList<String>();
		// A new holder rather than getInstance reads the preferences the way a next run would, so
		// this checks what was saved, not the store held in memory.
		for (Cookie cookie : new CookieStoreHolder(host).getCookieStore().getCookies())
			names.add(cookie.getName());
		assertTrue(names.contains("visitor"));
	}

	@Test
	@Config(qualifiers = "port")
	public void rotationRebuildsThePopupForTheNewShape() throws Exception {
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		AdPopup popup = show(controller.get());
		Apps.waitFor(() -> popup.isShowing() && shows(popup, "Puzzle Land"));
		Button before = find(popup, Button.class).get(0);

		// "+land" adds the landscape qualifier to the portrait start, and configurationChange
		// passes the change to the activity. The popup must then hold a new Button that still
		// reads Install, beside the same ad.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		Button after = find(popup, Button.class).get(0);
		assertNotSame(before, after);
		assertEquals("Install", after.getText().toString());
		assertTrue(shows(popup, "Puzzle Land"));
	}

	private static AdPopup show(Activity host) {
		AdPopup popup = new AdPopup(host);
		popup.setAppID("test");
		popup.showOnUiThread();
		return popup;
	}

	private boolean recorded(String request) {
		// An exact match or the path followed by "&", so "campaignid=11" does not match
		// "campaignid=110".
		return server.requests.contains(request) || server.requests.stream().anyMatch(r -> r.startsWith(request + "&"));
	}

	private static void fling(AdPopup popup, float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		// The two events are 50 ms apart at y 100. The distance x2 - x1 is passed as velocityX,
		// and velocityY is 0.
		popup.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 100, 0),
				MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, 100, 0), x2 - x1, 0);
	}

	private static boolean shows(View view, String text) {
		// Only shown views count, so an ad page hidden behind another never matches. Buttons are
		// TextViews, so their labels count too.
		for (TextView shown : find(view, TextView.class))
			if (shown.isShown() && shown.getText().toString().equals(text))
				return true;
		return false;
	}

	private static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The root itself is included and children follow depth-first, so get(0) is the first
		// match in tree order.
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		return found;
	}
}
