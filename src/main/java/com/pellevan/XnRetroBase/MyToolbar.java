/*
 * A horizontal LinearLayout that inflates the toolbar layout into itself, but only in the
 * attribute constructor that XML inflation uses; the context-only constructor leaves it empty.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class MyToolbar extends LinearLayout
{
	public MyToolbar(Context context)
	{
		super(context);
	}

	public MyToolbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.toolbar, this);
	}
}
