/*
 * Defines an indexed set of effects: an entry count, display labels, and thumbnail or full-size
 * bitmap processing.
 */
package com.pellevan.XnRetroBase;

import android.graphics.Bitmap;

public interface ImageProcess {
	public int count();
	public String getLabel(int index);
	public Bitmap processThumbnail(int index, Bitmap source);
	public Bitmap processImage(int index, Bitmap source);
}
