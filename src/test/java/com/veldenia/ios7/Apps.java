package com.veldenia.ios7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.appnext.appnextsdk.AdPopup;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android does, and waits on it. */
public class Apps {

	/** Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		return (T) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Starts the activity that {@code from} started last, as Android would, and returns it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	/** Opens the home menu with the menu key and picks a row. */
	public static void menu(LauncherActivity launcher, int row) throws Exception {
		launcher.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		pick(row);
	}

	/** Picks a row of the dialog shown last. */
	public static void pick(int row) throws Exception {
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> menu.getListView().getChildCount() > row);
		shadowOf(menu.getListView()).performItemClick(row);
	}

	/** The ad popup that activity shows or last added. */
	public static AdPopup popup(Activity activity) {
		ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
		for (int i = root.getChildCount() - 1; i >= 0; i--)
			if (root.getChildAt(i) instanceof AdPopup)
				return (AdPopup) root.getChildAt(i);
		return null;
	}

	/** Finishes child as a user leaves it, handing its result to parent. */
	public static void back(Activity parent, Activity child) {
		if (!child.isFinishing())
			child.onBackPressed();
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** Runs the main looper, with time passing, until the condition holds; ten seconds at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			if (i == 500)
				throw new AssertionError("waited ten seconds in vain");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
