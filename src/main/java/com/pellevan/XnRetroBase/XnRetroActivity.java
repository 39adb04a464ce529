package com.pellevan.XnRetroBase;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home screen: opens a photo, offers to crop it, and starts the edit screen with it. It also holds
 * the image engine that RetroProcess and ViewActivity call.
 */
public class XnRetroActivity extends ActionBarActivity {
	private static final int REQUEST_PICK = 1;
	private static final int REQUEST_CROP = 2;

	/**
	 * Photo being opened.
	 */
	private Uri mPicked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		findViewById(R.id.openPhoto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
				startActivityForResult(intent, REQUEST_PICK);
			}
		});
		((AdListView) findViewById(R.id.adList)).setOnActionClickListener(new AdListView.OnActionClickListener() {
			@Override
			public void onStartIntent(String mid, Intent intent) {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		});

		AppRater.app_launched(this);
		if (Config.hasDialogPromo) {
			PromoDialog.show(this);
		}
		if (Config.otherPromo) {
			new PromoApp(this).fetchPromo(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_PICK && data != null && data.getData() != null) {
			mPicked = data.getData();
			offerCrop();
		} else if (requestCode == REQUEST_CROP) {
			openEditor(Uri.fromFile(cropFile()));
		}
	}

	/**
	 * The file that a crop app is asked to write, at a fixed place, so that it is found again
	 * when the screen was recreated while the crop app was open.
	 */
	private File cropFile() {
		return new File(getExternalCacheDir(), "crop.jpg");
	}

	/**
	 * Lists the apps that can crop the photo, plus a choice to go on without cropping; with no
	 * such app the photo opens at once.
	 */
	private void offerCrop() {
		Intent crop = new Intent("com.android.camera.action.CROP").setDataAndType(mPicked, "image/*");
		PackageManager pm = getPackageManager();
		List<ResolveInfo> apps = pm.queryIntentActivities(crop, 0);
		if (apps.isEmpty()) {
			openEditor(mPicked);
			return;
		}
		crop.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile()));
		crop.putExtra("return-data", false);

		final List<CropOption> options = new ArrayList<CropOption>();
		for (ResolveInfo app : apps) {
			CropOption option = new CropOption();
			option.title = app.loadLabel(pm);
			option.icon = app.loadIcon(pm);
			option.appIntent = new Intent(crop).setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
			options.add(option);
		}
		CropOption none = new CropOption();
		none.title = getString(R.string.no_crop);
		options.add(none);

		ArrayAdapter<CropOption> adapter = new ArrayAdapter<CropOption>(this, android.R.layout.select_dialog_item, options) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setText(getItem(position).title);
				view.setCompoundDrawablesWithIntrinsicBounds(getItem(position).icon, null, null, null);
				return view;
			}
		};
		new AlertDialog.Builder(this).setTitle(R.string.crop_with).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = options.get(which).appIntent;
				if (intent == null) {
					openEditor(mPicked);
				} else {
					startActivityForResult(intent, REQUEST_CROP);
				}
			}
		}).show();
	}

	private void openEditor(Uri uri) {
		Intent intent = new Intent(this, ViewActivity.class);
		intent.putExtra("uri", uri.toString());
		intent.putExtra("filename", uri.getLastPathSegment());
		startActivity(intent);
	}

	/**
	 * The retro looks, one row each: saturation %, contrast %, brightness, red %, green %, blue %,
	 * fade (how far black is lifted).
	 */
	private static final int[][] EFFECTS = {
		{ 80, 110, 0, 110, 100, 85, 20 },
		{ 0, 100, 0, 115, 100, 78, 0 },
		{ 0, 130, 0, 100, 100, 100, 0 },
		{ 60, 90, 10, 100, 105, 115, 40 },
		{ 130, 120, 0, 100, 100, 100, 0 },
		{ 70, 85, 15, 105, 100, 90, 60 },
		{ 90, 115, -10, 90, 110, 90, 10 },
		{ 100, 125, 0, 120, 95, 80, 0 },
		{ 50, 100, 0, 85, 95, 120, 30 },
		{ 110, 140, -20, 100, 100, 100, 0 },
		{ 40, 80, 20, 110, 105, 95, 70 },
		{ 0, 90, 10, 100, 110, 100, 30 },
		{ 0, 110, 0, 80, 95, 125, 20 },
		{ 120, 110, 0, 125, 90, 110, 0 },
		{ 80, 105, 5, 105, 115, 80, 25 },
		{ 90, 130, -15, 115, 100, 105, 0 },
		{ 60, 95, 25, 100, 100, 100, 50 },
		{ 100, 100, -40, 100, 100, 100, 0 },
		{ 75, 120, 0, 95, 100, 125, 15 },
		{ 150, 100, 0, 100, 100, 100, 35 },
		{ 30, 115, 0, 110, 100, 90, 10 },
		{ 0, 70, 30, 105, 100, 95, 40 },
		{ 100, 100, 0, 100, 120, 120, 0 },
		{ 85, 110, 10, 120, 110, 70, 20 },
		{ 50, 160, -30, 100, 100, 100, 0 },
	};

	private static final String CLAIRE_F = "Effect/clairef.png";

	/**
	 * Applies a retro look to the bitmap's own pixels, mixed with the original by strength
	 * percent. Any number outside the table leaves the bitmap as it is.
	 */
	public static void invokeEffect(Bitmap bm, int effect, int strength) {
		if (effect < 0 || effect >= EFFECTS.length) {
			return;
		}
		int[] e = EFFECTS[effect];
		int[] px = pixels(bm);
		float[] c = new float[3];
		for (int i = 0; i < px.length; i++) {
			c[0] = Color.red(px[i]);
			c[1] = Color.green(px[i]);
			c[2] = Color.blue(px[i]);
			for (int k = 0; k < 3; k++) {
				c[k] = (c[k] - 128) * e[1] / 100f + 128 + e[2];
			}
			float lum = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
			for (int k = 0; k < 3; k++) {
				c[k] = (lum + (c[k] - lum) * e[0] / 100f) * e[3 + k] / 100f;
				c[k] = e[6] + c[k] * (255 - e[6]) / 255f;
			}
			px[i] = mix(px[i], c[0], c[1], c[2], strength);
		}
		store(bm, px);
	}

	/**
	 * The promoted look: a tone curve per channel, read from its asset (256 pixels wide, pixel x
	 * holding the output for input x).
	 */
	public static void effectClaireF(Bitmap bm, AssetManager assets, int strength) {
		Bitmap curve;
		try {
			curve = ImageTools.loadBitmap(assets.open(CLAIRE_F), -1, -1);
		} catch (IOException e) {
			return;
		}
		int[] lut = new int[256];
		curve.getPixels(lut, 0, 256, 0, 0, 256, 1);
		curve.recycle();
		int[] px = pixels(bm);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			px[i] = mix(c, Color.red(lut[Color.red(c)]), Color.green(lut[Color.green(c)]), Color.blue(lut[Color.blue(c)]), strength);
		}
		store(bm, px);
	}

	/**
	 * A new mutable bitmap: src turned by rotate degrees, cropped by the rectangle (fractions of
	 * the turned size; empty means no crop), adjusted as the edit screen's preview is, then given
	 * the effect.
	 */
	public static Bitmap invokeEffect2(Bitmap src, int effect, int strength, int brightness, int contrast, int saturation, int rotate,
			float left, float top, float width, float height) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(1f + saturation / 100f);
		float a[] = cm.getArray();
		float cont = 1.0f + contrast / 100f;
		cm.set(new float[] {
				a[0] * cont, a[1], a[2], a[3], a[4] + brightness,
				a[5], a[6] * cont, a[7], a[8], a[9] + brightness,
				a[10], a[11], a[12] * cont, a[13], a[14] + brightness,
				a[15], a[16], a[17], a[18], a[19] });
		Bitmap result = ImageTools.rotate(src, rotate, new ColorMatrixColorFilter(cm));
		Bitmap cropped = crop(result, left, top, width, height);
		if (cropped != null) {
			result.recycle();
			result = ImageTools.convertToMutable(cropped);
		}
		invokeEffect(result, effect, strength);
		return result;
	}

	/**
	 * The part of src in the rectangle (fractions of its size), or null for an empty one.
	 */
	private static Bitmap crop(Bitmap src, float left, float top, float width, float height) {
		if (width > 0 && height > 0) {
			return ImageTools.cropImage(src, new RectF(left, top, left + width, top + height));
		}
		return null;
	}

	/**
	 * Images of the file pipeline, by the id that invokeStart gave.
	 */
	private static final Map<Integer, Bitmap> sImages = new HashMap<Integer, Bitmap>();
	private static int sLastId = 0;

	/**
	 * Reads the file at the size the Java export gives for outputSize (its width bounded, -1 for
	 * the original), turned upright by its EXIF orientation. Returns its id, or -1.
	 */
	public static synchronized int invokeStart(String path, int outputSize) {
		try {
			Bitmap bm = ImageTools.loadBitmap(new FileInputStream(path), outputSize, -1);
			if (bm == null) {
				return -1;
			}
			InputStream is = new FileInputStream(path);
			int rotation = ImageTools.rotation(is);
			is.close();
			Bitmap upright = ImageTools.rotate(bm, rotation, null);
			bm.recycle();
			sImages.put(++sLastId, upright);
			return sLastId;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized void invokeEffect3(int id, int effect, int strength, int brightness, int contrast, int saturation,
			int rotate, float left, float top, float width, float height) {
		Bitmap bm = sImages.get(id);
		if (bm != null) {
			// The image is already upright and rotate is the user's own turn: crop, then turn.
			Bitmap cropped = crop(bm, left, top, width, height);
			if (cropped != null) {
				bm.recycle();
				bm = cropped;
			}
			sImages.put(id, invokeEffect2(bm, effect, strength, brightness, contrast, saturation, rotate, 0, 0, 0, 0));
			bm.recycle();
		}
	}

	/**
	 * Draws an overlay at strength percent, as the edit screen does: kind 0 a vignette and 2 a
	 * frame, stretched over the image; kind 1 a texture, covering it, centred and screen blended.
	 */
	public static synchronized void invokeEffect4(int id, int kind, int strength, Bitmap overlay) {
		Bitmap bm = sImages.get(id);
		if (bm == null) {
			return;
		}
		int width = bm.getWidth();
		int height = bm.getHeight();
		Rect dst = new Rect(0, 0, width, height);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		if (kind == 1) {
			int w = width;
			int h = overlay.getHeight() * w / overlay.getWidth();
			if (h < height) {
				h = height;
				w = overlay.getWidth() * h / overlay.getHeight();
			}
			dst.set((width - w) / 2, (height - h) / 2, (width - w) / 2 + w, (height - h) / 2 + h);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		}
		paint.setAlpha(strength * 255 / 100);
		new Canvas(bm).drawBitmap(overlay, null, dst, paint);
	}

	/**
	 * Writes the image as a JPEG at quality and frees it.
	 */
	public static synchronized void invokeFinish(int id, String filename, int quality) {
		Bitmap bm = sImages.remove(id);
		if (bm == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(filename);
			bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (IOException e) {
		}
		bm.recycle();
	}

	private static int[] pixels(Bitmap bm) {
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return px;
	}

	/**
	 * Writes the pixels back. An immutable bitmap is written through its buffer, in the
	 * ARGB_8888 memory layout (premultiplied RGBA bytes), as the native code wrote any bitmap.
	 */
	private static void store(Bitmap bm, int[] px) {
		if (bm.isMutable()) {
			bm.setPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
			return;
		}
		ByteBuffer buffer = ByteBuffer.allocate(px.length * 4);
		for (int c : px) {
			int alpha = Color.alpha(c);
			buffer.put((byte) (Color.red(c) * alpha / 255)).put((byte) (Color.green(c) * alpha / 255))
					.put((byte) (Color.blue(c) * alpha / 255)).put((byte) alpha);
		}
		buffer.rewind();
		bm.copyPixelsFromBuffer(buffer);
	}

	private static int mix(int c, float r, float g, float b, int strength) {
		return Color.argb(Color.alpha(c), blend(Color.red(c), r, strength), blend(Color.green(c), g, strength), blend(Color.blue(c), b, strength));
	}

	private static int blend(int from, float to, int strength) {
		return Math.max(0, Math.min(255, Math.round(from + (to - from) * strength / 100f)));
	}
}
