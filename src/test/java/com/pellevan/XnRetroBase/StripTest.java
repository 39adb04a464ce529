/*
 * Checks the editor's strip of effect thumbnails: where it opens, how a tap or a swipe on the
 * photo changes the chosen item, and that dragging scrolls it only within its bounds. Each test
 * opens a generated photo and reads the strip's selection, its children's edges and scrollX.
 */
package com.pellevan.XnRetroBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.util.Arrays;

public class StripTest extends AppCase {

	private static ThumbActionView strip(ViewActivity activity) {
		return (ThumbActionView) activity.findViewById(R.id.thumbnailsView);
	}

	@Test
	public void theStripOpensOnTheCurrentChoiceInView() throws Exception {
		// A stored frame choice of 30 should open the strip on item 30 of 33.
		app.getSharedPreferences("user_pref", 0).edit().putInt("frame", 30).commit();
		ViewActivity activity = edit(photo(400, 300, 0));
		activity.findViewById(R.id.optionFrame).performClick();
		settle(activity);
		ThumbActionView strip = strip(activity);
		assertEquals(30, strip.getSelectedItemPosition());
		assertEquals(33, strip.getCount());
		View chosen = strip.getChildAt(30);
		assertTrue(chosen.isSelected());
		assertFalse(strip.getChildAt(29).isSelected());
		// Both edges of the chosen child must lie between scrollX and scrollX plus width, the part
		// that is on screen.
		assertTrue(chosen.getLeft() >= strip.getScrollX());
		assertTrue(chosen.getRight() <= strip.getScrollX() + strip.getWidth());
	}

	@Test
	public void aTapAppliesTheItemAndASwipeOnThePhotoStepsIt() throws Exception {
		ViewActivity activity = edit(photo(400, 300, 0));
		ThumbActionView strip = strip(activity);
		int[] before = mean(preview(activity));
		View none = strip.getChildAt(0);
		// Left minus scrollX turns a content position into a point on the strip; 5 pixels in lands
		// on the first item.
		touch(strip, none.getLeft() - strip.getScrollX() + 5, 10, 0);
		settle(activity);
		assertEquals(0, param(activity, "mEffectIndex"));
		assertTrue(strip.getChildAt(0).isSelected());
		assertFalse(Arrays.equals(before, mean(preview(activity))));

		View photo = activity.findViewById(R.id.imageView);
		// A negative third argument steps the effect from 0 to 1 and moves the selection with it;
		// a positive one steps back.
		touch(photo, 250, 100, -200);
		settle(activity);
		assertEquals(1, param(activity, "mEffectIndex"));
		assertEquals(1, strip.getSelectedItemPosition());
		touch(photo, 50, 100, 200);
		settle(activity);
		assertEquals(0, param(activity, "mEffectIndex"));
	}

	@Test
	public void aDragShowsTheItemsPastTheEdge() throws Exception {
		ViewActivity activity = edit(photo(400, 300, 0));
		ThumbActionView strip = strip(activity);
		View last = strip.getChildAt(strip.getCount() - 1);
		assertTrue(last.getRight() > strip.getWidth());
		touch(strip, 250, 10, -150);
		assertNotEquals(0, strip.getScrollX());
		// A very long drag toward the start must stop at scrollX 0.
		touch(strip, 50, 10, 100000);
		assertEquals(0, strip.getScrollX());
	}
}
