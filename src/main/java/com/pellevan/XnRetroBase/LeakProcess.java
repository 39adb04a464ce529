/*
 * Supplies the texture overlays, file names under the "Texture" asset folder paired with display
 * labels, to the file-based image processing it extends. In the free build, indices 7, 10, 11 and
 * 12 are restricted: their thumbnails get a pro badge, and loadBitmap returns null for them
 * instead of the texture.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class LeakProcess extends FileImageProcess
{
	LeakProcess(AssetManager assets)
	{
		super(assets);
		init();
	}

	LeakProcess(AssetManager assets, Context context)
	{
		super(assets, context);
		init();
	}

	private void init()
	{
		mBaseFolder = "Texture";
		// mList and mLabel are parallel, so the same index picks a file and its label; both hold
		// 17 entries and must keep the same order. Index 0 pairs an empty name with "None".
		mList = new String[]
		{ "", "Bokeh-2.jpg", "Bokeh-4.jpg", "Frosted Glass Bokeh.jpg", "Polaroid-4-bokeh.jpg", "bokeh1_23.jpg", "Light Leak (4).jpg", "Light Leak (25).jpg", "Light Leak (49).jpg", "Light Leak (52).jpg", "Light Leak (54).jpg", "Light Leak (55).jpg", "Light Leak (56).jpg", "Light Leak (60).jpg", "lightstream.jpg", "ib4.jpg", "box5.jpg" };
		mLabel = new String[]
		{ "None", "Bokeh 1", "Bokeh 2", "Glass", "Bokeh 3", "Bokeh 4", "Leak 1", "Leak 2", "Leak 3", "Leak 4", "Leak 5", "Leak 6", "Leak 7", "Leak 8", "Light 1", "Light 2", "Box" };
	}

	public static boolean onlyInPro(int index)
	{
		// Index 7 is "Leak 2" and indices 10 to 12 are "Leak 5" to "Leak 7". In the pro build this
		// is false for every index.
		return ((Config.isPro == false) && (index == 7 || index == 10 || index == 11 || index == 12));
	}

	@Override
	public Bitmap processThumbnail(int index, Bitmap bitmap)
	{
		Bitmap newBitmap = super.processThumbnail(index, bitmap);
		if (onlyInPro(index) && (newBitmap != null))
		{
			// Any failure here, such as Canvas rejecting an immutable thumbnail, is swallowed, and
			// the thumbnail is returned without the badge.
			try
			{
				Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pro);
				Canvas canvas = new Canvas(newBitmap);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				int osize = Math.min(newBitmap.getWidth(), newBitmap.getHeight());
				// Rect takes left, top, right, bottom: the bottom-right osize square. On a 100x60
				// thumbnail osize is 60, giving left 40, top 0, right 100, bottom 60.
				Rect drect = new Rect(newBitmap.getWidth() - osize, newBitmap.getHeight() - osize, newBitmap.getWidth(), newBitmap.getHeight());
				// A null source rect draws the whole icon, scaled into drect.
				canvas.drawBitmap(icon, null, drect, paint);
			}
			catch (Exception e)
			{
				e.getMessage();
			}
		}
		return newBitmap;
	}

	@Override
	public Bitmap loadBitmap(int index)
	{
		// Restricted indices never reach the base loader.
		return onlyInPro(index) ? null : super.loadBitmap(index);
	}
}
