/*
 * Stand-in for the analytics service's Tracker (not served here): it logs each hit it is sent and
 * sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	static final String TAG = "Analytics";
	private final String mPropertyId;
	private String mScreenName;

	Tracker(String propertyId) {
		mPropertyId = propertyId;
	}

	public void enableExceptionReporting(boolean enable) {
	}

	public void setScreenName(String name) {
		mScreenName = name;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> logged = new HashMap<String, String>(hit);
		logged.put("screen", mScreenName);
		Log.d(TAG, mPropertyId + " " + logged);
	}
}
