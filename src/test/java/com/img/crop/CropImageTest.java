package com.img.crop;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

	@Test
	public void regionIsTheLargestCentredOneOfTheAspect() {
		// Wider than the aspect: full height, centred across.
		assertEquals(new Rect(298, 0, 502, 300), CropImage.region(800, 300, 320, 470));
		// Taller than the aspect: full width, centred down.
		assertEquals(new Rect(0, 325, 300, 475), CropImage.region(300, 800, 2, 1));
	}
}
