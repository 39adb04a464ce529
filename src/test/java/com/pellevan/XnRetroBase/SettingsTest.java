/*
 * Checks that choices made in the Settings screen reach the editor: full screen, save size, save
 * folder, a kept copy of shared photos, and the folder chooser. click(key) opens a fresh
 * PrefsActivity and clicks the row with that key as a user would, so each choice passes through
 * the preference screen's own handling. Other tests write the default shared preferences directly
 * to set a starting state, then open the editor and act from its menu or buttons.
 */
package com.pellevan.XnRetroBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SettingsTest extends AppCase {

	/**
	 * Opens Settings and clicks the item with that key, as a user does.
	 */
	private static Preference click(String key) throws InterruptedException {
		// A new screen is built on each call, so it shows the preferences as they stand now.
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		waitFor(() -> true);
		ListView list = prefs.getListView();
		for (int position = 0; position < list.getAdapter().getCount(); position++) {
			Preference preference = (Preference) list.getAdapter().getItem(position);
			if (key.equals(preference.getKey())) {
				// The first row with the key is clicked through a view fresh from the adapter; a
				// key with no row fails the test with the key as its message.
				list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
				return preference;
			}
		}
		throw new AssertionError(key);
	}

	private static boolean fullScreen(ViewActivity activity) {
		// Only the fullscreen bit counts; other window flags don't change the result.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void fullScreenIsOnUntilItIsTurnedOff() throws Exception {
		File file = photo(300, 200, 0);
		assertTrue(fullScreen(edit(file)));
		click("use_fullscreen");
		assertFalse(fullScreen(edit(file)));
	}

	@Test
	public void theChosenSaveSizeShowsInItsSummaryAndSaveUsesIt() throws Exception {
		File dir = saveFolder();
		Preference size = click("output_size2");
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2, whose summary then reads Medium.
		sizes.getListView().performItemClick(null, 2, 2);
		// the list posts its own dismissal to the dialog's window, which Robolectric leaves unrun
		sizes.dismiss();
		waitFor(() -> true);
		assertEquals("Medium", size.getSummary().toString());

		ViewActivity activity = edit(photo(1200, 900, 0));
		shadowOf(activity).clickMenuItem(1001);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		// A 1200-pixel-wide source saves 1024 wide, so the chosen size sets the output.
		assertEquals(1024, BitmapFactory.decodeFile(saved(dir).getPath()).getWidth());
	}

	@Test
	public void aFolderChosenWhileEditingTakesEffectOnTheWayBack() throws Exception {
		saveFolder();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("output_size2", "0").commit();
		ActivityController<ViewActivity> edit = Robolectric.buildActivity(ViewActivity.class, editIntent(photo(300, 200, 0))).setup();
		settle(edit.get());
		// The folder changes after the editor is created; once the lifecycle walk below brings the
		// editor back, its save must land in this second folder.
		File dir = saveFolder();
		edit.pause().stop().restart().start().resume();
		shadowOf(edit.get()).clickMenuItem(1001);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertNotNull(saved(dir));
	}

	@Test
	public void saveOriginalKeepsADatedCopyOfAShare() throws Exception {
		File dir = saveFolder();
		click("save_original");
		final ViewActivity activity = edit(photo(300, 200, 0));
		shadowOf(activity).clickMenuItem(1000);
		activity.findViewById(R.id.icon2).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The started activity carries the share intent in EXTRA_INTENT, and that intent's stream
		// extra names the file handed on.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(dir, Config.OUTPUT_FOLDER), shared.getParentFile());
		// Four digits, two dash-led and three underscore-led two-digit groups, then .jpg.
		assertTrue(shared.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
	}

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
		// The chooser is built from the very intent PrefsActivity sent, so the selected-folder
		// text shows what that intent carried.
		Activity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, request.intent).setup().get();
		waitFor(() -> true);
		TextView selected = (TextView) chooser.findViewById(net.rdrei.android.dirchooser.R.id.txtvSelectedFolder);
		assertEquals(current.getPath(), selected.getText().toString());

		// Returning a selected folder plays the user's choice; both the row title and the stored
		// setting must take it.
		shadowOf(prefs).receiveResult(request.intent, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
				new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, chosen.getPath()));
		assertEquals(chosen.getPath(), prefs.getPreferenceScreen().findPreference("folder").getTitle());
		assertEquals(chosen.getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString("folder", null));
	}
}
