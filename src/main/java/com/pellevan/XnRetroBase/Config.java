/*
 * Holds app-wide flags and store settings, builds store links for the running package and for its
 * Pro variant, and downloads a promo code from a web text file. promoCode runs ReceiveTask as an
 * AsyncTask and waits on get(), so the caller blocks until the download ends. Failures along the
 * way fall back to defaultPromoCode.
 */
package com.pellevan.XnRetroBase;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class Config
{
	public static final String OUTPUT_FOLDER = "XnRetro";
	public static final String APP_SUPPORT = "XnRetro Support";

	// Defaults Promo code
	public static final String defaultPromoCode = "PROMO_CODE_PLACEHOLDER";

	public static boolean isPro = false;
	public static boolean isPromoted = false;

	public static boolean viewIsPromoted = false;

	// Market local
	public static final int STORE_GPLAY = 0;
	public static final int STORE_AMAZON = 1;
	public static final int STORE_SAMSUNG = 2;
	/**
	 * Fixed at compile time to STORE_GPLAY; the other store constants are not selected here.
	 */
	public static final int Store = STORE_GPLAY;

	public static final boolean hasPromo = true;

	// Dialog Promo
	public static final boolean hasDialogPromo = true;

	// Other app promo
	public static final boolean otherPromo = true;

	public static Uri marketLink(Activity activity) {
		return Uri.parse("market://details?id=" + activity.getPackageName());
	}

	public static Uri marketLinkForPro(Activity activity) {
		return Uri.parse("market://details?id=" + activity.getPackageName() + "Pro");
	}

	public static String promoCode() {
		return new Config()._promoCode();
	}

	private String _promoCode() {
		String line = "";
		try {
			// get() throws if the wait is interrupted or the task fails, and the catch below then
			// returns defaultPromoCode.
			line = new ReceiveTask().execute().get();
		} catch (final Exception e) {
			line = defaultPromoCode;
		}
		return (line);
	}

	class ReceiveTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String line = defaultPromoCode;
			try {
				URL url = null;
				BufferedReader in = null;
				String text = "";
				url = new URL("http://promo.app-vendor.example/promo_android.txt");
				in = new BufferedReader(new InputStreamReader(url.openStream()));
				try {
					// Only the first line is read. An empty file leaves text as "", so the result
					// is an empty string rather than the default.
					String tmp = in.readLine();
					if (tmp != null)
						text += tmp;
				} finally {
					in.close();
				}
				text = text.replace("\n", "");
				// All spaces are removed, so " AB 12 " becomes "AB12".
				text = text.replace(" ", "");
				line = text;
			} catch (final MalformedURLException e) {
				// nothing
			} catch (final IOException ie) {
				// nothing
			}
			// Still defaultPromoCode when opening or reading the URL threw.
			return line;
		}
	}

}
