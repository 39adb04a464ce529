/*
 * Shows store-promotion dialogs from static methods that share the app's ".promo" preference file.
 * show3 shows a fixed dialog until either button sets the dont_show3 flag. show counts its own
 * calls and, from the third call on, picks the first listed package that is neither installed nor
 * already promoted twice. It then raises that package's counter and builds the dialog from the
 * name, icon and text arrays at the same index. Installed packages get their counter set to 10, so
 * later calls skip them without asking the package manager again.
 */
package com.pellevan.XnRetroBase;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromoDialog
{
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String OTHER_PREF_LAUNCH_COUNT = "other_launch_count";
	private static final String PREF_DONT_SHOW = "dont_show3";
	private static final String PREF_DONT_SHOW_PAID = "dont_show_paid";
	private static final String OTHER_APP_INDEX = "other_app_index";
	private static final int LAUNCHES_UNTIL_PROMPT = 4;
	private static final int OTHER_LAUNCHES_UNTIL_PROMPT = 2;

	/**
	 * The arrays are parallel: index i in each describes the same app, so all four need the same
	 * length and order.
	 */
	private static final String[] mPackage =
	{ "com.pellevan.XnRetro", "com.pellevan.XnSketch", "com.pellevan.XnExpress" };

	private static final String[] mAppName =
	{ "XnRetro", "XnSketch", "XnExpress Camera" };

	private static final int[] mIconId =
	{ R.drawable.logo, R.drawable.ad_xnsketch, R.drawable.ad_xnexpress };

	private static final int[] mTextId =
	{ R.string.promo_xnretro, R.string.promo_xnsketch, R.string.promo_xnexpress };

	public static void show3(final Context mContext)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE);
		if (prefs.getBoolean(PREF_DONT_SHOW, false) == false)
		{
			// One editor is created up front, and both buttons commit through it.
			final SharedPreferences.Editor editor = prefs.edit();
			final Dialog dialog = new Dialog(mContext);
			dialog.setTitle("Promo");
			LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.promo, null);
			Button b1 = (Button) ll.findViewById(R.id.download);
			b1.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						// A missing store handler is ignored, and the flag is still set before the
						// dialog closes.
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pellevan.XnBooth")));
					}
					catch (ActivityNotFoundException e)
					{
					}
					if (editor != null)
					{
						editor.putBoolean(PREF_DONT_SHOW, true);
						editor.commit();
					}
					dialog.dismiss();
				}
			});
			Button b2 = (Button) ll.findViewById(R.id.cancel);
			b2.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (editor != null)
					{
						editor.putBoolean(PREF_DONT_SHOW, true);
						editor.commit();
					}
					dialog.dismiss();
				}
			});
			dialog.setContentView(ll);
			dialog.show();
		}
	}

	/**
	 * Returns false only when getPackageInfo throws NameNotFoundException.
	 */
	private static boolean isAppInstalled(Context mContext, String packageName)
	{
		boolean installed = false;
		PackageManager pm = mContext.getPackageManager();
		try
		{
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}
		return installed;
	}

	public static void show(final Context mContext)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The count is committed before the check, so every call counts, even one that shows
		// nothing. The calls store 1, then 2, then 3, and the third is the first that passes.
		long launch_count = prefs.getLong(OTHER_PREF_LAUNCH_COUNT, 0) + 1;
		editor.putLong(OTHER_PREF_LAUNCH_COUNT, launch_count);
		editor.commit();
		if (launch_count > OTHER_LAUNCHES_UNTIL_PROMPT)
		{
			final String package_name;
			String pack = null;
			int i;
			int index = -1;
			// Pick the first app not installed and not yet promoted twice; installed ones are marked done
			for (i = 0; i < mPackage.length; i++)
			{
				// Each counter lives under "other_app_index." plus the package name. It goes from
				// 0 to 1 to 2 as the package is shown, so no package is offered more than twice.
				int count = prefs.getInt(OTHER_APP_INDEX + "." + mPackage[i], 0);
				if (count < 2)
				{
					if (!isAppInstalled(mContext, mPackage[i]))
					{
						pack = mPackage[i];
						index = i;
						if (editor != null)
						{
							// The loop stops at the first package chosen, so at most one counter
							// rises per call. For example, if the first package is installed and
							// the second has count 1, the first is set to 10 and the second goes
							// to 2; the next call offers the third.
							editor.putInt(OTHER_APP_INDEX + "." + mPackage[i], count + 1);
							editor.commit();
						}
						break;
					}
					else
					{
						if (editor != null)
						{
							editor.putInt(OTHER_APP_INDEX + "." + mPackage[i], 10);
							editor.commit();
						}
					}
				}
			}
			package_name = pack;
			// The package is null when every package is installed or has been shown twice; then
			// nothing is displayed, though the launch count still grew.
			if (package_name != null)
			{
				final Dialog dialog = new Dialog(mContext);
				dialog.setTitle(mAppName[index]);
				LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.promo, null);
				((TextView) ll.findViewById(R.id.message)).setText(mTextId[index]);
				ll.findViewById(R.id.icon).setBackgroundResource(mIconId[index]);
				Button b1 = (Button) ll.findViewById(R.id.download);
				// Unlike show3, neither button here stores a flag; only the per-package counter
				// limits how often the dialog repeats.
				b1.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						try
						{
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
						}
						catch (ActivityNotFoundException e)
						{
						}
						dialog.dismiss();
					}
				});

				Button b2 = (Button) ll.findViewById(R.id.cancel);
				b2.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

				dialog.setContentView(ll);
				dialog.show();
			}

		}
	}
}
