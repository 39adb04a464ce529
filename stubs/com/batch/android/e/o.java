/*
 * Stand-in for the persistent store of the Batch SDK (not served here) that v calls: values are
 * kept in the app's SharedPreferences, so they outlive any instance of v.
 */
package com.batch.android.e;

import android.content.Context;
import android.content.SharedPreferences;

public final class o {
	private static o x;
	private final SharedPreferences p;

	private o(Context context) {
		p = context.getSharedPreferences("com.batch.android.e.o", Context.MODE_PRIVATE);
	}

	public static synchronized o a(Context context) {
		if (x == null) {
			x = new o(context.getApplicationContext());
		}
		return x;
	}

	public String b(String key) {
		return p.getString(key, null);
	}

	public void a(String key, String value) {
		p.edit().putString(key, value).commit();
	}

	public void c(String key) {
		p.edit().remove(key).commit();
	}
}
