/*
 * Drives the animation setting end to end on Robolectric: the launcher starts from its manifest
 * entry, the menu's third row opens settings, and the settings' second row opens AnimationList.
 * The list checks the row saved in the "pos" preference. A click stores the new index and reports
 * through the "animchange" result extra whether it changed, and the launcher reads that once the
 * results are handed back.
 */
package com.veldenia.ios7;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

	@Test
	public void pickedAnimationIsSavedAndPlayedByTheLauncher() throws Exception {
		LauncherActivity launcher = Apps.launch();
		// With nothing saved, the list opens on row 0 and the flipper's in-animation is an
		// AnimationSet.
		assertTrue(launcher.flipper.getInAnimation() instanceof AnimationSet);
		Apps.menu(launcher, 2);
		SettingsActivity settings = Apps.next(launcher);
		shadowOf(settings.settingsList).performItemClick(1);
		AnimationList animations = Apps.next(settings);
		assertEquals(0, animations.getListView().getCheckedItemPosition());

		shadowOf(animations.getListView()).performItemClick(1);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(launcher).getInt("pos", 0));
		// The default is false, so this passes only when the extra is present and true.
		assertTrue(shadowOf(animations).getResultIntent().getBooleanExtra("animchange", false));
		// Results travel child to parent in turn, so the launcher sees the change only after
		// settings has passed it on.
		Apps.back(settings, animations);
		Apps.back(launcher, settings);
		assertTrue(launcher.flipper.getInAnimation() instanceof AlphaAnimation);
		assertTrue(launcher.flipper.getOutAnimation() instanceof AlphaAnimation);
	}

	@Test
	public void pickingTheSameAnimationAgainChangesNothing() throws Exception {
		// Saved before launch so that the list opens with row 2 checked.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("pos", 2).commit();
		LauncherActivity launcher = Apps.launch();
		Apps.menu(launcher, 2);
		SettingsActivity settings = Apps.next(launcher);
		shadowOf(settings.settingsList).performItemClick(1);
		AnimationList animations = Apps.next(settings);
		assertEquals(2, animations.getListView().getCheckedItemPosition());
		shadowOf(animations.getListView()).performItemClick(2);
		// The default is true, so this passes only when the extra is present and false.
		assertFalse(shadowOf(animations).getResultIntent().getBooleanExtra("animchange", true));
	}
}
