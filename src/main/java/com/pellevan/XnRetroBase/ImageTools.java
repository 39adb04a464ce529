package com.pellevan.XnRetroBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageTools {

	public static class Info {
		public int width;
		public int height;
	}

	/**
	 * Decodes the stream to fit within width x height; -1 leaves that side unbounded. Null on
	 * failure.
	 */
	public static Bitmap loadBitmap(InputStream is, int width, int height) {
		try {
			return decode(readAll(is), width, height);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same bounds as above; with orient, the image is turned upright by its EXIF orientation and
	 * the bounds apply to the upright image.
	 */
	public static Bitmap loadBitmap(Context context, Uri uri, int width, int height, boolean orient) {
		try {
			byte[] data = readAll(context.getContentResolver().openInputStream(uri));
			int rotation = orient ? rotation(new ByteArrayInputStream(data)) : 0;
			if (rotation == 90 || rotation == 270) {
				return rotate(decode(data, height, width), rotation, null);
			}
			Bitmap bm = decode(data, width, height);
			return rotation == 0 ? bm : rotate(bm, rotation, null);
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap scaleImage(Context context, Bitmap src, int width, int height, ImageView.ScaleType type, boolean recycle) {
		Bitmap result = scaleImage(src, width, height, type);
		if (recycle) {
			src.recycle();
		}
		return result;
	}

	/**
	 * A new mutable bitmap of exactly width x height: CENTER_CROP fills it with the middle of src,
	 * any other type stretches src over it.
	 */
	public static Bitmap scaleImage(Bitmap src, int width, int height, ImageView.ScaleType type) {
		Rect from = new Rect(0, 0, src.getWidth(), src.getHeight());
		if (type == ImageView.ScaleType.CENTER_CROP) {
			if ((long) src.getWidth() * height > (long) src.getHeight() * width) {
				int w = src.getHeight() * width / height;
				from.left = (src.getWidth() - w) / 2;
				from.right = from.left + w;
			} else {
				int h = src.getWidth() * height / width;
				from.top = (src.getHeight() - h) / 2;
				from.bottom = from.top + h;
			}
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(src, from, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/**
	 * Crops by a rectangle given as fractions of the bitmap's size; null when nothing is left.
	 */
	public static Bitmap cropImage(Bitmap src, RectF crop) {
		int left = Math.max(0, Math.round(crop.left * src.getWidth()));
		int top = Math.max(0, Math.round(crop.top * src.getHeight()));
		int right = Math.min(src.getWidth(), Math.round(crop.right * src.getWidth()));
		int bottom = Math.min(src.getHeight(), Math.round(crop.bottom * src.getHeight()));
		if (right <= left || bottom <= top) {
			return null;
		}
		return Bitmap.createBitmap(src, left, top, right - left, bottom - top);
	}

	/**
	 * A mutable ARGB copy; the source is recycled.
	 */
	public static Bitmap convertToMutable(Bitmap src) {
		Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
		src.recycle();
		return result;
	}

	public static Info getInfo(Context context, Uri uri) {
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			Info info = new Info();
			info.width = options.outWidth;
			info.height = options.outHeight;
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 0, 90, 180 or 270 from the image's EXIF orientation; 0 when it has none.
	 */
	public static int getRotation(Context context, Uri uri) {
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			int rotation = rotation(is);
			is.close();
			return rotation;
		} catch (Exception e) {
			return 0;
		}
	}

	static int rotation(InputStream is) {
		int orientation;
		try {
			orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return 0;
		}
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * A new mutable bitmap of src turned by degrees (0, 90, 180, 270) and drawn through filter.
	 */
	static Bitmap rotate(Bitmap src, int degrees, ColorFilter filter) {
		boolean swap = degrees == 90 || degrees == 270;
		Bitmap result = Bitmap.createBitmap(swap ? src.getHeight() : src.getWidth(), swap ? src.getWidth() : src.getHeight(), Bitmap.Config.ARGB_8888);
		Matrix matrix = new Matrix();
		matrix.postTranslate(-src.getWidth() / 2f, -src.getHeight() / 2f);
		matrix.postRotate(degrees);
		matrix.postTranslate(result.getWidth() / 2f, result.getHeight() / 2f);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(filter);
		new Canvas(result).drawBitmap(src, matrix, paint);
		return result;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int n;
		while ((n = is.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		is.close();
		return out.toByteArray();
	}

	/**
	 * Decodes at the largest power-of-two reduction that still covers the bounds, then scales down
	 * to fit them exactly, keeping the aspect ratio.
	 */
	private static Bitmap decode(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		float scale = 1f;
		if (width > 0) {
			scale = Math.min(scale, (float) width / options.outWidth);
		}
		if (height > 0) {
			scale = Math.min(scale, (float) height / options.outHeight);
		}
		int w = Math.max(1, Math.round(options.outWidth * scale));
		int h = Math.max(1, Math.round(options.outHeight * scale));
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (scale * options.inSampleSize * 2 <= 1f) {
			options.inSampleSize *= 2;
		}
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bm == null || scale == 1f || (bm.getWidth() == w && bm.getHeight() == h)) {
			return bm;
		}
		Bitmap result = Bitmap.createScaledBitmap(bm, w, h, true);
		bm.recycle();
		return result;
	}
}
