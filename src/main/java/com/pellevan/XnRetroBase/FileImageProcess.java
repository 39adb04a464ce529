/*
 * Serves filter images and previews from files in the app's assets, under mBaseFolder. mList names
 * each file by index, and mLabel can supply display labels. mList and mBaseFolder start null and
 * must be set before count or any load. Index 0 passes thumbnails through unchanged. processImage
 * always returns its input.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.InputStream;

public class FileImageProcess implements ImageProcess {

    protected Context mContext = null;

    protected String[] mList = null;
    protected String[] mLabel = null;
    protected String mBaseFolder = null;
    
    protected AssetManager mAssets;
    
    FileImageProcess(AssetManager assets) {
    	mAssets = assets;
    }

    FileImageProcess(AssetManager assets, Context context) {
    	mAssets = assets;
    	mContext = context;
    }
    
    public Bitmap loadBitmap(int index) {    	
    	Bitmap ref = null;
    	try {
	    	// With mBaseFolder "filters" and mList[3] "x.jpg", this opens "filters/x.jpg". Any
	    	// failure makes the method return null.
	    	InputStream is = mAssets.open(mBaseFolder+ "/" + mList[index]);
	    	ref = ImageTools.loadBitmap(is, -1, -1);
    	} catch (final Exception e) {
    		ref = null;
    	} 
    	return ref; 	
    }

    @Override
    public int count() {    		
    	return mList.length;
    }

    @Override
    public String getLabel(int index) {
    	// Without labels, every index gets an empty string.
    	return (mLabel != null ? mLabel[index] : new String());
    }

    @Override
    public Bitmap processThumbnail(int index, Bitmap bitmap) {
    	if (index != 0) {
    		Bitmap dst = null; 
			try {
				InputStream is = mAssets.open(mBaseFolder + "/th_" + mList[index]);
				// A 640x480 thumbnail gives max 640, so the "th_" asset is loaded and
				// center-cropped to 640x640.
				int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
				Bitmap ref = ImageTools.loadBitmap(is, max, max);
				dst = ImageTools.scaleImage(mContext, ref, max, max, ImageView.ScaleType.CENTER_CROP, false);		
				// Only the intermediate bitmap is recycled; the scaled copy is returned.
				ref.recycle();
			} catch (final Exception e) {
				dst = null;
			}    	
	    	return dst;
    	}
    	return bitmap;
	}

    @Override
    public Bitmap processImage(int index, Bitmap bitmap) {    	
    	return bitmap;
	}
}
