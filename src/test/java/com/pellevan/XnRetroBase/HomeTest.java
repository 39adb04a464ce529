/*
 * Tests the home screen launched from the Pro package's MainActivity: picking a photo, the
 * optional crop chooser, the store-link strip, launch counting, and settings opened from the edit
 * menu. The pick helper is called with null for a cancelled pick and with a file for a chosen
 * photo. When a crop activity is registered, a two-entry chooser dialog appears before the edit
 * screen opens. Each test reads the intents the activity starts to check where control goes next.
 */
package com.pellevan.XnRetroBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import com.pellevan.XnRetroPro.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class HomeTest extends AppCase {

	/**
	 * setup runs the activity through create, start and resume, so each call counts as one launch.
	 */
	private MainActivity home() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void aPickedPhotoOpensTheEditScreenAndACancelledOneStaysHome() throws Exception {
		MainActivity home = home();
		// A cancelled pick starts nothing and leaves the home screen in front.
		pick(home, null);
		assertNull(shadowOf(home).getNextStartedActivity());

		File file = photo(300, 200, 0);
		pick(home, file);
		// The edit intent carries the photo as a uri string and its file name, with no "crop"
		// extra.
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(Uri.fromFile(file).toString(), edit.getStringExtra("uri"));
		assertEquals(file.getName(), edit.getStringExtra("filename"));
		assertNull(edit.getParcelableExtra("crop"));
	}

	@Test
	public void aCropAppIsOfferedAndItsResultOpens() throws Exception {
		ComponentName cropper = new ComponentName("com.example.crop", "com.example.crop.CropActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cropper);
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addDataType("image/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(cropper, filter);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = controller.get();
		File file = photo(300, 200, 0);
		pick(home, file);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		assertEquals(app.getString(R.string.no_crop), ((CropOption) dialog.getListView().getAdapter().getItem(1)).title.toString());

		shadowOf(dialog).clickOnItem(0);
		ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(cropper, crop.intent.getComponent());
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test stands in for the crop app by copying the photo into the EXTRA_OUTPUT file.
		Files.copy(file.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The result arrives after recreation, and the edit intent still points at the crop
		// output, so that target survives the recreation.
		home = controller.recreate().get();
		shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertEquals(output.toString(), shadowOf(home).getNextStartedActivity().getStringExtra("uri"));

		pick(home, file);
		// Choosing the no-crop entry opens the original photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Uri.fromFile(file).toString(), shadowOf(home).getNextStartedActivity().getStringExtra("uri"));
	}

	@Test
	public void aTapOnTheStripOpensThatAppsStorePage() throws Exception {
		MainActivity home = home();
		// Waits for layout, because the child positions used by the touch are only valid after it.
		waitFor(() -> home.findViewById(R.id.adList).getWidth() > 0);
		AdListView strip = (AdListView) home.findViewById(R.id.adList);
		// Touching 5 pixels inside the second entry starts a view intent to that app's store
		// details page.
		touch(strip, strip.getChildAt(1).getLeft() + 5, 10, 0);
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.pellevan.XnBlackCam", store.getDataString());
	}

	@Test
	public void eachStartCountsALaunch() throws Exception {
		home();
		home();
		// Two setups store a launch_count of 2 in the preference file named from the package plus
		// ".appirater3", and no dialog is shown at that count.
		assertEquals(2, app.getSharedPreferences(app.getPackageName() + ".appirater3", 0).getLong("launch_count", 0));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void settingsAreInTheEditMenu() throws Exception {
		ViewActivity activity = edit(photo(300, 200, 0));
		// Menu id 1002 on the edit screen starts PrefsActivity.
		shadowOf(activity).clickMenuItem(1002);
		assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
