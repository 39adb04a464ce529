/*
 * Fills the list summary's format pattern with the selected entry's text, and refreshes that
 * summary each time setValue stores a value.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MyListPreference extends ListPreference
{
	public MyListPreference(Context context)
	{
		this(context, null);
	}

	public MyListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public CharSequence getSummary()
	{
		CharSequence entry = getEntry();
		CharSequence summary = super.getSummary();
		if (summary != null && entry != null)
		{
			try
			{
				// Summary "%s" with entry "Small" gives "Small". A malformed pattern throws and
				// falls through to null, as does a missing entry.
				return String.format(summary.toString(), entry);
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	@Override
	public void setValue(String value)
	{
		super.setValue(value);
		notifyChanged();
	}
}
