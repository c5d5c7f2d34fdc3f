package com.veldenia.ios7;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.appnext.appnextsdk.AdPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen. Page one holds the sixteen home tiles, page two the installed apps; a fling
 * switches pages with the chosen animation, over the chosen wallpaper. The menu key or a long
 * press on the home page opens the home menu.
 */
public class LauncherActivity extends Activity {

	/**
	 * The display's height and the icons' height in pixels, read by the adapters to size their
	 * rows. Set in onCreate before any adapter runs.
	 */
	static int screenHeight;
	static int iconHeight;

	final int menuRequestCode = 1;
	ViewFlipper flipper;
	List<AppInfo> apps = new ArrayList<AppInfo>();
	GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		iconHeight = (int) (64 * metrics.density);

		setContentView(R.layout.activity_launcher);
		flipper = findViewById(R.id.flipper);

		GridView homeGrid = findViewById(R.id.home_grid);
		homeGrid.setAdapter(new HomeAppsAdapter(this));
		homeGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				showMenu();
				return true;
			}
		});

		// Installed launchable apps, with the icons of those that have one; the adapter shows its
		// default icon for the others.
		PackageManager pm = getPackageManager();
		Intent launchable = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Map<String, Drawable> icons = new HashMap<String, Drawable>();
		for (ResolveInfo info : pm.queryIntentActivities(launchable, 0)) {
			AppInfo app = new AppInfo();
			app.setTitle(info.loadLabel(pm).toString());
			app.setPackageName(info.activityInfo.packageName);
			apps.add(app);
			if (info.getIconResource() != 0)
				icons.put(app.getPackageName(), info.loadIcon(pm));
		}
		AppListAdapter appsAdapter = new AppListAdapter(this);
		appsAdapter.setApps(apps);
		appsAdapter.setIcons(icons);
		GridView appsGrid = findViewById(R.id.apps_grid);
		appsGrid.setAdapter(appsAdapter);
		appsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				startActivity(getPackageManager().getLaunchIntentForPackage(
						apps.get(position).getPackageName()));
			}
		});

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float dx = e2.getX() - e1.getX();
				if (Math.abs(dx) < Math.abs(e2.getY() - e1.getY()))
					return false;
				if (dx < 0)
					flipper.showNext();
				else
					flipper.showPrevious();
				return true;
			}
		});

		applyWallpaper();
		applyAnimation();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	void showMenu() {
		new AlertDialog.Builder(this).setAdapter(new HomeMenuAdapter(this),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: // Our apps: the settings screen lists them.
						case 2:
							startActivityForResult(new Intent(LauncherActivity.this,
									SettingsActivity.class), menuRequestCode);
							break;
						case 1:
							startActivityForResult(new Intent(LauncherActivity.this,
									SetBackgroundActivity.class), menuRequestCode);
							break;
						case 3:
							AdPopup popup = new AdPopup(LauncherActivity.this);
							popup.setAppID("YOUR_APPNEXT_APP_ID");
							popup.showOnUiThread();
							break;
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if (data.getBooleanExtra("bgchange", false))
				applyWallpaper();
			if (data.getBooleanExtra("animchange", false))
				applyAnimation();
		}
	}

	/**
	 * Shows the wallpaper that SetBackgroundActivity saved: "bgpos" 0 to 8 is a built-in one,
	 * 9 the gallery image at "bgimgpath" (the first built-in one when that is empty).
	 */
	void applyWallpaper() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int pos = prefs.getInt("bgpos", 0);
		String path = prefs.getString("bgimgpath", "");
		if (pos < SetBackgroundActivity.wallpapers.length)
			flipper.setBackgroundResource(SetBackgroundActivity.wallpapers[pos]);
		else if (path.equals(""))
			flipper.setBackgroundResource(SetBackgroundActivity.wallpapers[0]);
		else
			flipper.setBackground(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(path)));
	}

	/** Takes the page animation pair at the saved "pos". */
	void applyAnimation() {
		int[] pair = AnimationList.ANIMATIONS[PreferenceManager.getDefaultSharedPreferences(this)
				.getInt("pos", 0)];
		flipper.setInAnimation(this, pair[0]);
		flipper.setOutAnimation(this, pair[1]);
	}
}
