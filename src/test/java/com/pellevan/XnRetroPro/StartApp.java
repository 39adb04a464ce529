package com.pellevan.XnRetroPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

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
		File file = photo != null && !photo.isEmpty() ? new File(photo) : makePhoto();

		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(home, 1);
		screenshot(home, "home.png");

		home.findViewById(R.id.openPhoto).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), edit.getComponent().getClassName());
		ViewActivity view = Robolectric.buildActivity(ViewActivity.class, edit).setup().get();
		idle(view, 6);
		ImageView preview = (ImageView) view.findViewById(R.id.imageView);
		assertNotNull(preview.getDrawable());
		assertTrue(((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() > 0);
		screenshot(view, "edit.png");
	}

	/**
	 * Runs the main looper while background tasks finish.
	 */
	static void idle(Activity activity, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		FileOutputStream out = new FileOutputStream(new File("target", name));
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static File makePhoto() throws Exception {
		Bitmap bm = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();
		for (int y = 0; y < 600; y += 10) {
			paint.setColor(Color.rgb(255 - y * 255 / 600, 80 + y / 8, y * 255 / 600));
			canvas.drawRect(0, y, 800, y + 10, paint);
		}
		paint.setColor(Color.YELLOW);
		canvas.drawCircle(560, 200, 110, paint);
		paint.setColor(Color.rgb(30, 110, 40));
		canvas.drawRect(0, 420, 800, 600, paint);
		File file = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.JPEG, 92, out);
		out.close();
		return file;
	}
}
