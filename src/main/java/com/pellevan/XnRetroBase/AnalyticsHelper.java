/*
 * Wraps Google Analytics behind static calls. onStart and onStop report an Activity's lifecycle,
 * while sendEvent and setScreenName send hits through the APP_TRACKER tracker. The getInstance
 * singleton owns mTrackers, a cache keyed by TrackerName. Each name gets one Tracker, built on
 * first use with exception reporting turned on. Every reporting call is skipped on API levels up
 * to and including Froyo.
 */
package com.pellevan.XnRetroBase;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsHelper {

	// The following line should be changed to include the correct property id.
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static AnalyticsHelper mAnalytics;
	public static int GENERAL_TRACKER = 0;
	public static enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}
	public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	private AnalyticsHelper() {
	}

	/**
	 * Synchronized so that two threads asking for the same name at once cannot build two trackers.
	 * Every name uses PROPERTY_ID, so trackers differ only by their cache key.
	 */
	private  synchronized Tracker getTracker(Context context, TrackerName trackerName) {
		if (!mTrackers.containsKey(trackerName)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			GoogleAnalytics.getInstance(context).getLogger().setLogLevel(0);			
			Tracker t = analytics.newTracker(PROPERTY_ID);
			t.enableExceptionReporting(true);
			mTrackers.put(trackerName, t);
		}
		return mTrackers.get(trackerName);
	}

	public static void onStart(Activity activity) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
		}
	}


	public static void onStop(Activity activity) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
		}
	}

	public static void sendEvent(Context context, String category, String action) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			Tracker t = getInstance().getTracker(context, TrackerName.APP_TRACKER);
			// The label is null, so the event carries only the category and action.
			t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(null).build());
		}
	}

	public static void setScreenName(Context context, String name) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			// The screen name is stored on the cached tracker and stays attached to later hits
			// from it; the AppViewBuilder hit then reports the screen view.
			Tracker t = getInstance().getTracker(context, TrackerName.APP_TRACKER);
			// Set screen name.
			t.setScreenName(name);
			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
		} else {
			// On old devices this only makes sure the singleton exists.
			getInstance();
		}
	}

	public static AnalyticsHelper getInstance() {
		if (mAnalytics == null) {
			mAnalytics = new AnalyticsHelper();
		}
		return mAnalytics;
	}




}
