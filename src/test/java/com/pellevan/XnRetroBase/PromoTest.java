/*
 * Launches the home screen again and again under Robolectric and checks when the rating prompt and
 * the promo dialogs come up and what their buttons do. Passing time is faked by moving back the
 * dates the rater keeps in its shared preferences, so no test has to wait. dialog(title) picks a
 * shown dialog by its title, and launch() clears the shown list first so that it finds only what
 * that launch put up.
 */
package com.pellevan.XnRetroBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.pellevan.XnRetroPro.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PromoTest extends AppCase {

	private Activity launch() {
		// Without this, a dialog from an earlier launch would still count as shown.
		ShadowDialog.reset();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Dialog dialog(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Calling equals on the wanted title keeps a dialog with no title from throwing; null
			// means no shown dialog matched.
			if (title.equals(shadowOf(dialog).getTitle())) {
				return dialog;
			}
		}
		return null;
	}

	/**
	 * Moves a date that AppRater keeps back by the days, as if they had passed.
	 */
	private void daysPass(String key, int days) {
		SharedPreferences rater = app.getSharedPreferences(app.getPackageName() + ".appirater3", 0);
		// The long constant keeps the product from overflowing int: 2 days subtracts 172800000 ms.
		// A key not yet stored reads as 0 and goes negative.
		rater.edit().putLong(key, rater.getLong(key, 0) - days * 86400000L).commit();
	}

	@Test
	public void theRaterAsksAfterThreeLaunchesAndTwoDays() {
		String title = "Rate " + app.getString(R.string.app_name);
		launch();
		launch();
		launch();
		assertNull(dialog(title));
		daysPass("date_firstlaunch", 2);
		Activity home = launch();
		// Two days plus a fourth launch bring the prompt; if it were absent, dialog(title) would
		// return null and this line would throw.
		dialog(title).findViewById(R.id.rateLater).performClick();
		launch();
		assertNull(dialog(title));
		daysPass("date_reminder_pressed", 2);
		home = launch();
		dialog(title).findViewById(R.id.rate).performClick();
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
		launch();
		assertNull(dialog(title));
	}

	@Test
	public void noThanksStopsTheRater() {
		String title = "Rate " + app.getString(R.string.app_name);
		launch();
		launch();
		daysPass("date_firstlaunch", 2);
		launch();
		dialog(title).findViewById(R.id.cancel).performClick();
		// Eleven days in all since the first launch still bring nothing after a refusal.
		daysPass("date_firstlaunch", 9);
		launch();
		assertNull(dialog(title));
	}

	@Test
	public void rateWithNoStoreClosesTheDialog() {
		String title = "Rate " + app.getString(R.string.app_name);
		launch();
		launch();
		daysPass("date_firstlaunch", 2);
		launch();
		// Starting an intent that nothing resolves now fails, as on a device without a store; the
		// dialog must close anyway.
		shadowOf(app).checkActivities(true);
		Dialog rater = dialog(title);
		rater.findViewById(R.id.rate).performClick();
		assertFalse(rater.isShowing());
	}

	@Test
	public void show3ShowsUntilAButtonIsPressed() throws Exception {
		Activity home = launch();
		PromoDialog.show3(home);
		Dialog promo = ShadowDialog.getLatestDialog();
		waitFor(() -> true);
		assertTrue(promo.getWindow().getDecorView().findViewById(android.R.id.title).isShown());
		assertTrue(promo.findViewById(R.id.cancel).getWidth() > home.getWindow().getDecorView().getWidth() / 2);
		ShadowDialog.reset();
		PromoDialog.show3(home);
		// Only this cancel press stops the third show3 call from putting up a dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		ShadowDialog.reset();
		PromoDialog.show3(home);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void unreachablePromoServersGiveNothingAndTheDefaultCode() throws Exception {
		Config.isPro = false;
		ShadowDialog.reset();
		Robolectric.buildActivity(XnRetroActivity.class).setup();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute().get();
		waitFor(() -> true);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals(Config.defaultPromoCode, Config.promoCode());
	}

	@Test
	public void thePromoDialogShowsEachAppWithItsOwnIcon() {
		String[] titles = new String[9];
		int[] icons = new int[9];
		for (int launch = 1; launch <= 9; launch++) {
			launch();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null) {
				titles[launch - 1] = shadowOf(dialog).getTitle().toString();
				BitmapDrawable icon = (BitmapDrawable) dialog.findViewById(R.id.icon).getBackground();
				icons[launch - 1] = icon.getBitmap().getPixel(48, 48);
				dialog.dismiss();
			}
		}
		// The index is the launch number minus one: launches 3, 5 and 7 each show a different app,
		// and launches 2 and 9 show none.
		assertNull(titles[1]);
		assertEquals("XnRetro", titles[2]);
		assertEquals("XnSketch", titles[4]);
		assertEquals("XnExpress Camera", titles[6]);
		assertNull(titles[8]);
		assertEquals(Color.rgb(0xC6, 0x28, 0x28), icons[2]);
		assertEquals(Color.rgb(0x8D, 0x6E, 0x63), icons[4]);
		assertEquals(Color.rgb(0x7C, 0xB3, 0x42), icons[6]);
	}

	/**
	 * Moves the first launch that AppRater keeps back by the hours, as if they had passed.
	 */
	private void hoursPass(int hours) {
		SharedPreferences rater = app.getSharedPreferences(app.getPackageName() + ".appirater3", 0);
		// 23 hours subtracts 82800000 ms; with 2 more, 25 hours have passed, just over a day.
		rater.edit().putLong("date_firstlaunch", rater.getLong("date_firstlaunch", 0) - hours * 3600000L).commit();
	}

	@Test
	public void theNewAppDialogWaitsADayFromTheFirstLaunch() {
		Config.isPro = false;
		Robolectric.buildActivity(XnRetroActivity.class).setup();
		hoursPass(23);
		Robolectric.buildActivity(XnRetroActivity.class).setup();
		// No reset runs in this test, so this check also covers dialogs from the first launch.
		assertNull(dialog("New App BlackCam!"));
		hoursPass(2);
		Robolectric.buildActivity(XnRetroActivity.class).setup();
		assertNotNull(dialog("New App BlackCam!"));
	}
}
