/*
 * Runs the app's start path end to end under Robolectric and saves screenshots of the home and
 * edit screens. The home screen's open-photo button must send a GET_CONTENT pick. The test answers
 * it with a file Uri, expects a start of ViewActivity, builds it from that intent and checks that
 * the preview holds a nonempty bitmap.
 */
package com.pellevan.XnRetroPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.pellevan.XnRetroBase.AppCase;
import com.pellevan.XnRetroBase.R;
import com.pellevan.XnRetroBase.ViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the home screen, its open-a-photo flow answered as a gallery
 * would, and the edit screen's first preview. Screenshots go to target/. The photo is the
 * "photo" system property, or one made here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		String photo = System.getProperty("photo");
		// An absent or empty property falls back to a generated 800 by 600 photo.
		File file = photo != null && !photo.isEmpty() ? new File(photo) : AppCase.photo(800, 600, 0);

		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppCase.waitFor(() -> true);
		screenshot(home, "home.png");

		home.findViewById(R.id.openPhoto).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), edit.getComponent().getClassName());
		// Building from the captured intent passes the picked photo on exactly as the home screen
		// sent it.
		ViewActivity view = Robolectric.buildActivity(ViewActivity.class, edit).setup().get();
		AppCase.settle(view);
		ImageView preview = (ImageView) view.findViewById(R.id.imageView);
		assertNotNull(preview.getDrawable());
		assertTrue(((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() > 0);
		screenshot(view, "edit.png");
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the decor view must already be laid out.
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		// The target directory must exist, or FileOutputStream throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream(new File("target", name));
		// PNG is lossless, so the quality of 100 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
