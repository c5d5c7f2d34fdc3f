/*
 * Runs one scripted walk through the app. The server starts and pointAppHere runs before the
 * launcher exists. The launcher is then flung to its second page, and its menu opens settings.
 * From settings the walk opens the ad popup, the wallpaper screen and the animation list, then
 * returns to the launcher. Each screen is reached from the one before it, so the steps must keep
 * their order. settle or Apps.waitFor lets asynchronous work finish before show prints a screen
 * and writes its picture.
 */
package com.veldenia.ios7;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Starts the app under Robolectric the way Android does and goes through its screens as a user
 * would, printing what each shows and writing a picture of it to target/screens/. Not a test:
 * run it with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer();
		server.pointAppHere();
		System.out.println("Stand-in server at " + server.base);

		final LauncherActivity launcher = Apps.launch();
		show("1-home", launcher.getWindow().getDecorView());

		long t = SystemClock.uptimeMillis();
		// A drag from x 280 to 20 at constant y gives dx -260 and dy 0, so LauncherActivity's
		// onFling takes it as horizontal and calls showNext.
		launcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
		launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 150, 200, 0));
		launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20, 200, 0));
		settle();
		show("2-all-apps", launcher.getWindow().getDecorView());

		launcher.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's rows exist only after layout, so the picture waits until four have been
		// laid out.
		Apps.waitFor(() -> menu.getListView().getChildCount() == 4);
		show("3-menu", menu.getWindow().getDecorView());
		// In showMenu, item 2 starts SettingsActivity.
		shadowOf(menu.getListView()).performItemClick(2);

		final SettingsActivity settings = Apps.next(launcher);
		Apps.waitFor(() -> settings.moreAppsList.getAdapter() != null);
		// imagesShown is true only once every laid-out row's image has a drawable.
		Apps.waitFor(() -> imagesShown(settings.moreAppsList));
		show("4-settings", settings.getWindow().getDecorView());

		// Row 2 is the more-apps row in SettingsListAdapter's order.
		shadowOf(settings.settingsList).performItemClick(2);
		Apps.waitFor(() -> Apps.popup(settings) != null && Apps.popup(settings).isShowing());
		settle();
		show("5-ad-popup", settings.getWindow().getDecorView());
		Apps.popup(settings).hide();

		// Row 0 is the wallpaper row.
		shadowOf(settings.settingsList).performItemClick(0);
		SetBackgroundActivity background = Apps.next(settings);
		background.findViewById(R.id.bg3).performClick();
		settle();
		show("6-wallpaper", background.getWindow().getDecorView());
		background.findViewById(R.id.set_bg).performClick();
		Apps.back(settings, background);

		// Row 1 is the animation row.
		shadowOf(settings.settingsList).performItemClick(1);
		AnimationList animations = Apps.next(settings);
		settle();
		show("7-animations", animations.getWindow().getDecorView());
		// Index 1 is the fade_in and fade_out pair in AnimationList.ANIMATIONS.
		shadowOf(animations.getListView()).performItemClick(1);
		Apps.back(settings, animations);

		Apps.back(launcher, settings);
		settle();
		show("8-home-after-settings", launcher.getWindow().getDecorView());
		server.stop();
	}

	/** Lets a second pass, so animations end and views are laid out. */
	private static void settle() {
		// Running the main looper over one second of clock time executes what was posted and due
		// in it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static boolean imagesShown(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (((android.widget.ImageView) list.getChildAt(i).findViewById(R.id.notificationuserpic)).getDrawable() == null)
				return false;
		// An empty list counts as not shown, so the wait cannot pass before any row exists.
		return list.getChildCount() > 0;
	}

	/** Prints the texts a screen shows and writes its picture. */
	private static void show(String name, View screen) throws Exception {
		System.out.println("== " + name);
		print(screen);
		// createBitmap throws for a zero width or height, so the screen must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens the first time a picture is written.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view) {
		// Hidden views and their children are skipped, so only visible text prints, in tree order.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
