package com.pellevan.XnRetroBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pellevan.XnRetroPro.MainActivity;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class MendsTest extends AppCase {

	@Test
	public void theFolderChooserOpensOnTheCurrentFolderAndItsChoiceIsKept() throws Exception {
		File current = Files.createTempDirectory("current").toFile();
		File chosen = Files.createTempDirectory("chosen").toFile();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("folder", current.getPath()).commit();
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		waitFor(() -> true);
		ListView list = prefs.getListView();
		int position = 0;
		while (!"folder".equals(((Preference) list.getAdapter().getItem(position)).getKey())) {
			position++;
		}
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

		ShadowActivity.IntentForResult request = shadowOf(prefs).getNextStartedActivityForResult();
		Activity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, request.intent).setup().get();
		waitFor(() -> true);
		TextView selected = (TextView) chooser.findViewById(net.rdrei.android.dirchooser.R.id.txtvSelectedFolder);
		assertEquals(current.getPath(), selected.getText().toString());

		shadowOf(prefs).receiveResult(request.intent, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
				new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, chosen.getPath()));
		assertEquals(chosen.getPath(), prefs.getPreferenceScreen().findPreference("folder").getTitle());
		assertEquals(chosen.getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString("folder", null));
	}

	@Test
	public void thePromoDialogShowsEachAppWithItsOwnIcon() {
		String[] titles = new String[9];
		int[] icons = new int[9];
		for (int launch = 1; launch <= 9; launch++) {
			ShadowDialog.reset();
			Robolectric.buildActivity(MainActivity.class).setup();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null) {
				titles[launch - 1] = shadowOf(dialog).getTitle().toString();
				BitmapDrawable icon = (BitmapDrawable) dialog.findViewById(R.id.icon).getBackground();
				icons[launch - 1] = icon.getBitmap().getPixel(48, 48);
				dialog.dismiss();
			}
		}
		assertNull(titles[1]);
		assertEquals("XnRetro", titles[2]);
		assertEquals("XnSketch", titles[4]);
		assertEquals("XnExpress Camera", titles[6]);
		assertNull(titles[8]);
		assertEquals(Color.rgb(0xC6, 0x28, 0x28), icons[2]);
		assertEquals(Color.rgb(0x8D, 0x6E, 0x63), icons[4]);
		assertEquals(Color.rgb(0x7C, 0xB3, 0x42), icons[6]);
	}

	private static boolean shown(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (title.equals(shadowOf(dialog).getTitle())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the first launch that AppRater keeps back by the hours, as if they had passed.
	 */
	private void hoursPass(int hours) {
		SharedPreferences rater = app.getSharedPreferences(app.getPackageName() + ".appirater3", 0);
		rater.edit().putLong("date_firstlaunch", rater.getLong("date_firstlaunch", 0) - hours * 3600000L).commit();
	}

	@Test
	public void theNewAppDialogWaitsADayFromTheFirstLaunch() {
		Config.isPro = false;
		Robolectric.buildActivity(XnRetroActivity.class).setup();
		hoursPass(23);
		Robolectric.buildActivity(XnRetroActivity.class).setup();
		assertFalse(shown("New App BlackCam!"));
		hoursPass(2);
		Robolectric.buildActivity(XnRetroActivity.class).setup();
		assertTrue(shown("New App BlackCam!"));
	}
}
