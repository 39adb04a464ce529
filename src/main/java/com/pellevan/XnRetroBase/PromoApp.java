/*
 * Shows cross-promotion dialogs in the free build only: one built in the constructor, and one
 * whose title, message, package and preference key come from a text file that fetchPromo
 * downloads. Either dialog appears only when its target package is not installed, its flag in the
 * app's ".promo" preference file is still 0, and a day has passed since the first-launch time held
 * in a separate preference file. Either button sets that flag to 1 so the dialog stays gone; the
 * download button also logs an analytics event and opens the package's store page. PromoDialog
 * uses the same ".promo" file.
 */
package com.pellevan.XnRetroBase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class PromoApp
{
	/**
	 * This key is only read here, so whatever stores that time decides when promotions may begin;
	 * when absent it reads as 0.
	 */
	private static final String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
	private static final String OTHER_APP_INDEX = "app_index";
	/**
	 * 0 or absent means the built-in promotion is still pending, and 1 means a button was pressed.
	 */
	private static final String PREF_XN_PROMO = "xnblack_promo";
	private final int interval = 2000;
	private Handler mHandler = new Handler();

	private Runnable mRunnable = new Runnable()
	{
		@Override
		public void run()
		{
		}
	};

	private static final String[] mPackage =
	{ "com.pellevan.XnRetro", "com.pellevan.XnInstant", "com.pellevan.XnSketch", "com.pellevan.XnBooth", "com.pellevan.XnExpress" };

	private static final String[] mAppName =
	{ "XnRetro", "XnInstant", "XnSketch", "XnBooth", "XnExpress" };

	private static final int[] mIconId =
	{ R.drawable.logo };

	private static final int[] mTextId =
	{ R.string.promo_xnretro, R.string.promo_xnexpress };

	/**
	 * Both gates turn this into 1 × 24 × 1000 × 60 × 60 = 86,400,000 ms.
	 */
	private final static int DAYS_UNTIL_PROMPT = 1;

	private Context mContext;
	private ViewFlipper mLayout;

	/**
	 * getPackageInfo throws NameNotFoundException for a package not on the device, which is the
	 * only way to get false.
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

	public PromoApp(Activity activity)
	{
		mContext = activity;
		// The conditions short-circuit, so the pro build skips the package lookup and both
		// preference reads.
		if (Config.isPro == false && isAppInstalled(mContext, "com.pellevan.xnblackcam") == false && mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE).getLong(PREF_XN_PROMO, 0) == 0)
		{
			SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".appirater3", Context.MODE_PRIVATE);
			long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
			// Waits DAYS_UNTIL_PROMPT days from the first launch that AppRater keeps. A missing
			// first-launch date reads as 0, so the dialog shows at once.
			long millisecondsToWait = DAYS_UNTIL_PROMPT * 24L * 1000L * 60L * 60L;
			if (System.currentTimeMillis() >= date_firstLaunch + millisecondsToWait)
			{
				// The dialog is built and shown inside the constructor, so creating a PromoApp can
				// put a dialog on screen at once.
				final Dialog dialog = new Dialog(mContext);
				dialog.setTitle("New App BlackCam!");
				LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.promo, null);
				((TextView) ll.findViewById(R.id.message)).setText(R.string.promo_xnpub);
				ll.findViewById(R.id.icon).setBackgroundResource(R.drawable.logo_black);
				Button b1 = (Button) ll.findViewById(R.id.download);
				b1.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						AnalyticsHelper.sendEvent(mContext, "UX", "blackcam_free");
						// The flag is committed before the store is opened, so it is set even if
						// no app handles the link.
						SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE).edit();
						if (editor != null)
						{
							editor.putLong(PREF_XN_PROMO, 1);
							editor.commit();
						}
						try
						{
							// With no handler for the store URI, ActivityNotFoundException is
							// ignored and the dialog still closes.
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pellevan.xnblackcam")));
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
						// Cancel stores the same flag as download, so one press of either button
						// is final. Leaving the dialog some other way stores nothing, so it can
						// return.
						SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE).edit();
						if (editor != null)
						{
							editor.putLong(PREF_XN_PROMO, 1);
							editor.commit();
						}
						dialog.dismiss();
					}
				});
				dialog.setContentView(ll);
				dialog.show();
			}
		}

		boolean isTablet = false;
		if (isTablet && (activity.getBaseContext().getResources().getDisplayMetrics().heightPixels > 480))
		{
			String name = activity.getPackageName();
			if (name.endsWith("Pro"))
			{
			}
		}
	}

	private int mCurrent = 0;

	private boolean checkPackage()
	{
		if (mCurrent >= mPackage.length)
			mCurrent = 0;
		int i = mCurrent + 1;
		for (; i < mPackage.length; i++)
		{
			if (!isAppInstalled(mContext, mPackage[i]))
			{
				mCurrent = i;
				break;
			}
		}
		if (i == mPackage.length)
			mCurrent = mPackage.length;
		return (mCurrent < mPackage.length);
	}

	private void displayAd()
	{
		if (mLayout == null)
			return;
		View view = mLayout.findViewById(R.id.adApp);
		if (view != null)
		{
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.app_fade_in);
			view.startAnimation(anim);
			ImageView iv = (ImageView) view.findViewById(R.id.adIcon);
			iv.setImageResource(mIconId[mCurrent]);
			TextView tv = (TextView) view.findViewById(R.id.adText1);
			tv.setText(mAppName[mCurrent]);
			tv = (TextView) view.findViewById(R.id.adText2);
			tv.setText(mTextId[mCurrent]);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationEnd(Animation animation)
				{
				}

				public void onAnimationRepeat(Animation animation)
				{
				}

				public void onAnimationStart(Animation animation)
				{
				}
			});
		}
	}

	private void addView(final Activity activity, final int index)
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.app_promo, mLayout, false);
		mLayout.addView(view);
		ImageView iv = (ImageView) view.findViewById(R.id.adIcon);
		iv.setImageResource(mIconId[index]);
		TextView tv = (TextView) view.findViewById(R.id.adText1);
		tv.setText(mAppName[index]);
		tv = (TextView) view.findViewById(R.id.adText2);
		tv.setText(mTextId[index]);
		View.OnClickListener listener = new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				AnalyticsHelper.sendEvent(mContext, "UX", "adapp_" + mPackage[index]);
				Uri uri = Uri.parse("market://details?id=" + mPackage[index]);
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
				try
				{
					activity.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
				}
			}
		};
		view.setOnClickListener(listener);
	}

	/**
	 * Fetches the promo text off the main thread, in the free build only, and shows its dialog.
	 */
	public void fetchPromo(Activity activity)
	{
		// This replaces the constructor's context. The task reads mContext only when it finishes,
		// so the activity passed in the latest call is the one used for the checks and the dialog.
		mContext = activity;
		if (Config.isPro == false)
		{
			try
			{
				// The download runs off the UI thread, and onPostExecute runs back on it.
				new PromoTask().execute();
			}
			catch (Exception e)
			{
			}
		}
	}

	class PromoTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * Returns the whole body with each line ending in "\n", or an empty string on a URL or
		 * read failure. s is set only after the loop, so a read that fails partway also yields an
		 * empty string.
		 */
		protected String doInBackground(Void... params)
		{
			String s = "";
			String text = "";
			try
			{
				URL url = new URL("https://www.promo-host.example/xnretro_android.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

				String inputLine;

				try
				{
					while ((inputLine = in.readLine()) != null)
						text += inputLine + "\n";
				}
				finally
				{
					// The finally block closes the reader even when readLine throws.
					in.close();
				}
				s = text;
			}
			catch (MalformedURLException e)
			{
			}
			catch (IOException e)
			{
			}
			return s;
		}

		protected void onPostExecute(String result)
		{
			// Lines 1 to 4 hold title, message, package name and preference key
			String[] list = result.split("\n");
			// An empty result splits into one element and returns here. Index 0 is never read, so
			// a usable file needs at least five lines.
			if (list.length < 5)
				return;
			final String text = list[2];
			final String title = list[1];
			final String pref_name = list[4];
			final String package_name = list[3];
			// The preference key comes from the file, so each campaign tracks its own answer: a
			// file with a new key can show again after an earlier campaign was dismissed.
			if (Config.isPro == false && isAppInstalled(mContext, package_name) == false && mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE).getLong(pref_name, 0) == 0)
			{
				SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".appirater3", Context.MODE_PRIVATE);
				long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
				// This is the same one-day gate as in the constructor.
				long millisecondsToWait = DAYS_UNTIL_PROMPT * 24L * 1000L * 60L * 60L;
				if (System.currentTimeMillis() >= date_firstLaunch + millisecondsToWait)
				{
					final Dialog dialog = new Dialog(mContext);
					dialog.setTitle(title);
					LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.promo, null);
					((TextView) ll.findViewById(R.id.message)).setText(text);
					ll.findViewById(R.id.icon).setBackgroundResource(R.drawable.logo);
					Button b1 = (Button) ll.findViewById(R.id.download);
					b1.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// The event label is the campaign's preference key.
							AnalyticsHelper.sendEvent(mContext, "UX", pref_name);
							SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE).edit();
							if (editor != null)
							{
								editor.putLong(pref_name, 1);
								editor.commit();
							}
							try
							{
								// The downloaded package name is appended to the store URI as-is.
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
							SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE).edit();
							if (editor != null)
							{
								editor.putLong(pref_name, 1);
								editor.commit();
							}
							dialog.dismiss();
						}
					});

					dialog.setContentView(ll);
					try
					{
						// BadTokenException is thrown if the activity's window is gone when the
						// download finishes; the dialog is then skipped without notice.
						dialog.show();
					}
					catch (WindowManager.BadTokenException e)
					{
					}
				}
			}
		}
	}
}
