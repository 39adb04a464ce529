package com.pellevan.XnRetroBase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * What the app's tests share: photos to open, running the main looper while background tasks
 * finish, the edit screen and its preview.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected Application app;

	@Before
	public void proEdition() {
		app = RuntimeEnvironment.getApplication();
		Config.isPro = true;
	}

	/**
	 * A JPEG photo: a warm-to-cold gradient, a yellow sun and green ground, with an EXIF
	 * orientation when exif is not 0.
	 */
	public static File photo(int width, int height, int exif) throws Exception {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();
		for (int y = 0; y < height; y++) {
			paint.setColor(Color.rgb(255 - y * 255 / height, 80 + y * 60 / height, y * 255 / height));
			canvas.drawRect(0, y, width, y + 1, paint);
		}
		paint.setColor(Color.YELLOW);
		canvas.drawCircle(width * 0.7f, height * 0.33f, height / 5f, paint);
		paint.setColor(Color.rgb(30, 110, 40));
		canvas.drawRect(0, height * 0.7f, width, height, paint);
		File file = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.JPEG, 92, out);
		out.close();
		if (exif != 0) {
			ExifInterface tags = new ExifInterface(file.getAbsolutePath());
			tags.setAttribute(ExifInterface.TAG_ORIENTATION, "" + exif);
			tags.saveAttributes();
		}
		return file;
	}

	/**
	 * Points the "folder" setting at a new folder, where the app saves into XnRetro.
	 */
	public File saveFolder() throws IOException {
		File dir = Files.createTempDirectory("pictures").toFile();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("folder", dir.getPath()).commit();
		return dir;
	}

	/**
	 * The image saved in the folder's XnRetro, or null.
	 */
	public static File saved(File dir) {
		File[] files = new File(dir, Config.OUTPUT_FOLDER).listFiles();
		return files == null || files.length == 0 ? null : files[0];
	}

	/**
	 * Runs the main looper until the condition holds, 20 seconds at most.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/**
	 * Opens the edit screen on the file as the home screen does, and waits for its first preview.
	 */
	public static ViewActivity edit(File file) throws InterruptedException {
		ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, editIntent(file)).setup().get();
		settle(activity);
		return activity;
	}

	/**
	 * The intent that the home screen starts the edit screen with for the file.
	 */
	public static Intent editIntent(File file) {
		return new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class)
				.putExtra("uri", Uri.fromFile(file).toString()).putExtra("filename", file.getName());
	}

	/**
	 * Waits for the preview being rendered, if any, and for the rest of the looper's work.
	 */
	public static void settle(Activity activity) throws InterruptedException {
		final View progress = activity.findViewById(R.id.progressbar);
		waitFor(() -> progress.getVisibility() == View.GONE);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
	}

	/**
	 * Clicks the home screen's "open a photo" and answers the picker with the file, or cancels
	 * when it is null.
	 */
	public static void pick(Activity home, File file) {
		home.findViewById(R.id.openPhoto).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).clearNextStartedActivities();
		if (file == null) {
			shadowOf(home).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		} else {
			shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		}
	}

	/**
	 * Opens the file from the home screen and starts the edit screen that it asks for.
	 */
	public static ViewActivity editFrom(Activity home, File file) throws InterruptedException {
		pick(home, file);
		ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		settle(activity);
		return activity;
	}

	/**
	 * One of the edit screen's current choices (a field of its ProcessParams).
	 */
	public static int param(ViewActivity activity, String name) {
		return AppCase.<Integer>field(field(activity, "mParams"), name);
	}

	public static Bitmap preview(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object object, String name) {
		return (T) ReflectionHelpers.getField(object, name);
	}

	/**
	 * Mean red, green and blue of the bitmap.
	 */
	public static int[] mean(Bitmap bm) {
		long[] sum = new long[3];
		for (int y = 0; y < bm.getHeight(); y++) {
			for (int x = 0; x < bm.getWidth(); x++) {
				int c = bm.getPixel(x, y);
				sum[0] += Color.red(c);
				sum[1] += Color.green(c);
				sum[2] += Color.blue(c);
			}
		}
		int n = bm.getWidth() * bm.getHeight();
		return new int[] { (int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n) };
	}

	/**
	 * A finger going down at x, y of the view, moving by dx and lifting.
	 */
	public static void touch(View view, float x, float y, float dx) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5 && dx != 0; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
	}
}
