/*
 * Applies one of a numbered set of image effects to a bitmap, either as a full-size copy or as a
 * rounded-corner thumbnail, and reports how many choices exist and what their labels are. Index 0
 * means no effect. When Config.viewIsPromoted is set, index 1 runs effectClaireF and every later
 * index is shifted down by one more before it reaches invokeEffect, so a given numeric label maps
 * to the same effect in both modes.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class RetroProcess implements ImageProcess {
	private Context	mContext = null;
	
	RetroProcess(Context context) {
		mContext = context;
	}
	@Override
	public int count() {
		// The count is one slot for no effect plus invokeEffect 0 to 24, and promoted mode adds
		// the extra index 1.
		return ((Config.viewIsPromoted) ? 27 : 26);
	}

	@Override
	public String getLabel(int index) {
		if (index == 0)
			return "None";
		if (Config.viewIsPromoted)
			return ((index == 1) ? "ClaireF" : "" + (index - 1));
        return "" + (index);
	}

	public static boolean onlyInPro(int index) {
        // The listed indices are unshifted ones, which fits because the test is false whenever
        // promoted mode shifts them.
        return (! Config.isPro && ! Config.viewIsPromoted &&
        	(index == 14 || index == 18 || index == 5 || index == 6));
	}

	@Override
	public Bitmap processThumbnail(int index, Bitmap src) {
		Bitmap img = null;
        try {
        	// The effect works on a mutable ARGB copy. If copying fails or runs out of memory, the
        	// source comes back unprocessed and without rounded corners.
        	img = src.copy(Bitmap.Config.ARGB_8888, true);
        }
        catch (OutOfMemoryError e) {
			return src;
		}
        catch (Exception e) {
			return src;
		}
        if (img == null)
        	return src;
        if (index > 0) {
        	if (Config.viewIsPromoted) {
        		if (index == 1)
            		XnRetroActivity.effectClaireF(img, mContext.getAssets(), 100);
        		else
            		XnRetroActivity.invokeEffect(img, index-2, 100);
        	}
        	else {
        		XnRetroActivity.invokeEffect(img, index-1, 100);
        	}
        }
		final Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		final RectF rectF = new RectF(rect);
		// The division is done in integers before widening: width 100 gives a radius of 6, and
		// width 50 gives 3, which is raised to 4.
		float roundPx = src.getWidth() / 16;
		if (roundPx < 4)
			roundPx = 4;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps the effect image only where the grey rounded rectangle was drawn, so the
		// corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(img, rect, rect, paint);
		img.recycle();
    	if (RetroProcess.onlyInPro(index) && (output != null)) {
            try {
            	Bitmap ic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pro);
    			Canvas c = new Canvas(output);
    			Paint pt = new Paint();
    			pt.setAntiAlias(true);
    			pt.setFilterBitmap(true);
    			int osize = Math.min(output.getWidth(), output.getHeight());
    			// The badge covers the bottom-right osize square; for a square thumbnail that is
    			// the whole image.
    			Rect r = new Rect(output.getWidth() - osize, output.getHeight() - osize, output.getWidth(), output.getHeight());
    			c.drawBitmap(ic, null, r, pt);
            } catch (Exception e) {
                e.getMessage();
            }
    	}
		return output;
	}

	@Override
	public Bitmap processImage(int index, Bitmap src) {
		// The source stays untouched. The caller gets a separate mutable copy with the effect
		// applied in place.
		Bitmap img = src.copy(Bitmap.Config.ARGB_8888, true);
        if (index > 0) {
        	if (Config.viewIsPromoted) {
        		if (index == 1)
            		XnRetroActivity.effectClaireF(img, mContext.getAssets(), 100);
        		else
            		XnRetroActivity.invokeEffect(img, index-2, 100);
        	}
        	else {
        		XnRetroActivity.invokeEffect(img, index-1, 100);
        	}
        }
		return img;
	}

}
