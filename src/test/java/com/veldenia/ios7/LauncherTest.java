package com.veldenia.ios7;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void homePageShowsSixteenTilesOverTheWallpaper() throws Exception {
		LauncherActivity launcher = Apps.launch();
		GridView home = (GridView) launcher.findViewById(R.id.home_grid);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16, home.getAdapter().getCount());
		assertEquals("Mail", ((TextView) home.getChildAt(0).findViewById(R.id.txt)).getText().toString());
	}
}
