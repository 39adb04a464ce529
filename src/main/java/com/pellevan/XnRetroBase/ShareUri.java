/*
 * Builds a panel of up to nine share buttons from the activity layout. A button is shown only for
 * a category whose app answered an image/jpeg ACTION_SEND query, plus the always-present open-in
 * button and an optional save button. The constructor wires the buttons at once, so the layout
 * holding backShare, share_view and the icon views must already be set on the activity. A click
 * goes to the OnShareListener when one is set. Otherwise shareFile runs with the Uri from setUri
 * and the texts from setText, which must then be set before the click. open and close toggle the
 * panel with animations.
 */
package com.pellevan.XnRetroBase;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareUri {
	private OnShareListener mOnShareListener = null;
	
	/**
	 * When a listener is set, clicks pass the share name (save, send or the matched category name)
	 * here, and this class sends nothing itself. OnShareClosed fires from close.
	 */
	public interface OnShareListener {
		public void OnShare(String share);
		public void OnShareClosed();
	}
	
	/**
	 * These are keys into the map built by availableShare. Button order comes from the call order
	 * in initializeShareView, not from these values.
	 */
	private static final int SHARE_SAVE = 0;
	private static final int SHARE_SEND = 1;
	private static final int SHARE_EMAIL = 2;
	private static final int SHARE_FACEBOOK = 3;
	private static final int SHARE_TWITTER = 4;
	private static final int SHARE_TUMBLR = 5;
	private static final int SHARE_FLICKR = 6;
	private static final int SHARE_INSTAGRAM = 7;
	private static final int SHARE_EYEEM = 8;
	private static final int SHARE_OPENIN = 9;

	/**
	 * Button slots are filled from the first one in order. Nine is exactly enough for save, the
	 * seven detected categories and open-in.
	 */
	private static final int mShareId[] = {
		R.id.icon1,
		R.id.icon2,
		R.id.icon3,
		R.id.icon4,
		R.id.icon5,
		R.id.icon6,
		R.id.icon7,
		R.id.icon8,
		R.id.icon9
	};
	
	private Activity mActivity = null;
	private String mAppName;
	private Uri mUri = null;
	private String mTag;

	public ShareUri(Activity activity) {
		mActivity = activity;
		initializeShareView(false);
	}

	public ShareUri(Activity activity, boolean use_save) {
		mActivity = activity;
		initializeShareView(use_save);
	}

	public void setUri(Uri uri) {
		mUri = uri;
	}

	public void setOnShareListener(OnShareListener listener) {
		mOnShareListener = listener;
	}
	
	public void setText(String app, String tag) {
		mAppName = app;
		mTag = tag;
	}

	public void open() {
		// The backdrop's visibility acts as the open flag, so a second call closes the panel.
		if (mActivity.findViewById(R.id.backShare).getVisibility() == View.VISIBLE) {
			close();
		}
		else {
			// The backdrop comes to the front first and then the panel, so the panel ends up drawn
			// above its backdrop.
			mActivity.findViewById(R.id.backShare).bringToFront();
			mActivity.findViewById(R.id.share_view).bringToFront();
			mActivity.findViewById(R.id.backShare).setVisibility(View.VISIBLE);
			Animation anim1 = AnimationUtils.loadAnimation(mActivity, R.anim.share_scroll);
			mActivity.findViewById(R.id.share_view).setVisibility(View.VISIBLE);
			mActivity.findViewById(R.id.share_view).startAnimation(anim1);
		}
	}
	
	public void close() {
		Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.share_scroll_out2);
		// The panel is hidden at once while the out animation plays. The backdrop stays until the
		// animation ends, but the listener is told immediately, not after the animation.
		mActivity.findViewById(R.id.share_view).setVisibility(View.GONE);
		mActivity.findViewById(R.id.share_view).startAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mActivity.findViewById(R.id.backShare).setVisibility(View.GONE);
			}
		});
		if (mOnShareListener != null)
			mOnShareListener.OnShareClosed();
	}
	
	/**
	 * The stored name is later used as a substring to pick the target apps, so it must occur in
	 * their package name or lowercased activity name.
	 */
	private class ShareItem {
		private String mName;
		
		ShareItem(String name) {
			mName = name;
		}
		
		String name() {
			return mName;
		}
	}

	private Map<Integer, ShareItem> availableShare() {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("image/jpeg");
		Map<Integer, ShareItem> m = new HashMap<Integer, ShareItem>();
		// Send is always present, so an empty query yields a map that holds only SHARE_SEND.
		m.put(SHARE_SEND, new ShareItem("send"));
		List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				// Each package falls into at most one branch, tested in order on its lowercased
				// package name. put replaces an earlier value: if a mail package is listed first,
				// SHARE_EMAIL holds mail until the android.gm package replaces it with gmail. If
				// android.gm comes first, later mail packages are skipped.
				if (info.activityInfo.packageName.toLowerCase().contains("android.gm")) {
					m.put(SHARE_EMAIL, new ShareItem("gmail"));
				}
				else if (info.activityInfo.packageName.toLowerCase().contains("eyeem")) {
					m.put(SHARE_EYEEM, new ShareItem("eyeem"));
				}
				else if (info.activityInfo.packageName.toLowerCase().contains("mail") && ! m.containsKey(SHARE_EMAIL)) {
					m.put(SHARE_EMAIL, new ShareItem("mail"));
				}
				else if (info.activityInfo.packageName.toLowerCase().contains("face")) {
					m.put(SHARE_FACEBOOK, new ShareItem("face"));
				}
				else if (info.activityInfo.packageName.toLowerCase().contains("twi") ||
					info.activityInfo.name.toLowerCase().contains("twi")) {
					m.put(SHARE_TWITTER, new ShareItem("twi"));
				}
				else if (info.activityInfo.packageName.toLowerCase().contains("tumblr")) {
					m.put(SHARE_TUMBLR, new ShareItem("tumblr"));
				}
				else if (info.activityInfo.packageName.toLowerCase().contains("flickr")) {
					m.put(SHARE_FLICKR, new ShareItem("flickr"));
				}
				else if (info.activityInfo.packageName.toLowerCase().contains("instagram")) {
					m.put(SHARE_INSTAGRAM, new ShareItem("instagram"));
				}
			}
			return m;
		}
		return m;
	}

	/**
	 * Follows the same flow as the named branches of shareFile, except that the targeted subject
	 * reads Made by instead of Edited with and there is no save case.
	 */
	private void share(String name, Uri uri) {
		AnalyticsHelper.sendEvent(mActivity, "UX", name);
		if (name.equals("send")) {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("image/jpeg");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made by " + mAppName);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,"");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			mActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
		}
		else {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("image/jpeg");

			List<ResolveInfo> resInfo =  mActivity.getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					targetedShare.setType("image/jpeg");

					if (info.activityInfo.packageName.contains(name) ||
						info.activityInfo.name.toLowerCase().contains(name)) {
						targetedShare.putExtra(Intent.EXTRA_TEXT, mTag + " #pellevan");
						targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Made by " + mAppName);
						targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
						targetedShare.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);
					}
				}
				if (targetedShareIntents.size() != 0) {
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
					mActivity.startActivity(chooserIntent);
				}
			}
		}
	}

	/**
	 * Returns the next free slot. That is idx plus one when the button was shown, or idx unchanged
	 * when the category is absent, so the next category reuses that slot. Once all slots are taken
	 * it returns nine. Save and open-in are shown whether or not they are in the map.
	 */
	private int setShareItem(final Map<Integer, ShareItem> m, int id, int idx, int id_drawable, int id_string) {
		if (idx >= mShareId.length)
			return mShareId.length;
		final int id_button = mShareId[idx];
		if (m.containsKey(id) || (id == SHARE_SAVE) || (id == SHARE_OPENIN)) {
			idx++;
			mActivity.findViewById(id_button).setVisibility(View.VISIBLE);
			Drawable d = mActivity.getResources().getDrawable(id_drawable);
			((TextView)mActivity.findViewById(id_button)).setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
			((TextView)mActivity.findViewById(id_button)).setText(id_string);
			if (id == SHARE_SAVE) {
				mActivity.findViewById(id_button).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnShareListener != null)
							mOnShareListener.OnShare("save");
						else
							shareOn("save");
					}
				});
			}
			else if (id == SHARE_OPENIN) {
				// Open-in uses the generic send chooser, not a targeted one.
				mActivity.findViewById(id_button).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnShareListener != null)
							mOnShareListener.OnShare("send");
						else
							shareOn("send");
					}
				});
			}
			else {
				// The name is looked up at click time from the captured map. It holds an entry for
				// id, because this branch is reached only when containsKey was true.
				mActivity.findViewById(id_button).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnShareListener != null)
							mOnShareListener.OnShare(m.get(id).name());
						else
							shareOn(m.get(id).name());						
					}
				});
			}
		}
		return idx;
	}
	
	/**
	 * A null Uri does nothing. The name picks the action: save only shows a toast with the Uri
	 * path, and send opens the system chooser over every image handler. Any other name targets the
	 * apps whose package or lowercased activity name contains it.
	 */
	public void shareFile(String name, Uri uri) {
		if (uri == null)
			return;
		if (name.equals("save")) {
			Toast.makeText(mActivity, uri.getPath() + " saved", Toast.LENGTH_SHORT).show();
		}
		else if (name.equals("send")) {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("image/jpeg");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made by " + mAppName);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,"");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			mActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
		}
		else {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("image/jpeg");

			List<ResolveInfo> resInfo =  mActivity.getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					targetedShare.setType("image/jpeg");

					// The package test is case sensitive while the activity name is lowercased, so
					// a name must be lowercase to match either one.
					if (info.activityInfo.packageName.contains(name) ||
						info.activityInfo.name.toLowerCase().contains(name)) {
						targetedShare.putExtra(Intent.EXTRA_TEXT, mTag + " #pellevan");
						targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Edited with " + mAppName);
						targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
						targetedShare.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);
					}
				}
				// The first matching intent becomes the chooser's main target and the rest are
				// added as initial intents, so every match is offered. With no match, nothing is
				// started.
				if (targetedShareIntents.size() != 0) {
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
					mActivity.startActivity(chooserIntent);
				}
			}
		}
	}
	
	private void shareOn(String name) {
		shareFile(name, mUri);
	}

	private void initializeShareView(boolean use_save) {
		// An empty click listener makes the backdrop clickable, so taps on it are consumed instead
		// of reaching the views underneath.
		mActivity.findViewById(R.id.backShare).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		final Map<Integer, ShareItem> m = availableShare();
		int idx=0;
		if (use_save)
			idx = setShareItem(m, SHARE_SAVE, idx, R.drawable.save, R.string.share_save);
		idx = setShareItem(m, SHARE_EMAIL, idx, R.drawable.email, R.string.share_email);
		idx = setShareItem(m, SHARE_FACEBOOK, idx, R.drawable.facebook, R.string.share_facebook);
		idx = setShareItem(m, SHARE_INSTAGRAM, idx, R.drawable.instagram, R.string.share_instagram);
		idx = setShareItem(m, SHARE_TWITTER, idx, R.drawable.twitter, R.string.share_twitter);
		idx = setShareItem(m, SHARE_TUMBLR, idx, R.drawable.tumblr, R.string.share_tumblr);
		idx = setShareItem(m, SHARE_FLICKR, idx, R.drawable.flickr, R.string.share_flickr);
		idx = setShareItem(m, SHARE_EYEEM, idx, R.drawable.eyeem, R.string.share_eyeem);
		idx = setShareItem(m, SHARE_OPENIN, idx, R.drawable.open_in_app, R.string.share_openin);
		// Without save and with only an email app found, email takes slot 0, open-in takes slot 1,
		// and slots 2 to 8 are hidden.
		for (int i = idx ; i < mShareId.length; i++)
			mActivity.findViewById(mShareId[i]).setVisibility(View.GONE);
	}
}
