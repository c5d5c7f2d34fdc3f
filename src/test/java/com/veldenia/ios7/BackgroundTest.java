/*
 * Tests the wallpaper screen, SetBackgroundActivity, through its three endings: a bundled
 * thumbnail, a gallery image that goes through a cropper, and cancel. A choice is saved in the
 * "bgpos" preference. That is the thumbnail's zero-based index, or 9 with a saved file path in
 * "bgimgpath". The screen also sets a "bgchange" result extra, which the launcher acts on once the
 * result is handed back. Native graphics mode makes bitmaps real, so PNG and JPEG files encode and
 * decode with their actual sizes.
 */
package com.veldenia.ios7;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.img.crop.CropImage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {

	/**
	 * These are the application's default preferences, which Robolectric resets for each test, so
	 * a test sees only what it writes itself.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void aThumbnailThenSetBecomesTheLaunchersWallpaper() throws Exception {
		LauncherActivity launcher = Apps.launch();
		Apps.menu(launcher, 1);
		SetBackgroundActivity background = Apps.next(launcher);
		background.findViewById(R.id.bg5).performClick();
		// Constant states are compared because each getDrawable call returns a new Drawable; a
		// shared state shows that the preview uses the same resource.
		assertSame(launcher.getDrawable(R.drawable.wall5).getConstantState(),
				background.bgImage.getDrawable().getConstantState());

		background.findViewById(R.id.set_bg).performClick();
		// bg5 is the fifth thumbnail, so it is stored zero-based as 4.
		assertEquals(4, prefs.getInt("bgpos", 0));
		assertTrue(shadowOf(background).getResultIntent().getBooleanExtra("bgchange", false));
		Apps.back(launcher, background);
		assertSame(launcher.getDrawable(R.drawable.wall5).getConstantState(),
				launcher.flipper.getBackground().getConstantState());
	}

	@Test
	public void aGalleryImageIsCroppedToTheScreenAndBecomesTheWallpaper() throws Exception {
		LauncherActivity launcher = Apps.launch();
		Apps.menu(launcher, 1);
		SetBackgroundActivity background = Apps.next(launcher);
		background.findViewById(R.id.gallery).performClick();
		Intent pick = shadowOf(background).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// The gallery hands back a content URI whose file MediaStore knows.
		final File photo = new File(background.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// 800 by 300 is far wider than the screen's 320:470 aspect, so the crop trims the
			// sides. The largest region of that aspect is 204 by 300, starting at x 298.
			Bitmap.createBitmap(800, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri uri = Uri.parse("content://com.example.gallery/images/7");
		// The cursor answers only the MediaStore DATA column, with the photo's path, which is how
		// the content URI becomes a file; every other column reads as missing (-1).
		shadowOf(background.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return column.equals(MediaStore.Images.Media.DATA) ? 0 : -1;
			}

			public String getString(int column) {
				return photo.getPath();
			}

			public void close() {
			}
		});
		// The system cropper is not installed here, so the bundled one crops.
		shadowOf(background.getApplication()).checkActivities(true);
		shadowOf(background).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		CropImage crop = Apps.next(background);
		crop.findViewById(R.id.crop_save).performClick();
		Apps.back(background, crop);
		assertNotNull(background.galleryThumb.getDrawable());
		// 470 is the height of Robolectric's default 320 by 470 screen, so the saved crop has been
		// scaled to the screen.
		assertEquals(470, ((BitmapDrawable) background.bgImage.getDrawable()).getBitmap().getHeight());

		background.findViewById(R.id.set_bg).performClick();
		// 9 marks the gallery image, and its file path is saved beside it.
		assertEquals(9, prefs.getInt("bgpos", 0));
		assertTrue(new File(prefs.getString("bgimgpath", "")).exists());
		Apps.back(launcher, background);
		Bitmap wallpaper = ((BitmapDrawable) launcher.flipper.getBackground()).getBitmap();
		assertEquals(320, wallpaper.getWidth());
		assertEquals(470, wallpaper.getHeight());
	}

	@Test
	public void cancelSavesNothing() {
		// Started on its own, without a launcher, because only this activity's own result is
		// checked.
		SetBackgroundActivity background = Robolectric.setupActivity(SetBackgroundActivity.class);
		background.findViewById(R.id.bg5).performClick();
		background.findViewById(R.id.bg_cancel).performClick();
		assertTrue(background.isFinishing());
		// The test uses contains rather than getInt because a cancel must leave the key absent,
		// not merely unchanged.
		assertFalse(prefs.contains("bgpos"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(background).getResultCode());
	}

	@Test
	public void aPickWithoutImageKeepsTheWallpaperAndACroppedBitmapIsSaved() {
		prefs.edit().putInt("bgpos", 4).commit();
		SetBackgroundActivity background = Robolectric.setupActivity(SetBackgroundActivity.class);
		background.findViewById(R.id.gallery).performClick();
		shadowOf(background).getNextStartedActivity();
		// Neither result carries an image: one is a cancel and the other an OK with no data.
		// Neither may start another activity, and Set then keeps the stored index 4.
		background.onActivityResult(0, Activity.RESULT_CANCELED, null);
		background.onActivityResult(0, Activity.RESULT_OK, new Intent());
		assertNull(shadowOf(background).getNextStartedActivity());
		background.findViewById(R.id.set_bg).performClick();
		assertEquals(4, prefs.getInt("bgpos", 0));

		// The system cropper hands back a bitmap: Set keeps it as the gallery wallpaper.
		background = Robolectric.setupActivity(SetBackgroundActivity.class);
		background.findViewById(R.id.gallery).performClick();
		Bitmap cropped = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
		// Request code 10 with a "data" bitmap extra takes the path the comment above calls the
		// system cropper; the 20 by 30 bitmap is shown and saved as it is.
		background.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertEquals(20, ((BitmapDrawable) background.bgImage.getDrawable()).getBitmap().getWidth());
		background.findViewById(R.id.set_bg).performClick();
		assertEquals(9, prefs.getInt("bgpos", 0));
		// Decoding the saved file proves that Set wrote the bitmap to disk, not only to the
		// preview.
		assertEquals(20, BitmapFactory.decodeFile(prefs.getString("bgimgpath", "")).getWidth());

		// Back on this screen, a pick that brings no image keeps that wallpaper too.
		String path = prefs.getString("bgimgpath", "");
		background = Robolectric.setupActivity(SetBackgroundActivity.class);
		background.findViewById(R.id.gallery).performClick();
		// No result arrives after the gallery click here, so Set must keep the path saved earlier.
		background.findViewById(R.id.set_bg).performClick();
		assertEquals(path, prefs.getString("bgimgpath", ""));
	}
}
