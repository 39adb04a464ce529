/*
 * Exercises the static image engine on XnRetroActivity and ImageTools directly, and checks the
 * sizes that save and share write. The halves helper builds a two-colour bitmap with known pixels,
 * so crop, rotation, scaling and adjustment can be checked at exact coordinates, and pixels
 * flattens a bitmap for exact comparison. The file pipeline is driven as invokeStart, then
 * optional effect calls, then invokeFinish, all keyed by the id that invokeStart returns; -1 marks
 * a file that cannot be read. Save and share are run through the edit screen and checked by the
 * width of the file they write.
 */
package com.pellevan.XnRetroBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class EngineTest extends AppCase {

	/**
	 * The left half is (200, 40, 40) and the right half is (40, 40, 200); for width 40, columns 0
	 * to 19 are reddish and 20 to 39 bluish.
	 */
	private static Bitmap halves(int width, int height) {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				bm.setPixel(x, y, x < width / 2 ? Color.rgb(200, 40, 40) : Color.rgb(40, 40, 200));
			}
		}
		return bm;
	}

	/**
	 * Row-major copy with a stride equal to the width, so two bitmaps of the same size compare
	 * pixel for pixel.
	 */
	private static int[] pixels(Bitmap bm) {
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return px;
	}

	@Test
	public void eachEffectIsItsOwnLookMixedByStrength() throws Exception {
		Bitmap src = BitmapFactory.decodeFile(photo(40, 30, 0).getPath()).copy(Bitmap.Config.ARGB_8888, true);
		Set<String> looks = new HashSet<String>();
		// Each effect from 0 to 24 at full strength must give a mean colour that no other effect
		// gives.
		for (int effect = 0; effect < 25; effect++) {
			Bitmap bm = src.copy(Bitmap.Config.ARGB_8888, true);
			XnRetroActivity.invokeEffect(bm, effect, 100);
			looks.add(Arrays.toString(mean(bm)));
		}
		assertEquals(25, looks.size());

		// Indexes outside 0 to 24, such as -1 and 25, leave every pixel untouched, as does
		// strength 0 below.
		for (int none : new int[] { -1, 25 }) {
			Bitmap bm = src.copy(Bitmap.Config.ARGB_8888, true);
			XnRetroActivity.invokeEffect(bm, none, 100);
			assertArrayEquals(pixels(src), pixels(bm));
		}
		Bitmap zero = src.copy(Bitmap.Config.ARGB_8888, true);
		XnRetroActivity.invokeEffect(zero, 2, 0);
		assertArrayEquals(pixels(src), pixels(zero));

		Bitmap full = src.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap half = src.copy(Bitmap.Config.ARGB_8888, true);
		XnRetroActivity.invokeEffect(full, 2, 100);
		XnRetroActivity.invokeEffect(half, 2, 50);
		int c = full.getPixel(3, 3);
		// Effect 2 at full strength leaves red and blue within 1 of each other. Strength 50 lands
		// halfway: if the source red were 200 and the full result 120, the half result must be 160
		// ± 1.
		assertEquals(Color.red(c), Color.blue(c), 1);
		assertEquals((Color.red(src.getPixel(3, 3)) + Color.red(c)) / 2f, Color.red(half.getPixel(3, 3)), 1);
	}

	@Test
	public void effectsChangeAnImmutableBitmapToo() throws Exception {
		// The decoded bitmap is immutable, yet after invokeEffect the same reference reads back
		// changed pixels.
		Bitmap bm = BitmapFactory.decodeFile(photo(40, 30, 0).getPath());
		assertFalse(bm.isMutable());
		XnRetroActivity.invokeEffect(bm, 2, 100);
		int c = bm.getPixel(2, 2);
		assertEquals(Color.red(c), Color.blue(c), 2);

		Bitmap promoted = BitmapFactory.decodeFile(photo(40, 30, 0).getPath());
		int before = promoted.getPixel(2, 28);
		// Applied with the app's assets, this effect changes the pixel at (2, 28) near the
		// bottom-left corner of the 40 by 30 photo.
		XnRetroActivity.effectClaireF(promoted, app.getAssets(), 100);
		assertNotEquals(before, promoted.getPixel(2, 28));

		Bitmap source = BitmapFactory.decodeFile(photo(40, 30, 0).getPath());
		int pixel = source.getPixel(20, 15);
		// processThumbnail returns a changed bitmap, while the source is neither recycled nor
		// altered.
		Bitmap thumb = new RetroProcess(app).processThumbnail(3, source);
		assertFalse(source.isRecycled());
		assertEquals(pixel, source.getPixel(20, 15));
		assertNotEquals(pixel, thumb.getPixel(20, 15));
	}

	@Test
	public void invokeEffect2CropsRotatesAndAdjusts() {
		Bitmap src = halves(40, 20);
		// The last four values 0.5, 0, 0.5, 1 keep the right half, 20 pixels wide and all blue;
		// zeros there leave the image uncropped, and the result is mutable.
		Bitmap right = XnRetroActivity.invokeEffect2(src, -1, 100, 0, 0, 0, 0, 0.5f, 0f, 0.5f, 1f);
		assertEquals(20, right.getWidth());
		assertEquals(Color.rgb(40, 40, 200), right.getPixel(10, 10));
		assertTrue(right.isMutable());

		// A 90-degree turn makes the 40 by 20 image 20 by 40, moving the red left half to the top
		// (y 5) and the blue half to the bottom (y 35).
		Bitmap turned = XnRetroActivity.invokeEffect2(src, -1, 100, 0, 0, 0, 90, 0, 0, 0, 0);
		assertEquals(20, turned.getWidth());
		assertEquals(40, turned.getHeight());
		assertEquals(Color.rgb(200, 40, 40), turned.getPixel(10, 5));
		assertEquals(Color.rgb(40, 40, 200), turned.getPixel(10, 35));

		// Brightness 50 adds 50 to each channel, turning (200, 40, 40) into (250, 90, 90);
		// saturation -100 brings red and blue level.
		Bitmap bright = XnRetroActivity.invokeEffect2(src, -1, 100, 50, 0, 0, 0, 0, 0, 0, 0);
		assertEquals(Color.rgb(250, 90, 90), bright.getPixel(5, 5));
		Bitmap gray = XnRetroActivity.invokeEffect2(src, -1, 100, 0, 0, -100, 0, 0, 0, 0, 0);
		assertEquals(Color.red(gray.getPixel(5, 5)), Color.blue(gray.getPixel(5, 5)), 1);
	}

	@Test
	public void filePipelineReadsUprightAtExportSizeAndWritesJpeg() throws Exception {
		// A 400 by 200 file tagged as turned 90 degrees; started with a bound of 100 it comes out
		// upright as 50 by 100.
		File file = photo(400, 200, ExifInterfaceRotate90);
		File out = File.createTempFile("out", ".jpg");
		int id = XnRetroActivity.invokeStart(file.getPath(), 100);
		XnRetroActivity.invokeFinish(id, out.getPath(), 90);
		Bitmap small = BitmapFactory.decodeFile(out.getPath());
		assertEquals(50, small.getWidth());
		assertEquals(100, small.getHeight());

		// With -1 the image keeps full size, 200 by 400 upright, and a solid green overlay in slot
		// 2 at strength 100 makes the centre green.
		id = XnRetroActivity.invokeStart(file.getPath(), -1);
		Bitmap frame = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.rgb(0, 255, 0));
		XnRetroActivity.invokeEffect4(id, 2, 100, frame);
		XnRetroActivity.invokeFinish(id, out.getPath(), 90);
		Bitmap full = BitmapFactory.decodeFile(out.getPath());
		assertEquals(200, full.getWidth());
		assertEquals(400, full.getHeight());
		assertEquals(255, Color.green(full.getPixel(100, 200)), 3);

		// After invokeFinish the id no longer produces output: further effect and finish calls on
		// it write no file.
		out.delete();
		XnRetroActivity.invokeEffect3(id, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0);
		XnRetroActivity.invokeFinish(id, out.getPath(), 90);
		assertFalse(out.exists());
		assertEquals(-1, XnRetroActivity.invokeStart(file.getPath() + ".missing", -1));
		File text = File.createTempFile("text", ".jpg");
		Files.write(text.toPath(), "not an image".getBytes());
		assertEquals(-1, XnRetroActivity.invokeStart(text.getPath(), -1));
	}

	/**
	 * 6 is the EXIF orientation value for a 90-degree turn.
	 */
	private static final int ExifInterfaceRotate90 = 6;

	@Test
	public void overlaysBlendAtStrength() throws Exception {
		File file = photo(100, 100, 0);
		File out = File.createTempFile("out", ".png");
		Bitmap dark = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		dark.eraseColor(Color.BLACK);
		Bitmap stripe = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		stripe.eraseColor(Color.BLACK);
		for (int y = 0; y < 10; y++) {
			stripe.setPixel(0, y, Color.WHITE);
			stripe.setPixel(10, y, Color.WHITE);
		}
		int[] before = mean(BitmapFactory.decodeFile(file.getPath()));

		int id = XnRetroActivity.invokeStart(file.getPath(), -1);
		// A black overlay at strength 50 halves the red mean, for example 180 down to 90, within
		// 4.
		XnRetroActivity.invokeEffect4(id, 0, 50, dark);
		XnRetroActivity.invokeFinish(id, out.getPath(), 100);
		int[] half = mean(BitmapFactory.decodeFile(out.getPath()));
		assertEquals(before[0] / 2f, half[0], 4);

		// a 2:1 texture covers a square image by its height and is centred: its middle column lands
		// just right of the middle of the image
		id = XnRetroActivity.invokeStart(file.getPath(), -1);
		XnRetroActivity.invokeEffect4(id, 1, 100, stripe);
		XnRetroActivity.invokeFinish(id, out.getPath(), 100);
		Bitmap textured = BitmapFactory.decodeFile(out.getPath());
		// Traced: the 20 by 10 texture scales to 200 by 100 and is shifted 50 left, so its column
		// 10 covers x 50 to 59, making (55, 50) white; column 0 falls outside the image, so (2,
		// 50) stays dark.
		assertTrue(Color.blue(textured.getPixel(55, 50)) > 240);
		assertTrue(Color.blue(textured.getPixel(2, 50)) < 200);
	}

	@Test
	public void imageToolsBoundScaleCropAndOrient() throws Exception {
		File file = photo(400, 200, ExifInterfaceRotate90);
		Uri uri = Uri.fromFile(file);
		// Bounds of 100 by 100 with orientation applied give 50 by 100 upright; without
		// orientation and with height -1 (no bound), the raw 400 by 200 scales to 100 by 50.
		Bitmap upright = ImageTools.loadBitmap(app, uri, 100, 100, true);
		assertEquals(50, upright.getWidth());
		assertEquals(100, upright.getHeight());
		Bitmap raw = ImageTools.loadBitmap(app, uri, 100, -1, false);
		assertEquals(100, raw.getWidth());
		assertEquals(50, raw.getHeight());
		// The stream overload uses the same bounds: -1, -1 keeps the full 400 width, and a height
		// of 20 scales the height down to 20.
		assertEquals(400, ImageTools.loadBitmap(new FileInputStream(file), -1, -1).getWidth());
		assertEquals(20, ImageTools.loadBitmap(new FileInputStream(file), -1, 20).getHeight());
		// A missing file gives null from loadBitmap and getInfo; getInfo reports the stored 400 by
		// 200, not the upright sides.
		assertNull(ImageTools.loadBitmap(app, Uri.fromFile(new File(file.getPath() + ".missing")), 100, 100, true));
		assertEquals(400, ImageTools.getInfo(app, uri).width);
		assertEquals(200, ImageTools.getInfo(app, uri).height);
		assertNull(ImageTools.getInfo(app, Uri.fromFile(new File(file.getPath() + ".missing"))));
		assertEquals(90, ImageTools.getRotation(app, uri));
		assertEquals(0, ImageTools.getRotation(app, Uri.fromFile(photo(40, 20, 0))));

		Bitmap src = halves(40, 20);
		// CENTER_CROP scales 40 by 20 to 20 by 10 and keeps the middle 10 columns, so the left
		// side stays red and the right side blue.
		Bitmap square = ImageTools.scaleImage(src, 10, 10, ImageView.ScaleType.CENTER_CROP);
		assertEquals(10, square.getWidth());
		assertEquals(Color.rgb(200, 40, 40), square.getPixel(1, 5));
		assertEquals(Color.rgb(40, 40, 200), square.getPixel(8, 5));
		// FIT_XY stretches to exactly 10 by 30 with no cropping, so the left side is still red.
		Bitmap tall = ImageTools.scaleImage(src, 10, 30, ImageView.ScaleType.FIT_XY);
		assertEquals(30, tall.getHeight());
		assertEquals(Color.rgb(200, 40, 40), tall.getPixel(1, 15));
		// The crop rectangle is in fractions of the size: 0.25 to 0.75 of 40 keeps 20 pixels, and
		// an empty rectangle gives null.
		assertEquals(20, ImageTools.cropImage(src, new RectF(0.25f, 0f, 0.75f, 1f)).getWidth());
		assertNull(ImageTools.cropImage(src, new RectF(0.5f, 0.5f, 0.5f, 0.5f)));
	}

	@Test
	public void smallAndLargeSavesLookTheSame() throws Exception {
		final File dir = saveFolder();
		// Size "0" saves 512 wide and size "2" keeps the full 1600 width, giving two files of the
		// same edit to compare.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("output_size2", "0").commit();
		ViewActivity activity = edit(photo(1600, 1200, 0));
		shadowOf(activity).clickMenuItem(1001);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		File small = new File(dir, "small.jpg");
		assertTrue(saved(dir).renameTo(small));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("output_size2", "2").commit();
		shadowOf(activity).clickMenuItem(1001);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		Bitmap large = BitmapFactory.decodeFile(saved(dir).getPath());
		assertEquals(1600, large.getWidth());
		Bitmap smallBm = BitmapFactory.decodeFile(small.getPath());
		assertEquals(512, smallBm.getWidth());
		// Four horizontal bands line up between the files: 384 / 4 = 96 rows in the small one and
		// 1200 / 4 = 300 rows in the large one, with channel means within 8.
		for (int y = 0; y < 4; y++) {
			Bitmap a = Bitmap.createBitmap(smallBm, 0, y * 96, 512, 96);
			Bitmap b = Bitmap.createBitmap(large, 0, y * 300, 1600, 300);
			int[] ma = mean(a);
			int[] mb = mean(b);
			for (int k = 0; k < 3; k++) {
				assertEquals(ma[k], mb[k], 8);
			}
		}
	}

	@Test
	public void shareWritesItsFileAndStartsTheChooser() throws Exception {
		File dir = saveFolder();
		// With default settings, sharing writes the 600-wide photo at 512 wide inside the save
		// folder and starts an ACTION_CHOOSER.
		final ViewActivity activity = edit(photo(600, 400, 0));
		shadowOf(activity).clickMenuItem(1000);
		activity.findViewById(R.id.icon2).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(512, BitmapFactory.decodeFile(shared.getPath()).getWidth());
		assertTrue(shared.getPath().startsWith(dir.getPath()));
	}

	@Test
	public void anUnreadablePhotoGivesAMessage() throws Exception {
		File text = File.createTempFile("text", ".jpg");
		Files.write(text.toPath(), "not an image".getBytes());
		// A file that cannot be decoded makes the edit screen show a load-failure toast.
		edit(text);
		assertEquals("Problem to load image file!", ShadowToast.getTextOfLatestToast());
	}
}
