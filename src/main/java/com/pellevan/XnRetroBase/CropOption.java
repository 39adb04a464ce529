package com.pellevan.XnRetroBase;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * Plain holder describing one crop app choice.
 */
public class CropOption {
	public CharSequence title; // list title for the crop option.
	public Drawable icon; // list icon for the crop option.
	public Intent appIntent; // intent used to launch the crop option.
}
