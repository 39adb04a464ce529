/*
 * Drives the photo editing screen under Robolectric through its option tabs, sliders, action bar
 * buttons, menu ids, share panel, saving, and the state it keeps across recreation and reopening.
 * Each test opens the screen on a generated photo and acts on views or menu ids. It then waits
 * with settle or waitFor before reading the preview, the processing parameters or the saved files,
 * since rendering and saving finish later than the click. The helpers strip, tap, slide and badged
 * locate and drive the thumbnail strip and seek bars. Tests share the "user_pref" and default
 * preference files and the static Config.isPro flag, which one test clears to get the free
 * behaviour.
 */
package com.pellevan.XnRetroBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class EditTest extends AppCase {
	/**
	 * Index-aligned with the strips array in the first test, so TABS[i] is expected to show the
	 * strip processor strips[i].
	 */
	private static final int[] TABS = { R.id.optionEffect, R.id.optionAdjust, R.id.optionVignette, R.id.optionTexture, R.id.optionFrame };

	/**
	 * Returns null when the current panel has no thumbnail strip, which the adjust tab relies on.
	 */
	private static ThumbActionView strip(Activity activity) {
		return (ThumbActionView) activity.findViewById(R.id.thumbnailsView);
	}

	/**
	 * Converts the child's left edge from content coordinates to on-screen view coordinates by
	 * subtracting the scroll offset. It then touches 5 pixels inside that edge at y 10, so the hit
	 * lands on that thumbnail even after the strip has scrolled.
	 */
	private static void tap(ThumbActionView strip, int position) {
		touch(strip, strip.getChildAt(position).getLeft() - strip.getScrollX() + 5, 10, 0);
	}

	/**
	 * Progress is set in code, not by a drag, and the settle afterwards lets the preview re-render
	 * before the caller reads it.
	 */
	private static void slide(Activity activity, int seekBar, int progress) throws InterruptedException {
		((SeekBar) activity.findViewById(seekBar)).setProgress(progress);
		settle(activity);
	}

	@Test
	public void eachTabOpensItsPanelMarked() throws Exception {
		// A 400 by 300 photo with orientation 0; the rotate test below relies on those sides when
		// it expects a width of 300 after one turn.
		ViewActivity activity = edit(photo(400, 300, 0));
		// The adjust tab has null here because it shows seek bars, not a thumbnail strip.
		Class<?>[] strips = { RetroProcess.class, null, VignetteProcess.class, LeakProcess.class, FrameProcess.class };
		// Walking from the last tab down to the first means every click switches away from the tab
		// clicked before it.
		for (int tab = TABS.length - 1; tab >= 0; tab--) {
			activity.findViewById(TABS[tab]).performClick();
			settle(activity);
			for (int other = 0; other < TABS.length; other++) {
				// Exactly one toggle, the clicked one, may be checked; any other checked toggle
				// fails here.
				assertEquals(other == tab, ((ToggleButton) activity.findViewById(TABS[other])).isChecked());
			}
			if (strips[tab] == null) {
				assertNull(strip(activity));
				assertNotNull(activity.findViewById(R.id.seekBar1));
			} else {
				assertEquals(strips[tab], strip(activity).imageProcess().getClass());
			}
		}
	}

	@Test
	public void theSlidersChangeThePreviewAndResetZeroesTheAdjustOnes() throws Exception {
		// Stores a vignette index of 3 and a texture of 2 before opening, so those panels start
		// with a stored choice for their sliders to act on.
		app.getSharedPreferences("user_pref", 0).edit().putInt("vignetteIdx", 3).putInt("texture", 2).commit();
		ViewActivity activity = edit(photo(400, 300, 0));
		int[] tabs = { R.id.optionEffect, R.id.optionVignette, R.id.optionTexture };
		String[] params = { "mEffect", "mVignette", "mTextureOpacity" };
		for (int i = 0; i < tabs.length; i++) {
			activity.findViewById(tabs[i]).performClick();
			settle(activity);
			int[] before = mean(preview(activity));
			// For these three tabs the progress is copied straight into the parameter, so progress
			// 10 must read back as 10.
			slide(activity, R.id.seekBar, 10);
			assertEquals(10, param(activity, params[i]));
			assertFalse(Arrays.equals(before, mean(preview(activity))));
		}

		activity.findViewById(R.id.optionAdjust).performClick();
		settle(activity);
		// Preview mean taken before any adjust slider moves, used at the end to prove that reset
		// restores the image exactly.
		int[] plain = mean(preview(activity));
		int[] seekBars = { R.id.seekBar1, R.id.seekBar2, R.id.seekBar3 };
		String[] adjust = { "mBrightness", "mContrast", "mSaturation" };
		for (int i = 0; i < 3; i++) {
			int[] before = mean(preview(activity));
			// Adjust sliders are centred on 100: progress 160 yields a parameter of 160 - 100 =
			// 60, and reset returns progress to 100, which gives 0.
			slide(activity, seekBars[i], 160);
			assertEquals(60, param(activity, adjust[i]));
			assertFalse(Arrays.equals(before, mean(preview(activity))));
		}
		// Reset updates the bars and parameters at once; the settle is only needed later, before
		// the preview is compared.
		activity.findViewById(R.id.resetButton).performClick();
		for (int i = 0; i < 3; i++) {
			assertEquals(100, ((SeekBar) activity.findViewById(seekBars[i])).getProgress());
			assertEquals(0, param(activity, adjust[i]));
		}
		settle(activity);
		assertTrue(Arrays.equals(plain, mean(preview(activity))));
	}

	@Test
	public void rotateTurnsAQuarterAndTheDicePicksALook() throws Exception {
		ViewActivity activity = edit(photo(400, 300, 0));
		// The rotate button sits in the action bar's custom view, and one turn swaps the 400 by
		// 300 sides, giving width 300.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.optionRotate).performClick();
		settle(activity);
		assertEquals(300, preview(activity).getWidth());
		// After one rotation, menu id 1011 brings the preview width back to 400.
		shadowOf(activity).clickMenuItem(1011);
		settle(activity);
		assertEquals(400, preview(activity).getWidth());

		Set<String> looks = new HashSet<String>();
		// The dice is random, so eight rolls are checked against upper bounds and need only give
		// more than one distinct combination.
		for (int i = 0; i < 8; i++) {
			activity.getSupportActionBar().getCustomView().findViewById(R.id.optionDice).performClick();
			settle(activity);
			int effect = param(activity, "mEffectIndex");
			int frame = param(activity, "mFrameIndex");
			int texture = param(activity, "mTextureIndex");
			assertTrue(effect < 26 && frame < 33 && texture < 17);
			looks.add(effect + " " + frame + " " + texture);
		}
		assertTrue(looks.size() > 1);
	}

	@Test
	public void theMenuItemsDoWhatTheySay() throws Exception {
		// With activity checking on, a start only succeeds when a registered component resolves
		// the intent, so the fake handlers below make the view intents resolvable.
		shadowOf(app).checkActivities(true);
		// First fake handler answers view intents with the custom page scheme used by menu id
		// 1004.
		ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(facebook);
		IntentFilter page = new IntentFilter(Intent.ACTION_VIEW);
		page.addDataScheme("fb");
		page.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(facebook, page);
		// Second fake handler answers https and market view intents, covering menu ids 1005, 1006
		// and 1003.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("https");
		web.addDataScheme("market");
		web.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

		ViewActivity activity = edit(photo(400, 300, 0));
		shadowOf(activity).clickMenuItem(1004);
		assertEquals("fb://page/100000000000", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(1005);
		assertEquals("https://twitter.com/photoapp", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(1006);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://plus.google.com/"));
		shadowOf(activity).clickMenuItem(1003);
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
		// Checking is turned off before 1007 because no filter is registered for it; its started
		// intent wraps the mail intent under EXTRA_INTENT.
		shadowOf(app).checkActivities(false);
		shadowOf(activity).clickMenuItem(1007);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("contact@photoapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		shadowOf(activity).clickMenuItem(1008);
		// The about dialog's custom view holds the version text read here.
		View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

		// Menu id 1010 sets the effect and frame indexes back to 0 and the texture opacity to 100.
		shadowOf(activity).clickMenuItem(1010);
		assertEquals(0, param(activity, "mEffectIndex"));
		assertEquals(0, param(activity, "mFrameIndex"));
		assertEquals(100, param(activity, "mTextureOpacity"));

		// A fresh menu is built to check which ids the activity creates; 1009 is missing here,
		// while the free-edition test finds it after clearing Config.isPro.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(1009));
		// Home returns RESULT_CANCELED and finishes the screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void saveAsksTheSizeWhenTheSettingsGiveNone() throws Exception {
		File dir = saveFolder();
		ViewActivity activity = edit(photo(800, 600, 0));
		// With no output size in the settings, save first shows a four-entry size list; entry 0
		// saves the 800-wide photo at 512 wide.
		shadowOf(activity).clickMenuItem(1001);
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, sizes.getListView().getAdapter().getCount());
		shadowOf(sizes).clickOnItem(0);
		// A save is reported by a toast, so the toast count tells when the file exists.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(512, BitmapFactory.decodeFile(saved(dir).getPath()).getWidth());
	}

	@Test
	public void theSharePanelOffersTheInstalledTargetsAtTheChosenSize() throws Exception {
		for (String target : new String[] { "com.facebook.katana", "com.instagram.android" }) {
			ComponentName app2 = new ComponentName(target, target + ".Share");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(app2);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addDataType("image/*");
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(app2, filter);
		}
		File dir = saveFolder();
		final ViewActivity activity = edit(photo(1200, 800, 0));
		// The save menu item is read from the activity's field so its visibility can be checked
		// while the panel is open.
		MenuItem save = field(activity, "mSaveMenuItem");
		shadowOf(activity).clickMenuItem(1000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.share_view).getVisibility());
		assertFalse(save.isVisible());
		// Slot order is save, then the registered targets in registration order, then the open-in
		// entry; with two targets the fifth slot stays gone.
		assertEquals("Save", ((TextView) activity.findViewById(R.id.icon1)).getText().toString());
		assertEquals("Facebook", ((TextView) activity.findViewById(R.id.icon2)).getText().toString());
		assertEquals("Instagram", ((TextView) activity.findViewById(R.id.icon3)).getText().toString());
		assertEquals(app.getString(R.string.share_openin), ((TextView) activity.findViewById(R.id.icon4)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.icon5).getVisibility());

		((RadioButton) activity.findViewById(R.id.radio_medium)).setChecked(true);
		// The medium size turns the 1200-wide photo into a 1024-wide file, and the shared file
		// below must match it.
		activity.findViewById(R.id.icon1).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(1024, BitmapFactory.decodeFile(saved(dir).getPath()).getWidth());
		shadowOf(activity).clickMenuItem(1000);
		activity.findViewById(R.id.icon2).performClick();
		// Sharing writes its file before starting the chooser, so the test waits for the start and
		// then reads the target from EXTRA_INTENT.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.facebook.katana", target.getPackage());
		File shared = new File(((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(1024, BitmapFactory.decodeFile(shared.getPath()).getWidth());
		RadioButton medium = (RadioButton) activity.findViewById(R.id.radio_medium);
		((RadioGroup) medium.getParent()).getChildAt(0).performClick();
		assertFalse(medium.isChecked());

		shadowOf(activity).clickMenuItem(1000);
		// Back with the panel open only closes the panel and shows the save item again; the screen
		// keeps running.
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.share_view).getVisibility());
		assertTrue(save.isVisible());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aSmallSaveCropsThePhotoAsItStandsUpright() throws Exception {
		File dir = saveFolder();
		// An output size of "0" skips the size dialog, so save writes at once.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("output_size2", "0").commit();
		// A 1200 by 900 photo tagged as turned 90 degrees, cropped to its top-left quarter through
		// the "crop" extra.
		File file = photo(1200, 900, ExifInterface.ORIENTATION_ROTATE_90);
		ViewActivity activity = Robolectric.buildActivity(ViewActivity.class,
				editIntent(file).putExtra("crop", new RectF(0, 0, 0.5f, 0.5f))).setup().get();
		settle(activity);
		int[] shown = mean(preview(activity));
		shadowOf(activity).clickMenuItem(1001);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		int[] saved = mean(BitmapFactory.decodeFile(saved(dir).getPath()));
		for (int i = 0; i < 3; i++) {
			// Per-channel means within 12 show that the saved file crops the same upright region
			// that the preview shows.
			assertEquals(shown[i], saved[i], 12);
		}
	}

	@Test
	public void theChoicesAreKeptOnATurnAndForTheNextOpening() throws Exception {
		File file = photo(400, 300, 0);
		// The controller is kept so the same screen can be recreated and then torn down.
		ActivityController<ViewActivity> controller = Robolectric.buildActivity(ViewActivity.class, editIntent(file)).setup();
		ViewActivity activity = controller.get();
		settle(activity);
		// Chooses effect 6, rotates once and opens the vignette tab, so that all three can be
		// checked after recreation.
		tap(strip(activity), 6);
		activity.getSupportActionBar().getCustomView().findViewById(R.id.optionRotate).performClick();
		activity.findViewById(R.id.optionVignette).performClick();
		settle(activity);

		// Recreation keeps the effect index, the rotation (width 300 from 400) and the checked
		// tab.
		controller.recreate();
		activity = controller.get();
		settle(activity);
		assertEquals(6, param(activity, "mEffectIndex"));
		assertEquals(300, preview(activity).getWidth());
		assertTrue(((ToggleButton) activity.findViewById(R.id.optionVignette)).isChecked());

		// After destroy, effect 6 is stored under "index" in "user_pref", and a new edit of the
		// same file starts with it.
		controller.pause().stop().destroy();
		assertEquals(6, app.getSharedPreferences("user_pref", 0).getInt("index", 0));
		assertEquals(6, param(edit(file), "mEffectIndex"));
	}

	/**
	 * Samples the thumbnail at three quarters of its width and height and compares that pixel with
	 * a fixed badge colour.
	 */
	private static boolean badged(ThumbActionView strip, int position) {
		Bitmap thumb = ((BitmapDrawable) ((ImageView) strip.getChildAt(position).findViewById(R.id.thumb)).getDrawable()).getBitmap();
		return thumb.getPixel(thumb.getWidth() * 3 / 4, thumb.getHeight() * 3 / 4) == Color.rgb(0xFF, 0xC1, 0x07);
	}

	@Test
	public void theFreeEditionMarksProLooksAndLeavesThemOutOfASave() throws Exception {
		// Cleared so the screen behaves as the free edition in this test.
		Config.isPro = false;
		File dir = saveFolder();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("output_size2", "0").commit();
		Activity home = Robolectric.buildActivity(XnRetroActivity.class).setup().get();
		ViewActivity activity = editFrom(home, photo(400, 300, 0));
		ThumbActionView strip = strip(activity);
		// Thumbnail 5 carries the badge and thumbnail 4 does not.
		assertTrue(badged(strip, 5));
		assertFalse(badged(strip, 4));
		tap(strip, 5);
		final View progress = activity.findViewById(R.id.progressbar);
		// Choosing the badged look shows a progress bar, and the banner is checked only after that
		// bar is gone.
		waitFor(() -> progress.getVisibility() == View.GONE);
		View banner = activity.findViewById(R.id.adPro);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		// The banner and menu id 1009 both open the store page of this package name with "Pro"
		// appended.
		assertEquals("market://details?id=" + app.getPackageName() + "Pro", shadowOf(activity).getNextStartedActivity().getDataString());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		shadowOf(activity).clickMenuItem(1009);
		assertEquals("market://details?id=" + app.getPackageName() + "Pro", shadowOf(activity).getNextStartedActivity().getDataString());
		assertNotNull(menu.findItem(1009));

		shadowOf(activity).clickMenuItem(1001);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		File withPro = new File(dir, "pro.jpg");
		// The first save, made with the badged look chosen, is renamed so that the second save can
		// be told apart from it.
		assertTrue(saved(dir).renameTo(withPro));
		tap(strip, 0);
		settle(activity);
		shadowOf(activity).clickMenuItem(1001);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		File without = saved(dir);
		// Equal means with the badged look and with look 0 show that the badged look is not
		// applied to a saved file.
		assertTrue(Arrays.equals(mean(BitmapFactory.decodeFile(withPro.getPath())),
				mean(BitmapFactory.decodeFile(without.getPath()))));
	}

	@Test
	public void theProEditionHasNoBadgeNorBanner() throws Exception {
		ViewActivity activity = edit(photo(400, 300, 0));
		// Without clearing Config.isPro, thumbnail 5 has no badge and tapping it leaves the banner
		// gone.
		assertFalse(badged(strip(activity), 5));
		tap(strip(activity), 5);
		settle(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.adPro).getVisibility());
	}
}
