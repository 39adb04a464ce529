package com.pellevan.XnRetroBase;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a rate prompt once the app has had 3 launches and 2 days have passed since the first one,
 * with a 2-day wait after "remind later".
 */
public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 2; //Min number of days
	private final static int LAUNCHES_UNTIL_PROMPT = 3; //Min number of launches
	
	private final static int DAYS_BEFORE_REMINDING = 2;



	private final static String PREF_APP_VERSION_CODE = "versioncode";
	private final static String PREF_LAUNCH_COUNT = "launch_count"; //Number of times the app has been launched
	private final static String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch"; //Unix Time of the first launch
	private final static String PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed"; //store pressing of "remember me later"
	private final static String PREF_DONT_SHOW = "dont_show";
	private final static String PREF_RATE_CLICKED = "rate_clicked";

	public static void app_launched(Context mContext) {
		// All counters live in their own preferences file, named after the package with
		// ".appirater3" appended.
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName()+".appirater3", 0); 
        if (prefs.getBoolean(PREF_DONT_SHOW, false)) { 
            return ; //If the user chose not to see again we're done
        } else if ( prefs.getBoolean(PREF_RATE_CLICKED, false)) {
        	return ; //if the user already clicked "rate" then we're done too.
        }

        // Get the editor we are going to use
        SharedPreferences.Editor editor = prefs.edit();
        
        // Get the number of launches until this one
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
 
        // Get the initial launch date
        long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
 
        // Get the last date the user said remember me later
        long date_reminder_pressed = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);
        
        int appVersionCode = 0;
        try {
        	appVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
    		// A new version code resets the launch count, so each update needs 3 more launches.
    		// The first-launch date is kept.
    		if (prefs.getInt(PREF_APP_VERSION_CODE, 0) != appVersionCode) {
    			// if the app version code is different we restart the launch count
    			launch_count = 0;
    		}
    		editor.putInt(PREF_APP_VERSION_CODE, appVersionCode);
		} catch (Exception e) {
			// Nothing
		}
        
 
        // Increment the launch count
        launch_count++;
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);
        
        // Keep track of when the first launch was
        if(date_firstLaunch == 0) {
        	date_firstLaunch = System.currentTimeMillis();
        	editor.putLong(PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);
        }
        
      //If the app has been launched enough times to be rated
    	if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
    		//If enough days have passed since the first launch
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
            	//Show the reminder screen
            	if (date_reminder_pressed == 0) {
            		// The dialog gets this same editor; its buttons commit their own flags later,
            		// after the commit below.
            		showRateDialog(mContext, editor);
            	} else {
            		if (System.currentTimeMillis() >= date_reminder_pressed + (DAYS_BEFORE_REMINDING * 24 * 60 * 60 * 1000)) {
                    	//Show the reminder screen after the reminder period expired
                		showRateDialog(mContext, editor);
                    }
            	}
            }
        }
 
        // Stores the launch count, version and first-launch date even when no dialog was shown.
        editor.commit();
	}
	
	public static void showRateDialog(Context mContext, final SharedPreferences.Editor editor) {
		
		String packageName ="";
		String appName ="";
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			packageName = info.packageName;
			// If the lookup fails, appName stays empty and the title reads just "Rate ".
			appName = mContext.getResources().getString(info.applicationInfo.labelRes); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		final String thePackageName = packageName;

        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate "+ appName);
        
        LinearLayout ll = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.apprater, null);
        TextView tv = (TextView) ll.findViewById(R.id.message);
        
        String str = mContext.getString(R.string.rate_using);
        // The string resource must contain the literal token APPNAME for the name to appear.
        str = str.replace("APPNAME", appName); 
        tv.setText(str);

        Button b1 = (Button) ll.findViewById(R.id.rate);
        b1.setText(mContext.getString(R.string.rate_rate)+ " "+ appName);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AnalyticsHelper.sendEvent(mContext, "UX", "app_rater");
            	try {
            		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+thePackageName)));
            	} catch (ActivityNotFoundException e) {
            	}
                if (editor != null) {
                	editor.putBoolean(PREF_RATE_CLICKED, true); 
                	editor.commit();
                }
                dialog.dismiss();
            }
        });        
        Button b2 = (Button) ll.findViewById(R.id.rateLater);
        b2.setText(R.string.rate_remind);
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (editor != null) {
                	editor.putLong(PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis()); 
                	editor.commit();
                }
                dialog.dismiss();
            }
        });
        Button b3 = (Button) ll.findViewById(R.id.cancel);
        b3.setText(R.string.rate_no);
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (editor != null) {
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
