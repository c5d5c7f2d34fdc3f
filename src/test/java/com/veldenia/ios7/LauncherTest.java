/*
 * Tests LauncherActivity's home page, its list of installed apps and the sizing that their
 * adapters share. The home grid holds sixteen tiles. A leftward fling switches the view flipper to
 * a grid of launchable apps. The menu key or a long press opens a dialog whose rows start the
 * settings or wallpaper screens or show an ad popup. The saved "bgpos" and "bgimgpath" preferences
 * decide the flipper's background. The static screen and icon heights decide row padding, icon
 * size and the number of label lines.
 */
package com.veldenia.ios7;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

	@Test
	public void homePageShowsSixteenTilesOverTheWallpaper() throws Exception {
		LauncherActivity launcher = Apps.launch();
		GridView home = launcher.findViewById(R.id.home_grid);
		assertEquals(16, home.getAdapter().getCount());
		assertEquals("Mail", ((TextView) home.getChildAt(0).findViewById(R.id.txt)).getText().toString());
		assertEquals(64, home.getChildAt(0).findViewById(R.id.and).getLayoutParams().height);
		// A tile handed back for another position shows that position's app.
		View recycled = home.getAdapter().getView(5, home.getAdapter().getView(0, null, home), home);
		assertEquals("Clock", ((TextView) recycled.findViewById(R.id.txt)).getText().toString());
		assertSame(launcher.getDrawable(R.drawable.wall1).getConstantState(),
				launcher.flipper.getBackground().getConstantState());
	}

	@Test
	public void flingShowsTheInstalledAppsAndATapOpensOne() throws Exception {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
		// Registers an activity with a label but no icon, and gives it the MAIN/LAUNCHER filter so
		// that it counts as launchable.
		packages.addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
		IntentFilter launchable = new IntentFilter(Intent.ACTION_MAIN);
		launchable.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(notes, launchable);

		LauncherActivity launcher = Apps.launch();
		// A swipe from x 280 to x 20 across the 320-wide default screen is leftward, and it moves
		// the flipper to the apps grid.
		fling(launcher, 280, 20);
		GridView apps = launcher.findViewById(R.id.apps_grid);
		assertSame(apps, launcher.flipper.getCurrentView());
		// Walks back from the last row to Notes' position. If Notes were not listed, the index
		// would go negative and get would throw.
		int row = launcher.apps.size() - 1;
		while (!launcher.apps.get(row).getTitle().equals("Notes"))
			row--;
		View view = apps.getAdapter().getView(row, null, apps);
		assertEquals("Notes", ((TextView) view.findViewById(R.id.apptitle)).getText().toString());
		// It has no icon of its own: the default one stands in.
		assertSame(launcher.getDrawable(R.drawable.icon).getConstantState(),
				((ImageView) view.findViewById(R.id.appicon)).getDrawable().getConstantState());

		// The launcher must start exactly the component of the clicked row's app.
		apps.performItemClick(view, row, row);
		assertEquals(notes, shadowOf(launcher).getNextStartedActivity().getComponent());
	}

	@Test
	public void menuKeyAndLongPressOpenTheMenuWhoseRowsOpenTheirScreens() throws Exception {
		LauncherActivity launcher = Apps.launch();
		String[] opened = new String[3];
		for (int row = 0; row < 3; row++) {
			Apps.menu(launcher, row);
			// Each row starts its screen for a result, so the launcher hears back when that screen
			// closes; rows 0 and 2 both open SettingsActivity.
			opened[row] = shadowOf(launcher).getNextStartedActivityForResult().intent.getComponent().getClassName();
		}
		assertEquals(Arrays.asList(SettingsActivity.class.getName(), SetBackgroundActivity.class.getName(),
				SettingsActivity.class.getName()), Arrays.asList(opened));

		GridView home = launcher.findViewById(R.id.home_grid);
		// The long-click listener is called directly on the fourth tile, and the dialog it opens
		// has a fourth row, picked next, which shows the ad popup.
		home.getOnItemLongClickListener().onItemLongClick(home, home.getChildAt(3), 3, 0);
		Apps.pick(3);
		assertNotNull(Apps.popup(launcher));
	}

	@Test
	public void rowsAreSizedFromTheScreen() {
		// A plain Activity serves as the context; the adapters take their sizes from
		// LauncherActivity's static fields set below.
		Activity activity = Robolectric.setupActivity(Activity.class);
		GridView parent = new GridView(activity);
		AppInfo app = new AppInfo();
		app.setTitle("Notes");
		AppListAdapter apps = new AppListAdapter(activity);
		apps.setApps(Arrays.asList(app));

		// Large screen: room to spare goes to padding, the labels keep two lines.
		LauncherActivity.screenHeight = 800;
		LauncherActivity.iconHeight = 96;
		View tile = new HomeAppsAdapter(activity).getView(0, null, parent);
		View row = apps.getView(0, null, parent);
		// At a screen height of 800 with 96-pixel icons, the home tile gets top padding 20, the
		// list row 16, the icon stays at 96 and labels keep two lines.
		assertEquals(20, tile.getPaddingTop());
		assertEquals(16, row.getPaddingTop());
		assertEquals(96, row.findViewById(R.id.appicon).getLayoutParams().height);
		assertEquals(2, ((TextView) row.findViewById(R.id.apptitle)).getMaxLines());

		// Small screen: no room, so the icons shrink and the labels take one line.
		LauncherActivity.screenHeight = 300;
		LauncherActivity.iconHeight = 64;
		tile = new HomeAppsAdapter(activity).getView(0, null, parent);
		row = apps.getView(0, null, parent);
		// At 300 with 64-pixel icons there is no padding, the icon is cut to 58 in both adapters
		// and labels get one line.
		assertEquals(0, tile.getPaddingTop());
		assertEquals(58, tile.findViewById(R.id.and).getLayoutParams().height);
		assertEquals(1, ((TextView) tile.findViewById(R.id.txt)).getMaxLines());
		assertEquals(58, row.findViewById(R.id.appicon).getLayoutParams().height);
		assertEquals(1, ((TextView) row.findViewById(R.id.apptitle)).getMaxLines());
	}

	@Test
	public void galleryWallpaperShowsItsFileOrElseTheFirstWallpaper() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("bgpos", 9).putString("bgimgpath", file.getPath()).commit();
		LauncherActivity launcher = Apps.launch();
		assertEquals(30, ((BitmapDrawable) launcher.flipper.getBackground()).getBitmap().getWidth());

		// An empty path leaves no file to load, so applyWallpaper must fall back to wall1.
		PreferenceManager.getDefaultSharedPreferences(launcher).edit().putString("bgimgpath", "").commit();
		launcher.applyWallpaper();
		assertSame(launcher.getDrawable(R.drawable.wall1).getConstantState(),
				launcher.flipper.getBackground().getConstantState());
	}

	/** Swipes across the launcher from x1 to x2, as a finger does. */
	static void fling(Activity launcher, float x1, float x2) throws Exception {
		// All three events share one down time, with the move and up events 30 and 60 ms later at
		// a fixed y of 200. The finger covers 260 pixels in 60 ms.
		long t = SystemClock.uptimeMillis();
		launcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 200, 0));
		launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 200, 0));
		launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, 200, 0));
	}
}
