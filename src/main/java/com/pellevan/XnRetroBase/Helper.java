package com.pellevan.XnRetroBase;

import android.content.Context;
import android.widget.Toast;

import java.io.File;

public class Helper {

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * The one file that a shared image is written to, in a hidden folder under folder; each share
	 * overwrites it.
	 */
	public static File getOutputMediaFile(String folder) {
		File dir = new File(folder, "." + Config.OUTPUT_FOLDER);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, "share.jpg");
	}
}
