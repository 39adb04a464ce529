/*
 * Runs the photo editing screen. It loads the picked image, crops it if a crop was passed, and
 * scales it to the screen. The user then picks an effect, adjustments, a vignette, a texture and a
 * frame from swipeable thumbnail strips, and a background task renders a fresh preview after each
 * change. All choices live in one shared ProcessParams object: it is loaded from preferences on
 * create, written back on destroy, and read by the preview task and both export tasks. Every
 * change goes through applyProcess, which cancels the running preview render before starting a new
 * one, while a static lock keeps renders from overlapping. Saving or sharing reloads the source at
 * the chosen size, runs the same pipeline either through the native XnRetroActivity invoke calls
 * or in Java via processBitmap, writes a JPEG, and hands the file to the media scanner or to a
 * share chooser.
 */
package com.pellevan.XnRetroBase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewActivity extends ActionBarActivity implements ShareUri.OnShareListener {
	/**
	 * Decides whether a size chosen from the context menu leads to a share or a save. The Share
	 * and Save menu items set it, and onContextItemSelected reads it.
	 */
	private boolean mIsShare = false;
	/**
	 * Request code checked in onActivityResult, where a matching result is ignored.
	 */
	private static final int SHARE_ACTIVITY_REQUEST_CODE = 1;
	
	/**
	 * Minimum gap in milliseconds between two preview renders while a seek bar is dragged. A
	 * change that comes within 150 ms of the previous one only marks a refresh as pending.
	 */
	final int DELAY = 150;
	/**
	 * Records the last fling direction: 1 after a right-to-left fling that called goNext, 2
	 * after a left-to-right one that called goPrevious.
	 */
	private int mSwipe = 0;

	Animation mAnimFlipInForeward;
	Animation mAnimFlipOutForeward;
	Animation mAnimFlipInBackward;
	Animation mAnimFlipOutBackward;

	/**
	 * Index of the open tool tab. Each toolbar button's click handler sets it, it is saved in the
	 * instance state under current_idx, and it is passed to toolbarSelect once the image view has
	 * been laid out.
	 */
	private int mCurrentTabIdx;

	/**
	 * Static monitor held by ProcessImagesTask.doInBackground for the whole render. Preview
	 * renders started by successive applyProcess calls therefore draw one at a time, even while a
	 * cancelled task is still finishing its current stage.
	 */
	public static DecodeLock lockObject = new DecodeLock();

	/**
	 * Empty type; its only role here is to give lockObject a class of its own.
	 */
	static class DecodeLock {
	}

	/**
	 * Source image URI from the launching intent. Export and share reload the full image from it
	 * rather than reusing the screen-sized preview bitmap.
	 */
	private Uri mUri;
	/**
	 * Screen-sized, already cropped copy of the source. Every preview render starts from it and
	 * never recycles it; it is recycled only in onDestroy.
	 */
	private Bitmap mOrgBitmap = null;
	/**
	 * Crop rectangle from the intent's crop extra, or an empty rectangle meaning no crop. The
	 * preview is cropped once at load. Export passes this rectangle again to the Java or native
	 * pipeline, because those work on a freshly decoded image.
	 */
	private RectF mCropRect;
	/**
	 * Small square crop of mOrgBitmap that every thumbnail strip shows. It is built after layout
	 * because its side depends on the image view height.
	 */
	private Bitmap mThumbBitmap = null;
	/**
	 * Preview target; onDestroy nulls it, and updatePreview then skips any late result.
	 */
	private ImageView mImageView;
	/**
	 * User rotation in degrees. The add-90-then-modulo-360 steps keep it at 0, 90, 180 or 270.
	 */
	private int mRotate = 0;

	/**
	 * The single set of editing choices shared by the UI handlers, the preview task and the export
	 * tasks. Handlers change it in place and then call applyProcess with this same object.
	 */
	private ProcessParams mParams = new ProcessParams();
	/**
	 * Share panel, created on the first openShareView call and reused after that.
	 */
	private ShareUri mShare;

	/**
	 * Base directory for saved images, taken from the folder preference and defaulting to the
	 * public Pictures directory. Exports are written to an XnRetro subfolder of it.
	 */
	private String mSavedFolder;

	/**
	 * Current preview render. stopTask cancels it before applyProcess starts another, so only the
	 * newest settings reach the screen.
	 */
	private AsyncTask<?, ?, ?> mTask;

	/**
	 * Kept so openShareView and OnShareClosed can hide and restore the Save item while the share
	 * panel is open.
	 */
	private MenuItem mSaveMenuItem, mShareMenuItem;
	/**
	 * True when the screen is narrower than 360 dp on API 14 or later. In that case the top-bar
	 * rotate button is hidden and a Rotate item moves into the overflow menu.
	 */
	private boolean mSmallScreen = false;
	
	/**
	 * Builds the screen in a fixed order. Window flags come before setContentView, then the action
	 * bar and pro flag, then the editing state, then the image. Last comes a one-shot layout
	 * listener that builds the toolbar and the first preview once the image view has a size.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this);
		
		// Full screen is on unless the preference is cleared. It is applied before setContentView
		// so the first layout already uses the whole window.
		if(mPrefs.getBoolean("use_fullscreen", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.view);
		
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        float density  = getResources().getDisplayMetrics().density;
        // Width in dp decides the small-screen layout. For example, 720 px at density 2.0 is 360
        // dp, which is not below 360, so the screen counts as normal; 640 px at density 2.0 is 320
        // dp and counts as small.
        if ((outMetrics.widthPixels / density) < 360.0f && Build.VERSION.SDK_INT >= 14) {
        	mSmallScreen = true;
		}
        
		// set custom actionbar layout
		Config.viewIsPromoted = Config.isPromoted;
		// The custom top bar exists only when there is a support action bar. setupTopMenu is
		// called only here, so without an action bar the rotate and dice buttons get no listeners.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setCustomView(R.layout.top_menu);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setSubtitle(null);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_menu));
			
			if (mSmallScreen) {
				// The top-bar rotate button is hidden here; onCreateOptionsMenu adds an overflow
				// Rotate item for the same small-screen case.
				findViewById(R.id.optionRotate).setVisibility(View.GONE);
			}
			setupTopMenu(getSupportActionBar().getCustomView());
		}
		
		// check purchase
		if (Config.isPro) {
			// A pro build records the purchase in user_pref. Otherwise a previously stored inapp
			// flag can switch pro on, with the current value as the default.
			SharedPreferences prefs = getSharedPreferences("user_pref", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("inapp", true); 
			editor.commit();
		} else {
			SharedPreferences prefs = getSharedPreferences("user_pref", MODE_PRIVATE);
			Config.isPro = prefs.getBoolean("inapp", Config.isPro);
		}

		// Default tab is 1, which toolbarSelect maps to the effect strip.
		mCurrentTabIdx = 1;

		// Settings carried over from a previous instance take precedence. Otherwise the last
		// session's values come from user_pref, with the same defaults that onRestoreInstanceState
		// uses.
		Params data = (Params) getLastCustomNonConfigurationInstance();
		if (data != null) {
			mParams = data.mParams;
			mCurrentTabIdx = data.mCurrentIdx;
			mRotate = data.mRotate;
		} else {
			SharedPreferences prefs = getSharedPreferences("user_pref", MODE_PRIVATE);
			mParams.mEffectIndex = prefs.getInt("index", 2);
			mParams.mEffect = prefs.getInt("effect", 100);
			mParams.mBrightness = prefs.getInt("brightness", 0);
			mParams.mContrast = prefs.getInt("contrast", 0);
			mParams.mSaturation = prefs.getInt("saturation", 0);

			mParams.mTextureIndex = prefs.getInt("texture", 0);
			mParams.mTextureOpacity = prefs.getInt("textureOpacity", 60);
			mParams.mFrameIndex = prefs.getInt("frame", 2);

			mParams.mVignetteIndex = prefs.getInt("vignetteIdx", 0);
			mParams.mVignette = prefs.getInt("vignette", 70);
		}

		Intent e = getIntent();
		@SuppressWarnings("unused")
		final String filename = e.getExtras().getString("filename");
		// The launching intent must carry extras with a uri string; there is no fallback when it
		// is missing.
		final Uri uri = Uri.parse(e.getExtras().getString("uri"));
		// An absent crop extra becomes an empty RectF, and every crop step below treats empty as
		// no crop.
		RectF rect = e.getExtras().getParcelable("crop");
		if (rect == null) {
			mCropRect = new RectF();
		} else {
			mCropRect = rect;
		}

		// Longest screen side in pixels, used as both decode bounds so the preview keeps enough
		// pixels in either orientation. A 1080x1920 screen gives 1920.
		final int SIZE = Math.max(getBaseContext().getResources().getDisplayMetrics().widthPixels, getBaseContext().getResources().getDisplayMetrics().heightPixels);

		mImageView = (ImageView) findViewById(R.id.imageView);

		Bitmap bm = ImageTools.loadBitmap(ViewActivity.this, uri, SIZE, SIZE, true);

		// Cropping creates a new bitmap, so the uncropped decode is recycled. If cropping fails,
		// the uncropped image is kept instead.
		if (bm != null && !mCropRect.isEmpty()) {
			mOrgBitmap = ImageTools.cropImage(bm, mCropRect);
			if (mOrgBitmap == null) {
				mOrgBitmap = bm;
			} else {
				bm.recycle();
			}
		} else {
			mOrgBitmap = bm;
		}
		mImageView.setImageBitmap(mOrgBitmap);
		mUri = uri;

		// A failed decode leaves mOrgBitmap null. The screen still builds, and later renders
		// return null without touching the preview.
		if (mOrgBitmap == null) {
			Helper.showMessage(this, "Problem to load image file!");
		}
		mThumbBitmap = null;

		setupGesture();

		ViewTreeObserver vto = mImageView.getViewTreeObserver();
		// Waits for the first layout because the thumbnail size depends on the image view height,
		// and the toolbar and first render need the view tree in place. The listener removes
		// itself so it runs only once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if (mOrgBitmap == null) {
					mThumbBitmap = null;
				} else {
					int height = mImageView.getHeight();
					// Thumb side is 15% of the view height, clamped to 16..96 px. A 480 px tall
					// view gives 72; an 800 px view gives 120, which is clamped to 96.
					int width = height * 15 / 100;
					if (width < 16)
						width = 16;
					else if (width > 96)
						width = 96;

					mThumbBitmap = ImageTools.scaleImage(mOrgBitmap, width, width, ImageView.ScaleType.CENTER_CROP);
				}

				// Order matters here. The toolbar listeners must exist before toolbarSelect fires
				// a click, and that click opens a strip using mThumbBitmap, which is set just
				// above.
				setupToolbar();
				toolbarSelect(mCurrentTabIdx);

				applyProcess(mParams);
			}
		});

		AnalyticsHelper.setScreenName(this, "ViewActivity");

	}

	/**
	 * Cancels any running render and persists the current settings to user_pref for the next
	 * session. It then releases the bitmaps and view references. The image view is cleared before
	 * the recycling, so it never draws a recycled bitmap, and the source is recycled under
	 * lockObject, so a cancelled render still drawing from it ends its stage first.
	 */
	@Override
	protected void onDestroy() {
		stopTask();

		SharedPreferences prefs = getSharedPreferences("user_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("index", mParams.mEffectIndex);
		editor.putInt("effect", mParams.mEffect);
		editor.putInt("brightness", mParams.mBrightness);
		editor.putInt("contrast", mParams.mContrast);
		editor.putInt("saturation", mParams.mSaturation);

		editor.putInt("texture", mParams.mTextureIndex);
		editor.putInt("textureOpacity", mParams.mTextureOpacity);
		editor.putInt("frame", mParams.mFrameIndex);
		editor.putInt("vignette", mParams.mVignette);
		editor.putInt("vignetteIdx", mParams.mVignetteIndex);
		editor.commit();

		super.onDestroy();

		// Unchecks the current tab toggle and forgets it.
		setCurrentGroup(null);

		mImageView.setImageBitmap(null);
		synchronized (lockObject) {
			if (mOrgBitmap != null)
				mOrgBitmap.recycle();
			mOrgBitmap = null;
		}
		if (mThumbBitmap != null)
			mThumbBitmap.recycle();
		mThumbBitmap = null;

		// With the detector gone, the touch listener returns false for any later events.
		mDetector = null;
		mCurrentView = null;
		mImageView = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this);
		// Read at each start, so a folder picked in Settings takes effect on the way back.
		mSavedFolder = mPref.getString("folder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
		AnalyticsHelper.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsHelper.onStop(this);
	}

	/**
	 * Uses the same keys as the user_pref settings, plus current_idx for the open tab.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("index", mParams.mEffectIndex);
		outState.putInt("effect", mParams.mEffect);
		outState.putInt("brightness", mParams.mBrightness);
		outState.putInt("contrast", mParams.mContrast);
		outState.putInt("saturation", mParams.mSaturation);

		outState.putInt("texture", mParams.mTextureIndex);
		outState.putInt("textureOpacity", mParams.mTextureOpacity);
		outState.putInt("frame", mParams.mFrameIndex);
		outState.putInt("vignette", mParams.mVignette);
		outState.putInt("vignetteIdx", mParams.mVignetteIndex);
		outState.putInt("current_idx", mCurrentTabIdx);
	}

	/**
	 * Called after onCreate, so these values override the preference values loaded there. The
	 * defaults match the ones onCreate uses.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mParams.mEffectIndex = savedInstanceState.getInt("index", 2);
		mParams.mEffect = savedInstanceState.getInt("effect", 100);
		mParams.mBrightness = savedInstanceState.getInt("brightness", 0);
		mParams.mContrast = savedInstanceState.getInt("contrast", 0);
		mParams.mSaturation = savedInstanceState.getInt("saturation", 0);

		mParams.mTextureIndex = savedInstanceState.getInt("texture", 0);
		mParams.mTextureOpacity = savedInstanceState.getInt("textureOpacity", 60);
		mParams.mFrameIndex = savedInstanceState.getInt("frame", 2);

		mParams.mVignetteIndex = savedInstanceState.getInt("vignetteIdx", 0);
		mParams.mVignette = savedInstanceState.getInt("vignette", 70);

		mCurrentTabIdx = savedInstanceState.getInt("current_idx", 1);
	}

	/**
	 * State that onCreate reads from getLastCustomNonConfigurationInstance: tab index, settings
	 * object and rotation.
	 */
	class Params {
		int mCurrentIdx;
		ProcessParams mParams;
		int mRotate;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Params data = new Params();
		data.mCurrentIdx = mCurrentTabIdx;
		data.mParams = mParams;
		data.mRotate = mRotate;
		return data;
	}

	/**
	 * Save and Share are always shown as action icons, and everything else goes to the overflow
	 * menu. Rotate appears here only on small screens, where the top-bar button is hidden, and the
	 * purchase item appears only without pro.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.add(0, ITEM_ID_SAVE, 0, "Save");
		mSaveMenuItem = item;
		mSaveMenuItem.setIcon(R.drawable.save);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		mShareMenuItem = menu.add(0, ITEM_ID_SHARE, 0, "Share");
		mShareMenuItem.setIcon(R.drawable.share);
		MenuItemCompat.setShowAsAction(mShareMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, ITEM_ID_RESET, 0, R.string.reset_settings);
		MenuItemCompat.setShowAsAction(item, 0);

		if (mSmallScreen) {
			MenuItemCompat.setShowAsAction(menu.add(0, ITEM_ID_ROTATE, 0, R.string.rotate), 0);
		}

		MenuItemCompat.setShowAsAction(menu.add(0, ITEM_ID_SETTINGS, 0, R.string.settings), 0);

		item = menu.add(0, ITEM_ID_ABOUT, 0, R.string.about);
		MenuItemCompat.setShowAsAction(item, 0);

		if (!Config.isPro) {
			MenuItemCompat.setShowAsAction(menu.add(0, ITEM_ID_PURCHASE, 0, R.string.buy_pro).setIcon(R.drawable.store),
					0);
		}

		MenuItemCompat.setShowAsAction(menu.add(0, ITEM_ID_FACEBOOK, 0, R.string.facebook), 0);
		MenuItemCompat.setShowAsAction(menu.add(0, ITEM_ID_TWITTER, 0, R.string.twitter), 0);
		MenuItemCompat.setShowAsAction(menu.add(0, ITEM_ID_GOOGLE, 0, R.string.google), 0);
		MenuItemCompat.setShowAsAction(menu
				.add(0, ITEM_ID_REPORT, 0, R.string.report_bug).setIcon(R.drawable.ic_support), 0);

		MenuItemCompat.setShowAsAction(
				menu.add(0, ITEM_ID_RATE, 0, R.string.rate_it).setIcon(R.drawable.ic_menu_rate), 0);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Menu item ids. They need only differ from each other and from android.R.id.home, which is
	 * handled in the same switch.
	 */
	private final int ITEM_ID_SHARE = 1000;
	private final int ITEM_ID_SAVE = 1001;
	private final int ITEM_ID_SETTINGS = 1002;
	private final int ITEM_ID_RATE = 1003;
	private final int ITEM_ID_FACEBOOK = 1004;
	private final int ITEM_ID_TWITTER = 1005;
	private final int ITEM_ID_GOOGLE = 1006;
	private final int ITEM_ID_REPORT = 1007;
	private final int ITEM_ID_ABOUT = 1008;
	private final int ITEM_ID_PURCHASE = 1009;
	private final int ITEM_ID_RESET = 1010;
	private final int ITEM_ID_ROTATE = 1011;

	/**
	 * These values match the item ids added in onCreateContextMenu for small, medium, large and
	 * original size.
	 */
	private final int MENU_ITEM_SMALL = 1;
	private final int MENU_ITEM_MEDIUM = 2;
	private final int MENU_ITEM_LARGE = 3;
	private final int MENU_ITEM_ORIGINAL = 4;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ITEM_ID_SHARE: {
			mIsShare = true;
			openShareView();
			break;
		}
		case ITEM_ID_SAVE: {

			mIsShare = false;

			// output_size2 holds a size index that openShareOrSaveTask maps to pixels: 0 is 512, 1
			// is 1024, 2 is 2048. A value of -1 or an unparsable string means ask each time
			// through the size context menu on the image view.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this);
			String output_size_string = pref.getString("output_size2", "-1");
			int save_output = -1;
			try {
				save_output = Integer.parseInt(output_size_string);
			} catch (Exception e) {
			}
			if (save_output != -1) {
				openShareOrSaveTask(save_output, false);
			} else {
				openContextMenu(findViewById(R.id.imageView));
			}

			break;
		}
		case ITEM_ID_SETTINGS:
			startActivity(new Intent(ViewActivity.this, PrefsActivity.class));
			break;
		case ITEM_ID_RATE: {
			Intent intent2 = new Intent(Intent.ACTION_VIEW).setData(Config.marketLink(this));
			if (intent2 != null) {
				try {
					startActivity(intent2);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		}
		case ITEM_ID_FACEBOOK: {
			// Tries the app URI scheme first. If no activity handles it, startActivity throws and
			// the web page is opened instead.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("fb://page/100000000000"));
				startActivity(intent);
			} catch (Exception e) {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.facebook.com/photoapp"));
				startActivity(intent);
			}
			break;
		}
		case ITEM_ID_TWITTER: {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("twitter://twitter.com/photoapp"));
				startActivity(intent);
			} catch (Exception e) {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://twitter.com/photoapp"));
				startActivity(intent);
			}
			break;
		}
		case ITEM_ID_GOOGLE: {
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse("https://plus.google.com/u/0/b/100000000000000000000/+photoapp/posts"));
			startActivity(intent);

			break;
		}
		case ITEM_ID_REPORT: {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("plain/text");
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@photoapp.example" });
			email.putExtra(Intent.EXTRA_SUBJECT, Config.APP_SUPPORT);
			email.putExtra(Intent.EXTRA_TEXT, "");
			startActivity(Intent.createChooser(email, "Send mail..."));
			break;
		}
		case ITEM_ID_PURCHASE: {
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(this));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			break;
		}
		case ITEM_ID_ABOUT: {
			String currentVersionName = "";
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				currentVersionName = pi.versionName;
			} catch (Exception e2) {
			}

			LayoutInflater factory = LayoutInflater.from(ViewActivity.this);
			final View view = factory.inflate(R.layout.about, null);

			AlertDialog.Builder b = new AlertDialog.Builder(ViewActivity.this);
			((TextView) view.findViewById(R.id.about_version)).setText("Version " + currentVersionName);
			b.setView(view).setTitle("About").setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			b.create().show();
			break;
		}
		// Resets every setting, including opacity and vignette strength to 100 and all indexes to
		// 0. These values differ from the first-run defaults in onCreate. Rotation is kept.
		case ITEM_ID_RESET:
			mParams.mBrightness = 0;
			mParams.mContrast = 0;
			mParams.mSaturation = 0;
			mParams.mEffectIndex = 0;
			mParams.mEffect = 100;
			mParams.mTextureIndex = 0;
			mParams.mTextureOpacity = 100;
			mParams.mFrameIndex = 0;
			
			mParams.mVignetteIndex = 0;
			mParams.mVignette = 100;
			applyProcess(mParams);
			break;
		// Adding 90 and taking the result modulo 360 cycles the angle 0, 90, 180, 270, 0.
		case ITEM_ID_ROTATE:
			mRotate += 90;
			mRotate = mRotate % 360;
			applyProcess(mParams);
			break;
		// The Up button reports RESULT_CANCELED to the caller and closes the screen.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();

			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Back first closes the share panel when its backShare view is visible, and leaves the screen
	 * only otherwise.
	 */
	@Override
	public void onBackPressed() {
		if (mShare != null && findViewById(R.id.backShare).getVisibility() == View.VISIBLE) {
			mShare.close();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Writes the user rotation into the saved JPEG's orientation tag; 90, 180 and 270 map to their
	 * matching orientation codes. A rotation of 0 leaves the file as written, and so does API
	 * below 11, where processBitmap has already turned the pixels by it. Any failure to open or
	 * save the tags is ignored, so the file keeps its pixels but gets no new orientation.
	 */
	private void applyExifRotation(String file_path) {
		if (mRotate == 0 || mRotate == 360 || Build.VERSION.SDK_INT < 11) {
			return;
		}
		try {
			ExifInterface exif = new ExifInterface(file_path);

			if (mRotate == 90) {
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
			} else if (mRotate == 180) {
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
			} else if (mRotate == 270) {
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
			}
			exif.saveAttributes();
		} catch (Exception e) {
		}
	}

	/**
	 * Renders the export image from a freshly decoded source and consumes src: src may be recycled
	 * or drawn into. Before API 11 it crops, rotates and colour-adjusts in Java and then calls
	 * invokeEffect. From API 11 it passes the effect, adjustments, the rotate argument and the
	 * crop to invokeEffect2 in one call. Vignette, texture and frame are then drawn on top in that
	 * order, and the caller compresses and recycles the returned bitmap.
	 */
	private Bitmap processBitmap(AssetManager assets, Bitmap src, ProcessParams p, int rotate) {

		Bitmap bm1;
		Bitmap bm2;
		// Before API 11 the whole pipeline runs in Java; the rotate argument is used only by the
		// native branch, and the Java branch rotates by mRotate.
		boolean use_old_method = Build.VERSION.SDK_INT < 11;

		LeakProcess leak = new LeakProcess(assets, this);
		FrameProcess frame = new FrameProcess(assets, this);
		VignetteProcess vignette = new VignetteProcess(assets, this);
		Rect cropRect = new Rect();

		if (use_old_method) {
			// use old method: crop, then rotate and adjust in Java

			if (!mCropRect.isEmpty()) {
				// Cropping creates a new bitmap, so src is recycled on success and kept if
				// cropping fails.
				bm2 = ImageTools.cropImage(src, mCropRect);
				if (bm2 == null) {
					bm1 = src;
				} else {
					bm1 = bm2;
					src.recycle();
				}
			} else {
				bm1 = src;
				bm2 = null;
			}

			// rotate
			int nwidth, nheight;
			// A quarter turn swaps the output sides. A 400x300 source rotated 90 gives a 300x400
			// target.
			if (mRotate == 90 || mRotate == 270) {
				nwidth = bm1.getHeight();
				nheight = bm1.getWidth();
			} else {
				nwidth = bm1.getWidth();
				nheight = bm1.getHeight();
			}
			bm2 = Bitmap.createBitmap(nwidth, nheight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bm2);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			ColorMatrix cm = new ColorMatrix();

			// The saturation setting -100..100 maps to a factor of 0..2, so -50 gives 0.5.
			// Contrast scales the red, green and blue diagonal terms by 1 + c/100. Brightness is
			// added to each colour channel's offset column, so +20 lifts every channel by 20 out
			// of 255.
			cm.setSaturation(1f + p.mSaturation / 100f);
			float a[] = cm.getArray();
			float cont = 1.0f + p.mContrast / 100f;
			cm.set(new float[] {
					a[0] * cont, a[1], a[2], a[3], a[4] + p.mBrightness,
					a[5], a[6] * cont, a[7], a[8], a[9] + p.mBrightness, 
					a[10], a[11], a[12] * cont, a[13], a[14] + p.mBrightness,
					a[15], a[16], a[17], a[18], a[19]
			});

			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
			Matrix matrix = new Matrix();
			// Moves the source centre to the origin, rotates about it, then moves it to the target
			// centre, so the rotated image fills the swapped-size bitmap.
			matrix.postTranslate(-bm1.getWidth() / 2, -bm1.getHeight() / 2);
			matrix.postRotate(mRotate, 0, 0);
			matrix.postTranslate(bm2.getWidth() / 2, bm2.getHeight() / 2);				
			c.drawBitmap(bm1, matrix, paint);
			// The input is recycled right away; from here bm1 is the new, mutable ARGB bitmap.
			bm1.recycle();
			bm1 = bm2;

			// invoke retro
			if (p.mEffectIndex > 0 && !RetroProcess.onlyInPro(p.mEffectIndex)) {
				// Effect index 0 means none, and pro-only effects are skipped. When
				// viewIsPromoted, index 1 is a separate asset-based effect and the native list
				// starts at index 2. For example, index 5 becomes native effect 3 when promoted
				// and 4 otherwise.
				if (Config.viewIsPromoted) {
					if (p.mEffectIndex == 1) {
						XnRetroActivity.effectClaireF(bm1, getAssets(), p.mEffect);
					} else {
						XnRetroActivity.invokeEffect(bm1, p.mEffectIndex - 2, p.mEffect);
					}
				} else {
					XnRetroActivity.invokeEffect(bm1, p.mEffectIndex - 1, p.mEffect);
				}
			}
		} else {
			// The native path draws into the source, so an immutable decode is converted first.
			if (!src.isMutable()) {
				bm1 = ImageTools.convertToMutable(src);
			} else {
				bm1 = src;
			}
			// Translates the index to native numbering, with -1 meaning none. Pro-only effects and
			// index 0 become -1. With viewIsPromoted, the asset effect slot is applied here in
			// Java and then removed. For example, promoted index 1 gives 0, applies the asset
			// effect and becomes -1, while promoted index 3 gives 1.
			int effect = p.mEffectIndex;
			if (RetroProcess.onlyInPro(effect)) {
				effect = -1;
			} else {
				effect -= 1; // delete zero effect
			}
			if (Config.viewIsPromoted) {
				// delete claire effect
				if (effect == 0) {
					XnRetroActivity.effectClaireF(bm1, getAssets(), p.mEffect);
					effect = -1;
				} else if (effect > 0) {
					effect -= 1;
				}
			}			
			bm2 = XnRetroActivity.invokeEffect2(bm1, effect, p.mEffect, p.mBrightness, p.mContrast, p.mSaturation,
					rotate, mCropRect.left, mCropRect.top, mCropRect.width(), mCropRect.height());
			// If the native call returns nothing, the input bitmap is kept as the result.
			if (bm2 != null) {
				bm1 = bm2;
			}
		}

		// The overlays below are fitted to these final, post-crop and post-rotation sizes.
		int width = bm1.getWidth();
		int height = bm1.getHeight();

		// apply vignette
		if (p.mVignetteIndex > 0 && p.mVignette > 0) {
			// The vignette is stretched over the whole image and composited with normal alpha at
			// its strength percent; 70 gives alpha 70*255/100 = 178.
			bm2 = vignette.loadBitmap(p.mVignetteIndex);
			if (bm2 != null) {
				Canvas c2 = new Canvas(bm1);
				Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
				Rect dst2 = new Rect(0, 0, width, height);
				paint2.setAlpha(p.mVignette * 255 / 100);
				c2.drawBitmap(bm2, /* src */null, dst2, paint2);
				bm2.recycle();
				bm2 = null;
			}
		}

		// apply texture
		if (p.mTextureIndex > 0) {
			// The texture is scaled to cover the image while keeping its aspect ratio, centred,
			// and screen-blended at the opacity percent. For example, a 1000x600 image with an
			// 800x800 texture: fitting the width gives height 1000, which is not below 600, so the
			// texture is drawn at 1000x1000 with top -200, cropping its top and bottom.
			bm2 = leak.loadBitmap(p.mTextureIndex);
			if (bm2 != null) {
				Canvas c2 = new Canvas(bm1);
				Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
				Rect dst2 = new Rect(0, 0, width, height);
				int result_width = width;
				int result_height;
				result_height = bm2.getHeight() * result_width / bm2.getWidth();
				if (result_height < height) {
					result_height = height;
					result_width = bm2.getWidth() * result_height / bm2.getHeight();
				}
				dst2.left = (width - result_width) / 2;
				dst2.right = dst2.left + result_width;
				dst2.top = (height - result_height) / 2;
				dst2.bottom = dst2.top + result_height;
				paint2.setAlpha((p.mTextureOpacity) * 255 / 100);
				c2.drawBitmap(bm2, null, dst2, paint2);

				bm2.recycle();
				bm2 = null;
			}
		}

		// apply frame
		if (p.mFrameIndex > 0) {
			// Frames are stretched to the exact image size. Frames with transparency are laid over
			// the photo; opaque ones are multiplied, so their white areas leave the photo
			// unchanged.
			bm2 = frame.loadBitmap(p.mFrameIndex);
			if (bm2 != null) {
				Paint paint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
				Canvas c2 = new Canvas(bm1);

				if (frame.hasAlpha(p.mFrameIndex)) {
					paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
				} else {
					paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
				}
				Rect dst2 = new Rect(0, 0, width, height);
				c2.drawBitmap(bm2, null, dst2, paint2);
				bm2.recycle();
				bm2 = null;
			}
		}

		// Requests a collection after the large temporary overlay bitmaps have been recycled.
		System.gc();

		return bm1;
	}

	/**
	 * Walks the view tree depth first, detaching each background drawable's callback, then empties
	 * every group after its children are visited.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Only a RUNNING task is cancelled; any other task is just forgotten. After cancel(true), a
	 * cancelled task runs onCancelled instead of onPostExecute, so a stale render does not replace
	 * the preview.
	 */
	private void stopTask() {
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		mTask = null;
	}

	/**
	 * Every settings change comes through here. All callers pass mParams itself, so the task reads
	 * whatever values are current when its background stages reach them.
	 */
	private void applyProcess(ProcessParams params) {
		stopTask();
		mTask = new ProcessImagesTask().execute(mOrgBitmap, params);
	}

	/**
	 * Editing choices as plain ints. Each index selects an item in the matching strip, with 0
	 * meaning none. mEffect, mTextureOpacity and mVignette are used as percentages. Brightness,
	 * contrast and saturation are signed offsets stored as slider progress minus 100.
	 */
	class ProcessParams {
		public int mEffect = 100;
		public int mEffectIndex = 0;
		public int mTextureIndex = 0;
		public int mTextureOpacity = 60;
		public int mFrameIndex = 0;

		public int mBrightness = 0;
		public int mContrast = 0;
		public int mSaturation = 0;
		public int mVignetteIndex = 0;
		public int mVignette = 70;
	}

	/**
	 * Preview renderer. onPreExecute creates the overlay loaders and shows the progress bar on the
	 * UI thread, doInBackground builds a new bitmap from mOrgBitmap under lockObject, and
	 * onPostExecute shows the result. Cancellation is checked between stages, so a cancelled
	 * render stops after its current stage.
	 */
	class ProcessImagesTask extends AsyncTask<Object, Void, Bitmap> {

		/**
		 * Finished result, kept so onCancelled can recycle a bitmap completed just before the
		 * cancel took effect.
		 */
		Bitmap mBitmap;

		/**
		 * Loaders created in onPreExecute on the UI thread and used by the background stages.
		 */
		LeakProcess mTextureProcess;
		FrameProcess mFrameProcess;
		VignetteProcess mVignetteProcess;

		@Override
		protected Bitmap doInBackground(Object... params) {
			// Held for the whole render, so two previews never draw at the same time.
			synchronized (lockObject) {
				ProcessParams pp = (ProcessParams) params[1];
				Bitmap bm1 = (Bitmap) params[0];
				Bitmap newbm = null;

				if (bm1 == null) {
					newbm = null;
				} else {

					int width, height;
					int nwidth, nheight;
					// Same side swap as processBitmap: a 90 or 270 degree turn exchanges width and
					// height.
					if (mRotate == 90 || mRotate == 270) {
						nwidth = bm1.getHeight();
						nheight = bm1.getWidth();
					} else {
						nwidth = bm1.getWidth();
						nheight = bm1.getHeight();
					}

					// An allocation failure returns null, which onPostExecute ignores, so the
					// previous preview stays on screen.
					try {
						newbm = Bitmap.createBitmap(nwidth, nheight, Bitmap.Config.ARGB_8888);
					} catch (OutOfMemoryError e) {
						mBitmap = null;
						return null;
					} catch (Exception e) {
						mBitmap = null;
						return null;
					}

					if (!isCancelled()) {
						// rotate
						Canvas c = new Canvas(newbm);
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

						ColorMatrix cm = new ColorMatrix();
						// Reads mParams here while later stages read pp. Every applyProcess call
						// in this class passes mParams, so both names refer to the same object.
						// The matrix is the same brightness, contrast and saturation mapping as
						// processBitmap.
						cm.setSaturation(1f + mParams.mSaturation / 100f);
						float a[] = cm.getArray();
						float cont = 1.0f + mParams.mContrast / 100f;
						cm.set(new float[] {
								a[0] * cont, a[1], a[2], a[3], a[4] + mParams.mBrightness, a[5], a[6] * cont, a[7],
								a[8], a[9] + mParams.mBrightness, a[10], a[11], a[12] * cont, a[13],
								a[14] + mParams.mBrightness, a[15], a[16], a[17], a[18], a[19] });

						ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
						paint.setColorFilter(f);
						Matrix matrix = new Matrix();
						// Centre, rotate, re-centre, so the rotated source fills the swapped-size
						// target.
						matrix.postTranslate(-bm1.getWidth() / 2, -bm1.getHeight() / 2);
						matrix.postRotate(mRotate, 0, 0);
						matrix.postTranslate(newbm.getWidth() / 2, newbm.getHeight() / 2);
						
						paint.setAlpha(255);
						c.drawBitmap(bm1, matrix, paint);
					}

					// invoke retro
					if (!isCancelled() && pp.mEffectIndex > 0) {
						// Uses the same index mapping as processBitmap's Java path: 0 is none, and
						// with viewIsPromoted index 1 is the asset effect.
						if (Config.viewIsPromoted) {
							if (pp.mEffectIndex == 1) {
								XnRetroActivity.effectClaireF(newbm, getAssets(), pp.mEffect);
							} else {
								XnRetroActivity.invokeEffect(newbm, pp.mEffectIndex - 2, pp.mEffect);
							}
						} else {
							XnRetroActivity.invokeEffect(newbm, pp.mEffectIndex - 1, pp.mEffect);
						}
					}

					width = newbm.getWidth();
					height = newbm.getHeight();

					// apply vignette
					if (!isCancelled() && pp.mVignetteIndex > 0 && pp.mVignette > 0) {
						// bm1 is reused for each overlay. It no longer points to mOrgBitmap, so
						// recycling it here frees only the loaded overlay.
						bm1 = mVignetteProcess.loadBitmap(pp.mVignetteIndex);
						if (bm1 != null) {
							Canvas c2 = new Canvas(newbm);
							Paint paint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
							paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
							Rect dst2 = new Rect(0, 0, width, height);
							paint2.setAlpha(pp.mVignette * 255 / 100);
							c2.drawBitmap(bm1, /* src */null, dst2, paint2);
							bm1.recycle();
							bm1 = null;
						}
					}

					// apply Texture
					if (!isCancelled() && pp.mTextureIndex > 0) {
						
						// Uses the same cover-and-centre fit and screen blend as processBitmap's
						// texture step.
						bm1 = mTextureProcess.loadBitmap(pp.mTextureIndex);
						if (bm1 != null) {
							Canvas c2 = new Canvas(newbm);
							Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
							paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
							Rect dst2 = new Rect(0, 0, width, height);
							int result_width = width;
							int result_height;
							result_height = bm1.getHeight() * result_width / bm1.getWidth();
							if (result_height < height) {
								result_height = height;
								result_width = bm1.getWidth() * result_height / bm1.getHeight();
							}
							dst2.left = (width - result_width) / 2;
							dst2.right = dst2.left + result_width;
							dst2.top = (height - result_height) / 2;
							dst2.bottom = dst2.top + result_height;
							paint2.setAlpha((pp.mTextureOpacity) * 255 / 100);
							c2.drawBitmap(bm1, null, dst2, paint2);

							bm1.recycle();
							bm1 = null;
						}
					}

					if (!isCancelled() && pp.mFrameIndex > 0) {
						// Uses loadBitmap2, while export uses loadBitmap. Blending follows the
						// frame's hasAlpha flag as in processBitmap.
						bm1 = mFrameProcess.loadBitmap2(pp.mFrameIndex);
						if (bm1 != null) {
							Canvas c2 = new Canvas(newbm);
							Paint paint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
							if (mFrameProcess.hasAlpha(pp.mFrameIndex)) {
								paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
							} else {
								paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
							}
							Rect dst2 = new Rect(0, 0, width, height);
							c2.drawBitmap(bm1, null, dst2, paint2);
							bm1.recycle();
							bm1 = null;
						}
					}
					System.gc();

					// Recorded last, so onCancelled can recycle a completed render that will never
					// be shown.
					mBitmap = newbm;
				}

				return newbm;
			}
		}

		/**
		 * Runs on the UI thread before the background work, so the loaders and progress bar are
		 * ready first.
		 */
		@Override
		protected void onPreExecute() {
			mBitmap = null;

			mTextureProcess = new LeakProcess(getAssets(), ViewActivity.this);
			mFrameProcess = new FrameProcess(getAssets(), ViewActivity.this);
			mVignetteProcess = new VignetteProcess(getAssets(), ViewActivity.this);

			findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// A null result, from no source or a failed allocation, leaves the old preview. A
			// Gallery strip is refreshed so it can redraw with the new state.
			if (result != null) {
				updatePreview(result);
				if (mCurrentView != null && mCurrentView instanceof Gallery) {
					((BaseAdapter) ((Gallery) mCurrentView).getAdapter()).notifyDataSetChanged();
				}
				// Cleared once the bitmap is on screen, so a later onCancelled will not recycle
				// the displayed image.
				mBitmap = null;
			}

			findViewById(R.id.progressbar).setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {

			// Recycles the result when the cancel arrived after doInBackground finished; that
			// bitmap was never shown.
			if (mBitmap != null) {
				mBitmap.recycle();
			}
			mBitmap = null;

			findViewById(R.id.progressbar).setVisibility(View.GONE);
		}
	}

	/**
	 * Saves the edited image at the chosen size under mSavedFolder/XnRetro with a timestamp name.
	 * It returns the file path, or null on failure; onPostExecute reports either outcome.
	 */
	class ExportProcessImageTask extends AsyncTask<Object, Void, String> {

		ProgressDialog mDialog;

		@Override
		protected String doInBackground(Object... params) {
			// Pixel bound from openShareOrSaveTask: 512, 1024, 2048, or -1 for original size.
			int outputSize = (Integer) params[0];
			String outputFilename = null;
			// new method
			
			boolean new_method = false;

			ImageTools.Info info = ImageTools.getInfo(getBaseContext(), mUri);

			// The native file pipeline is chosen from API 11 when the request is at least 1024 px
			// or original size, and the source has a side of at least 1024 px. For example, 2048
			// on a 3000x2000 photo takes it, while 512 does not.
			if (Build.VERSION.SDK_INT >= 11 && (outputSize >= 1024 || outputSize == -1) && info != null && (info.width >= 1024 || info.height >= 1024)) {
				new_method = true;
			}
			// The promoted asset effect at index 1 always forces the Java path.
			if (Config.viewIsPromoted && mParams.mEffectIndex == 1) {
				new_method = false;
			}

			if (new_method) {
				LeakProcess textureProcess = new LeakProcess(getAssets(), ViewActivity.this);
				FrameProcess frameProcess = new FrameProcess(getAssets(), ViewActivity.this);
				VignetteProcess vignetteProcess = new VignetteProcess(getAssets(), ViewActivity.this);
				Bitmap bm2;

				// invokeStart opens the source by its filesystem path and returns an id. Every
				// later invoke call on this image takes that id, and invokeFinish ends the
				// sequence.
				int id = XnRetroActivity.invokeStart(getPath(mUri), outputSize);
				// With viewIsPromoted, the extra slot is removed before the usual minus one, so
				// promoted index 4 becomes 2 and unpromoted index 4 becomes 3. Index 0 and
				// pro-only effects become -1 in both cases.
				int effect_index = mParams.mEffectIndex;
				if (Config.viewIsPromoted && effect_index != 0) {
					effect_index -= 1;
				}
				XnRetroActivity.invokeEffect3(
						id,
						RetroProcess.onlyInPro(mParams.mEffectIndex) ? -1 : effect_index - 1,
						mParams.mEffect,
						mParams.mBrightness, mParams.mContrast, mParams.mSaturation,
						mRotate, mCropRect.left, mCropRect.top, mCropRect.width(), mCropRect.height());

				// vignette apply
				if (mParams.mVignetteIndex > 0 && mParams.mVignette > 0) {
					bm2 = vignetteProcess.loadBitmap(mParams.mVignetteIndex);
					if (bm2 != null) {
						// The second argument selects the overlay kind: 0 for vignette, 1 for
						// texture, 2 for frame. Each is passed with its strength percent, and
						// frames always use 100.
						XnRetroActivity.invokeEffect4(id, 0, mParams.mVignette, bm2);
						bm2.recycle();
						bm2 = null;
					}
				}

				// apply texture
				if (mParams.mTextureIndex > 0) {
					bm2 = textureProcess.loadBitmap(mParams.mTextureIndex);
					if (bm2 != null) {
						XnRetroActivity.invokeEffect4(id, 1, mParams.mTextureOpacity, bm2);
						bm2.recycle();
						bm2 = null;
					}
				}

				// apply frame
				if (mParams.mFrameIndex > 0) {
					bm2 = frameProcess.loadBitmap(mParams.mFrameIndex);
					if (bm2 != null) {
						XnRetroActivity.invokeEffect4(id, 2, 100, bm2);
						bm2.recycle();
						bm2 = null;
					}
				}
				// Timestamp name down to the second, so names are unique only per second.
				String pictureName = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(Calendar.getInstance().getTime());
				{
					File folder = new File(mSavedFolder + "/" + Config.OUTPUT_FOLDER);
					if (!folder.exists()) {
						folder.mkdirs();
					}
					File image = new File(folder.getAbsolutePath(), pictureName + ".jpg");
					outputFilename = image.getAbsolutePath();
				}
				// 95 is the JPEG quality, the same value the Java path uses.
				XnRetroActivity.invokeFinish(id, outputFilename, 95);
			} else {
				// old method
				try {
					try {
						Log.d("photoapp", " Start export ");
						// The bound applies to the first dimension only, with -1 for the other.
						// Before API 11 rotation stays 0; from API 11, ImageTools.getRotation
						// supplies it for invokeEffect2 in processBitmap.
						Bitmap bitmap = ImageTools.loadBitmap(getBaseContext(), mUri, outputSize, -1, Build.VERSION.SDK_INT < 11);
						int rotate = 0;
						
						if (Build.VERSION.SDK_INT < 11) {
							rotate = 0;
						} else {
							rotate = ImageTools.getRotation(getBaseContext(), mUri);
						}
						// A null decode throws here and is caught below, so the task returns null.
						Log.d("photoapp", " >> " + outputSize + " : " + bitmap.getWidth() + " " + bitmap.getHeight());
						Bitmap newimg = processBitmap(getAssets(), bitmap, mParams, rotate);
						Calendar cal = Calendar.getInstance();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");

						String dateStr = sdf.format(cal.getTime());
						File dir = new File(mSavedFolder + "/" + Config.OUTPUT_FOLDER);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						File file = new File(dir.getAbsolutePath(), dateStr + ".jpg");

						OutputStream fOut = new FileOutputStream(file);
						try {
							newimg.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
							fOut.flush();
						} finally {
							fOut.close();
						}

						outputFilename = file.getAbsolutePath();
						// Called after the stream is closed, so the tag is written to the finished
						// file.
						applyExifRotation(outputFilename);

						newimg.recycle();
					} catch (FileNotFoundException e) {
					}
				} catch (OutOfMemoryError e) {
				} catch (Exception e) {
					// Any failure here, including running out of memory, leaves outputFilename
					// null. onPostExecute then asks the user to try a smaller size.
					Log.d("photoapp", " error " + e.getMessage());
				}
			}

			return outputFilename;
		}

		@Override
		protected void onPreExecute() {
			String title = getResources().getString(R.string.please_wait);
			String text = getResources().getString(R.string.saving_image);

			// Indeterminate, non-cancellable-by-code dialog that stays up until onPostExecute
			// dismisses it.
			mDialog = ProgressDialog.show(ViewActivity.this, title, text, true);
		}

		@Override
		protected void onPostExecute(String result) {
			// On success, shows the saved path and passes the file to the media scanner so other
			// apps can list it.
			if (result != null) {
				try {
					File file = new File(result);
					Toast.makeText(ViewActivity.this, file.getAbsolutePath() + " saved", Toast.LENGTH_SHORT).show();
					scanPhoto(file.getAbsolutePath());
				} catch (Exception e) {
					Helper.showMessage(ViewActivity.this, e.getMessage());
				}
			} else {
				Helper.showMessage(ViewActivity.this, "An error occurs! Please try with a smaller size");
			}
			try {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			} catch (Exception e) {
			}
			// false marks the event as a save rather than a share.
			startAnalytics(false);
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Renders like the Java export path and always uses processBitmap. It writes the JPEG, scans
	 * it, and then opens a share for the service name given in params[0].
	 */
	class ShareProcessImageTask extends AsyncTask<Object, Void, String> {

		ProgressDialog mDialog;
		private String mServiceName;

		@Override
		protected String doInBackground(Object... params) {
			// Kept in a field because onPostExecute needs it to start the share.
			mServiceName = (String) params[0];
			int outputSize = (Integer) params[1];
			String outputFilename = null;
			try {

				try {
					Bitmap bitmap = ImageTools.loadBitmap(getBaseContext(), mUri, outputSize, -1, Build.VERSION.SDK_INT < 11);
					// Same rule as export: rotation 0 before API 11, otherwise the source's
					// recorded rotation.
					int rotate = Build.VERSION.SDK_INT < 11 ? 0 : ImageTools.getRotation(getBaseContext(), mUri);
					Bitmap newimg = processBitmap(getAssets(), bitmap, mParams, rotate);

					File file = null;

					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this);
					
					// With save_original, the image gets a timestamped file in the XnRetro folder;
					// otherwise Helper.getOutputMediaFile chooses the file.
					boolean save_original = pref.getBoolean("save_original", false);
					if (save_original) {
						Calendar cal = Calendar.getInstance();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");

						String dateStr = sdf.format(cal.getTime());
						File dir = new File(mSavedFolder + "/" + Config.OUTPUT_FOLDER);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						file = new File(dir.getAbsolutePath(), dateStr + ".jpg");
					} else {
						file = Helper.getOutputMediaFile(mSavedFolder);
					}

					OutputStream fOut = new FileOutputStream(file);
					try {
						newimg.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
					outputFilename = file.getAbsolutePath();
					applyExifRotation(outputFilename);
					newimg.recycle();
				} catch (FileNotFoundException e) {
				}
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
			}

			return outputFilename;
		}

		@Override
		protected void onPreExecute() {
			String title = getResources().getString(R.string.please_wait);
			String text = getResources().getString(R.string.saving_image);

			mDialog = ProgressDialog.show(ViewActivity.this, title, text, true);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					scanPhoto(result);
				} catch (Exception e) {
				}
				mShareUri = Uri.parse("file://" + result);
				ViewActivity.this.share(mServiceName, mShareUri);
			} else {
				Helper.showMessage(ViewActivity.this, "An error occurs! Please try with a smaller size");
			}
			try {
				mDialog.dismiss();
			} catch (Exception e) {
			}
			startAnalytics(true);
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Opens a tab by simulating a click on its toggle, so that tab's click handler does all the
	 * switching. Values 0, 2, 3 and 4 map to adjust, vignette, texture and frame, as the tabs' click
	 * handlers set mCurrentTabIdx; 1 and any other value map to the effect tab.
	 */
	private void toolbarSelect(int value) {
		int id;
		switch (value) {
		case 0:
			id = R.id.optionAdjust;
			break;
		case 2:
			id = R.id.optionVignette;
			break;
		case 3:
			id = R.id.optionTexture;
			break;
		case 4:
			id = R.id.optionFrame;
			break;
		case 1:
		default:
			id = R.id.optionEffect;
			break;
		}
		findViewById(id).performClick();
	}

	/**
	 * Wires the two custom top-bar buttons. Both change mParams or mRotate and then render.
	 */
	private void setupTopMenu(View v) {
		v.findViewById(R.id.optionRotate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mRotate += 90;
				mRotate = mRotate % 360;
				applyProcess(mParams);
			}
		});
		v.findViewById(R.id.optionDice).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picks a random index in 0..count-1 for effect, frame and texture, then renders
				// once; vignette and strengths stay as they are. Math.random() is below 1, so a
				// count of 10 gives at most 9.
				ImageProcess p = new RetroProcess(ViewActivity.this);
				mParams.mEffectIndex = (int) (Math.random() * p.count());
				p = new FrameProcess(getAssets(), ViewActivity.this);
				mParams.mFrameIndex = (int) (Math.random() * p.count());
				p = new LeakProcess(getAssets(), ViewActivity.this);
				mParams.mTextureIndex = (int) (Math.random() * p.count());
				applyProcess(mParams);
			}
		});
	}

	/**
	 * Clears all five tab toggles and binds each one to its opener, storing a tab index in
	 * mCurrentTabIdx. It also registers the image view for the size context menu, which the Save
	 * item opens through openContextMenu.
	 */
	private void setupToolbar() {

		// The pro banner opens the store page for the pro version.
		findViewById(R.id.adPro).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(ViewActivity.this));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
				}
			}
		});

		((ToggleButton) findViewById(R.id.optionEffect)).setChecked(false);
		((ToggleButton) findViewById(R.id.optionAdjust)).setChecked(false);
		((ToggleButton) findViewById(R.id.optionVignette)).setChecked(false);
		((ToggleButton) findViewById(R.id.optionTexture)).setChecked(false);
		((ToggleButton) findViewById(R.id.optionFrame)).setChecked(false);

		findViewById(R.id.optionAdjust).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentTabIdx = 0;
				setCurrentGroup(v);
				openAdjust();
			}
		});

		findViewById(R.id.optionEffect).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentTabIdx = 1;
				setCurrentGroup(v);
				openVintage();
			}
		});

		findViewById(R.id.optionVignette).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentTabIdx = 2;
				setCurrentGroup(v);
				openVignette();
			}
		});

		findViewById(R.id.optionTexture).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentTabIdx = 3;
				setCurrentGroup(v);
				openTexture();
			}
		});

		findViewById(R.id.optionFrame).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentTabIdx = 4;
				setCurrentGroup(v);
				openFrame();
			}
		});

		findViewById(R.id.imageView).setLongClickable(false);
		registerForContextMenu(findViewById(R.id.imageView));

	}

	/**
	 * Set in setupGesture and cleared in onDestroy; the touch listener checks it for null.
	 */
	private GestureDetector mDetector;

	/**
	 * Routes touches on the image view to a gesture detector. A horizontal fling steps the open
	 * thumbnail strip, and a single tap hides or shows the current panel.
	 */
	private void setupGesture() {
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mDetector != null)
					return mDetector.onTouchEvent(event);
				else
					return false;
			}
		});

		mDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent arg0) {
				// Returning true on down lets the detector receive the rest of the gesture, so it
				// can report flings and taps.
				return true;
			}

			// Fling limits in raw pixels: at least 120 px of horizontal travel, under 250 px of
			// vertical drift, and more than 200 px/s of horizontal speed.
			private static final int SWIPE_MIN_DISTANCE = 120;
			private static final int SWIPE_MAX_OFF_PATH = 250;
			private static final int SWIPE_THRESHOLD_VELOCITY = 200;

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null)
					return false;
				// Too much vertical drift rejects the fling, and the detector reports it as not
				// handled.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				// A right-to-left fling, where the start x exceeds the end x by more than 120,
				// steps to the next item; a left-to-right one steps to the previous. Only a
				// ThumbActionView can step; the adjust panel ignores flings.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					if (mCurrentView != null && mCurrentView.findViewById(R.id.thumbnailsView) instanceof ThumbActionView) {
						ThumbActionView tav = (ThumbActionView) mCurrentView.findViewById(R.id.thumbnailsView);
						mSwipe = 1;
						tav.goNext();
					}
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (mCurrentView != null && mCurrentView.findViewById(R.id.thumbnailsView) instanceof ThumbActionView) {
						ThumbActionView tav = (ThumbActionView) mCurrentView.findViewById(R.id.thumbnailsView);
						mSwipe = 2;
						tav.goPrevious();
					}
				}
				// Any fling that passed the vertical check is consumed, even one too short or slow
				// to step.
				return true;
			}

			@Override
			public void onShowPress(MotionEvent arg0) {
			}

			@Override
			public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent arg0) {
				// Tapping the image hides or shows the current panel.
				thumbnailViewToggle();
				return true;
			}
		});
	}

	/**
	 * Item ids 1 to 4 are the small, medium, large and original choices. onContextItemSelected
	 * turns them into size indexes 0, 1, 2 and -1.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(mIsShare?R.string.choose_size_share:R.string.choose_size_save);
		menu.add(0, MENU_ITEM_SMALL, 0, R.string.small_size);
		menu.add(0, MENU_ITEM_MEDIUM, 1, R.string.medium_size);
		menu.add(0, MENU_ITEM_LARGE, 2, R.string.large_size);
		menu.add(0, MENU_ITEM_ORIGINAL, 3, R.string.original_size);
	}

	/**
	 * The share request code returns at once; no other code does anything here either.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == SHARE_ACTIVITY_REQUEST_CODE) {
			return;
		}
	}

	/**
	 * Keys of the map that availableShare builds. Each one names a kind of target found among the
	 * installed image share handlers.
	 */
	private static final int SHARE_EMAIL = 2;
	private static final int SHARE_FACEBOOK = 3;
	private static final int SHARE_TWITTER = 4;
	private static final int SHARE_TUMBLR = 5;
	private static final int SHARE_FLICKR = 6;
	private static final int SHARE_INSTAGRAM = 7;
	private static final int SHARE_EYEEM = 8;
	private static final int SHARE_SEND = 1;

	/**
	 * Sends one event per active effect, texture, frame and vignette index, then one event naming
	 * the export kind.
	 */
	private void startAnalytics(boolean is_share) {
		if (mParams.mEffectIndex > 0) {
			AnalyticsHelper.sendEvent(this, "UX", "effect_" + mParams.mEffectIndex);
		}
		if (mParams.mTextureIndex > 0) {
			AnalyticsHelper.sendEvent(this, "UX", "texture_" + mParams.mTextureIndex);
		}
		if (mParams.mFrameIndex > 0) {
			AnalyticsHelper.sendEvent(this, "UX", "frame_" + mParams.mFrameIndex);
		}
		if (mParams.mVignetteIndex > 0) {
			AnalyticsHelper.sendEvent(this, "UX", "vignette_" + mParams.mVignetteIndex);
		}
		AnalyticsHelper.sendEvent(this, "UX", "export_" + (is_share ? "share":"save"));
	}

	/**
	 * Resolves a content URI to a file path through the media store DATA column. If the query
	 * returns nothing or throws, for example on an empty cursor, it falls back to the URI's own
	 * path. A null URI gives null.
	 */
	private String getPath(Uri uri) {
		String path = null;
		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				try {
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					path = cursor.getString(column_index);
					return path;
				} catch (Exception e) {
				}
			}
			// Used when the query gives no cursor or fails, for example for a plain file URI.
			path = uri.getPath();
		}
		return path;
	}

	/**
	 * Set by the share task after writing the file; openShareOrSaveTask clears it first.
	 */
	private Uri mShareUri = null;

	/**
	 * Builds a map from share slot to target. It always holds the generic send entry and adds
	 * slots by matching substrings of the installed JPEG share handlers' package names. The stored
	 * name is the substring that share() later matches against package and activity names.
	 */
	private Map<Integer, ShareItem> availableShare() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		Map<Integer, ShareItem> result = new HashMap<Integer, ShareItem>();
		result.put(SHARE_SEND, new ShareItem("send", null));
		List<ResolveInfo> others = getPackageManager().queryIntentActivities(shareIntent, 0);
		if (others.isEmpty()) {
			return result;
		}
		for (ResolveInfo info : others) {
			if (info.activityInfo.packageName.toLowerCase().contains("android.gm")) {
				result.put(SHARE_EMAIL, new ShareItem("gmail", null));
			} else if (info.activityInfo.packageName.toLowerCase().contains("eyeem")) {
				result.put(SHARE_EYEEM, new ShareItem("eyeem", null));
			} else if (info.activityInfo.packageName.toLowerCase().contains("mail") && !result.containsKey(SHARE_EMAIL)) {
				result.put(SHARE_EMAIL, new ShareItem("mail", null));
			} else if (info.activityInfo.packageName.toLowerCase().contains("face")) {
				result.put(SHARE_FACEBOOK, new ShareItem("face", null));
			} else if (info.activityInfo.packageName.toLowerCase().contains("twi") || info.activityInfo.name.toLowerCase().contains("twi")) {
				result.put(SHARE_TWITTER, new ShareItem("twi", null));
			} else if (info.activityInfo.packageName.toLowerCase().contains("tumblr")) {
				result.put(SHARE_TUMBLR, new ShareItem("tumblr", null));
			} else if (info.activityInfo.packageName.toLowerCase().contains("flickr")) {
				result.put(SHARE_FLICKR, new ShareItem("flickr", null));
			} else if (info.activityInfo.packageName.toLowerCase().contains("instagram")) {
				result.put(SHARE_INSTAGRAM, new ShareItem("instagram", null));
			}
		}
		return result;
	}

	/**
	 * The name send opens the system chooser with the JPEG attached. Any other name keeps only
	 * handlers whose package name, or lower-cased activity name, contains it. The first match
	 * becomes the chooser's main intent and the rest become its initial intents; with no match,
	 * nothing starts.
	 */
	private void share(String service_name, Uri share_uri) {
		AnalyticsHelper.sendEvent(this, "UX", service_name);

		if (service_name.equals("send")) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("image/jpeg");

			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Made by XnRetro");
			String shareBody = "";
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, share_uri);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
		} else {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			List<ResolveInfo> others = getPackageManager().queryIntentActivities(shareIntent, 0);
			if (!others.isEmpty()) {
				for (ResolveInfo info : others) {
					Intent targetedShare = new Intent(Intent.ACTION_SEND);
					targetedShare.setType("image/jpeg");
					if (info.activityInfo.packageName.contains(service_name)
							|| info.activityInfo.name.toLowerCase().contains(service_name)) {

						targetedShare.putExtra(Intent.EXTRA_TEXT, "#XnRetro #photoapp");
						targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Made by XnRetro");
						targetedShare.putExtra(Intent.EXTRA_STREAM, share_uri);
						targetedShare.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);
					}
				}
				// remove(0) takes the first match out of the list, so it is not also offered as an
				// initial intent.
				if (targetedShareIntents.size() != 0) {
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
					startActivity(chooserIntent);
				}
			}
		}
	}

	/**
	 * A share target name with an optional icon. availableShare always passes a null drawable, so
	 * setShareItem keeps the layout's own button background.
	 */
	private class ShareItem {

		private String mName;
		private Drawable mDrawable;

		ShareItem(String name, Drawable d) {
			mName = name;
			mDrawable = d;
		}

		Drawable drawable() {
			return mDrawable;
		}

		String name() {
			return mName;
		}
	}

	/**
	 * Shows the slot's layout only when the map has its id, and binds its button to start a share.
	 * The size comes from the radio buttons: 512 by default, 1024 for medium, 2048 for large.
	 */
	private void setShareItem(final View nv, final Map<Integer, ShareItem> m, final int id, final int id_layout, final int id_button) {
		if (m.containsKey(id)) {
			nv.findViewById(id_layout).setVisibility(View.VISIBLE);
			if (m.get(id).drawable() != null) {
				nv.findViewById(id_button).setBackgroundDrawable(m.get(id).drawable());
			}
			nv.findViewById(id_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int size = 512;
					if (((RadioButton) nv.findViewById(R.id.radio_medium)).isChecked()) {
						size = 1024;
					} else if (((RadioButton) nv.findViewById(R.id.radio_large)).isChecked()) {
						size = 2048;
					}

					new ShareProcessImageTask().execute(m.get(id).name(), size);
				}
			});
		} else {
			nv.findViewById(id_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Returns no view here; openShareView calls it with the ad container and does not use the
	 * result.
	 */
	protected View createAdView(LinearLayout ll) {
		return null;
	}

	/**
	 * Creates the share panel on first use. It then hides the custom top bar and the Save item
	 * while the panel is open; OnShareClosed restores both.
	 */
	private void openShareView() {
		if (mShare == null) {
			mShare = new ShareUri(this, true);
			mShare.setOnShareListener(this);
			mShare.setText("XnRetro", "#XnRetro");
			this.createAdView((LinearLayout) findViewById(R.id.shareLayoutAd));
			
			// On screens under 600 px tall the ad text is hidden, which leaves room for the share
			// panel.
			if (getBaseContext().getResources().getDisplayMetrics().heightPixels < 600) {
				findViewById(R.id.adText1).setVisibility(View.GONE);
			}
		}
		
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		mSaveMenuItem.setVisible(false);
		
		mShare.open();
	}

	/**
	 * Stores the chosen radio size as index 0, 1 or 2 under output_size, then brings back the top
	 * bar and the Save item.
	 */
	@Override
	public void OnShareClosed() {
		int output = 0;
		if (((RadioButton) findViewById(R.id.radio_medium)).isChecked()) {
			output = 1;
		} else if (((RadioButton) findViewById(R.id.radio_large)).isChecked()) {
			output = 2;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("output_size", output);
		editor.commit();
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		mSaveMenuItem.setVisible(true);
	}

	/**
	 * Closes the panel, then saves or shares at the radio-selected size: 512, 1024 or 2048.
	 */
	@Override
	public void OnShare(String service) {
		mShare.close();
		{
			int size = 512;
			if (((RadioButton) findViewById(R.id.radio_medium)).isChecked()) {
				size = 1024;
			} else if (((RadioButton) findViewById(R.id.radio_large)).isChecked()) {
				size = 2048;
			}
			if (service.equals("save"))
				new ExportProcessImageTask().execute(size);
			else
				new ShareProcessImageTask().execute(service, size);
		}

	}

	/**
	 * Maps a size index to a pixel bound: 0 to 512, 1 to 1024, 2 to 2048, and anything else to -1,
	 * which the loaders treat as original size. mShareUri is cleared so no earlier share URI
	 * remains.
	 */
	private void openShareOrSaveTask(int value, boolean share) {
		int output = -1;
		
		mShareUri = null;
		switch (value) {
		case 0:
			output = 512;
			break;
		case 1:
			output = 1024;
			break;
		case 2:
			output = 2048;
			break;
		default:
			break;
		}
		
		if (!share) {
			new ExportProcessImageTask().execute(output);
		} else {
			new ShareProcessImageTask().execute("send", output);
		}
	}

	/**
	 * Turns the context menu choice into a size index, then starts either a share or a save
	 * depending on mIsShare.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int value = -1;
		if (item.getItemId() == MENU_ITEM_SMALL) {
			value = 0;
		} else if (item.getItemId() == MENU_ITEM_MEDIUM) {
			value = 1;
		} else if (item.getItemId() == MENU_ITEM_LARGE) {
			value = 2;
		} else if (item.getItemId() == MENU_ITEM_ORIGINAL) {
			value = -1;
		} else {
			// Ids outside 1..4 are not handled here, so returning false lets other handlers
			// process them.
			return false;
		}
		
		openShareOrSaveTask(value, mIsShare);
		
		return true;
	}
	/**
	 * Kept in a field so the anonymous client can call scanFile and disconnect on the same
	 * connection.
	 */
	private MediaScannerConnection msConn = null;

	/**
	 * Connects to the media scanner, scans the file once connected, and disconnects when the scan
	 * completes. An IllegalStateException from scanFile is ignored.
	 */
	private void scanPhoto(final String imageFileName) {

		msConn = new MediaScannerConnection(this, new MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				try {
					msConn.scanFile(imageFileName, null);
				} catch (IllegalStateException e) {
				}
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				msConn.disconnect();
			}
		});
		msConn.connect();
	}

	/**
	 * The strip or adjust panel currently shown above the toolbar; swiping, toggling visibility
	 * and seek bar setup all act on it.
	 */
	private View mCurrentView;
	/**
	 * Toggle of the tab that is checked now, unchecked when another tab is chosen.
	 */
	private View mOldGroup = null;

	/**
	 * Keeps exactly one tab toggle checked: the previous one is unchecked and the new one checked
	 * if it is not already. The quick bar is marked visible because the new panel appears visible.
	 */
	private void setCurrentGroup(View v) {
		if (mOldGroup != null) {
			((ToggleButton) mOldGroup).setChecked(false);
		}
		mOldGroup = v;
		if (v != null && ((ToggleButton) v).isChecked() == false) {
			((ToggleButton) v).setChecked(true);
		}

		mQuickBarVisible = true;
	}

	/**
	 * Cross-fades from the current panel to nv. When nv's fade-in ends, the old panel is removed
	 * from the layout and its thumbnail strip is recycled. The removal is posted so it runs after
	 * the animation callback returns.
	 */
	private void setCurrentViewGroup(final View nv) {
		if (mCurrentView != null && mCurrentView.getAnimation() != null) {
			mCurrentView.getAnimation().cancel();
		}

		Animation s1 = AnimationUtils.loadAnimation(this, R.anim.preview_fade_in);
		Animation s2 = AnimationUtils.loadAnimation(this, R.anim.preview_fade_out);
		final View old_view = mCurrentView;
		s1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (old_view != null) {
					// A fresh Handler on the UI thread posts the removal to the main message
					// queue.
					new Handler().post(new Runnable() {

						@Override
						public void run() {

							RelativeLayout layout = (RelativeLayout) findViewById(R.id.viewLayout);
							layout.removeView(old_view);
							ThumbActionView tv = (ThumbActionView) old_view.findViewById(R.id.thumbnailsView);
							if (tv != null) {
								tv.recycle();
							}


							Log.d("XnRetro", "Children = " + layout.getChildCount());
						}
					});
				}
			}
		});

		if (mCurrentView != null)
			mCurrentView.startAnimation(s2);
		nv.startAnimation(s1);

		mCurrentView = nv;

	}

	/**
	 * Inflates a thumbnail strip above the toolbar and gives it the shared thumbnail, the item
	 * source and the selected index. It then makes the strip current and hides its seek bar;
	 * callers that need a slider show it again. The seek bar is looked up through mCurrentView, so
	 * setCurrentViewGroup has to run first.
	 */
	private ThumbActionView openGroup(ImageProcess source, int selection) {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.viewLayout);
		View nv = getLayoutInflater().inflate(R.layout.thumbnails_view, layout, false);
		ThumbActionView tv = (ThumbActionView) nv.findViewById(R.id.thumbnailsView);

		tv.setThumbnail(mThumbBitmap);
		tv.setImageProcess(source);
		tv.setSelection(selection);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ABOVE, R.id.toolbar);
		nv.setLayoutParams(lp);
		layout.addView(nv);

		// Must come before the seek bar lookup below, because it is what sets mCurrentView to nv.
		setCurrentViewGroup(nv);

		mCurrentView.findViewById(R.id.seekBar).setVisibility(View.INVISIBLE);

		return tv;
	}

	/**
	 * Effect strip: picking an item sets mEffectIndex and renders. The slider controls effect
	 * strength; its progress is set before the listener is attached, so setting it causes no
	 * render.
	 */
	public void openVintage() {
		final ThumbActionView tv = openGroup(new RetroProcess(this), mParams.mEffectIndex);
		tv.setOnActionClickListener(new ThumbActionView.OnActionClickListener() {

			@Override
			public void onActionClicked(int position) {
				mParams.mEffectIndex = position;
				applyProcess(mParams);
			}
		});
		mCurrentView.findViewById(R.id.seekBar).setVisibility(View.VISIBLE);
		((SeekBar) mCurrentView.findViewById(R.id.seekBar)).setProgress(mParams.mEffect);
		((SeekBar) mCurrentView.findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			// Throttles renders while dragging. A change within DELAY ms of the previous one only
			// sets mNeedRefresh, a change after a longer pause renders at once, and releasing the
			// thumb renders any pending change. For example, after a touch at 0 ms, a move at 50
			// ms is held, a move at 300 ms renders, and a last move 100 ms later waits for the
			// release.
			private long mLastChange;
			private boolean mNeedRefresh;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mParams.mEffect != progress) {
					mNeedRefresh = true;
				}
				mParams.mEffect = progress;

				long now = System.currentTimeMillis();
				if ((now - mLastChange) > DELAY) {
					if (mNeedRefresh) {
						applyProcess(mParams);
					}
					mNeedRefresh = false;
				}
				mLastChange = System.currentTimeMillis();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mLastChange = System.currentTimeMillis();
				mNeedRefresh = false;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mNeedRefresh) {
					applyProcess(mParams);
				}
			}

		});
	}

	/**
	 * Texture strip whose slider sets mTextureOpacity, using the same throttled rendering as the
	 * effect slider.
	 */
	public void openTexture() {
		final ThumbActionView tv = openGroup(new LeakProcess(getAssets(), this), mParams.mTextureIndex);
		tv.setOnActionClickListener(new ThumbActionView.OnActionClickListener() {

			@Override
			public void onActionClicked(int position) {
				mParams.mTextureIndex = position;
				applyProcess(mParams);
			}
		});

		mCurrentView.findViewById(R.id.seekBar).setVisibility(View.VISIBLE);
		((SeekBar) mCurrentView.findViewById(R.id.seekBar)).setProgress(mParams.mTextureOpacity);
		((SeekBar) mCurrentView.findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			// Per-listener throttle state, separate from the other sliders.
			private long mLastChange;
			private boolean mNeedRefresh;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mParams.mTextureOpacity != progress) {
					mNeedRefresh = true;
				}
				mParams.mTextureOpacity = progress;
				long now = System.currentTimeMillis();
				if ((now - mLastChange) > DELAY) {
					if (mNeedRefresh) {
						applyProcess(mParams);
					}
					mNeedRefresh = false;
				}
				mLastChange = System.currentTimeMillis();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mLastChange = System.currentTimeMillis();
				mNeedRefresh = false;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mNeedRefresh) {
					applyProcess(mParams);
				}
			}

		});
	}

	/**
	 * Frame strip with no slider; openGroup leaves its seek bar hidden, and frames are drawn at
	 * full strength.
	 */
	public void openFrame() {

		final ThumbActionView tv = openGroup(new FrameProcess(getAssets(), this), mParams.mFrameIndex);
		tv.setOnActionClickListener(new ThumbActionView.OnActionClickListener() {

			@Override
			public void onActionClicked(int position) {
				mParams.mFrameIndex = position;
				applyProcess(mParams);
			}
		});
	}

	/**
	 * Vignette strip whose slider sets the vignette strength percent, using the same throttle.
	 */
	public void openVignette() {
		final ThumbActionView tv = openGroup(new VignetteProcess(getAssets(), this), mParams.mVignetteIndex);
		tv.setOnActionClickListener(new ThumbActionView.OnActionClickListener() {

			@Override
			public void onActionClicked(int position) {
				mParams.mVignetteIndex = position;
				applyProcess(mParams);
			}
		});
		mCurrentView.findViewById(R.id.seekBar).setVisibility(View.VISIBLE);
		((SeekBar) mCurrentView.findViewById(R.id.seekBar)).setProgress(mParams.mVignette);
		((SeekBar) mCurrentView.findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			// Per-listener throttle state, separate from the other sliders.
			private long mLastChange;
			private boolean mNeedRefresh;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mParams.mVignette != progress) {
					mNeedRefresh = true;
				}
				mParams.mVignette = progress;
				long now = System.currentTimeMillis();
				if ((now - mLastChange) > DELAY) {
					if (mNeedRefresh) {
						applyProcess(mParams);
					}
					mNeedRefresh = false;
				}
				mLastChange = System.currentTimeMillis();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mLastChange = System.currentTimeMillis();
				mNeedRefresh = false;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mNeedRefresh) {
					applyProcess(mParams);
				}
			}

		});

	}

	/**
	 * Applies the adjust settings as a colour filter on the image view itself. It builds the same
	 * matrix as the render paths.
	 */
	private void updateAdjust() {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(mParams.mSaturation / 100f + 1f);
		float a[] = cm.getArray();
		float cont = 1.0f + mParams.mContrast / 100f;
		cm.set(new float[] {
				a[0] * cont, a[1], a[2], a[3], a[4] + mParams.mBrightness, a[5], a[6] * cont, a[7], a[8],
				a[9] + mParams.mBrightness, a[10], a[11], a[12] * cont, a[13], a[14] + mParams.mBrightness,
				a[15], a[16], a[17], a[18], a[19] });

		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		currentView().setColorFilter(f);
	}

	/**
	 * Adjust panel with three sliders whose progress is the setting plus 100, so a value of 0
	 * shows as 100 and progress 30 stores -70. Progress is set before the listeners exist, so
	 * opening the panel causes no render. Unlike openGroup, the panel becomes current only at the
	 * end.
	 */
	public void openAdjust() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.viewLayout);
		View nv = getLayoutInflater().inflate(R.layout.adjust_action, layout, false);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ABOVE, R.id.toolbar);
		nv.setLayoutParams(lp);
		layout.addView(nv);

		((SeekBar) nv.findViewById(R.id.seekBar1)).setProgress(mParams.mBrightness + 100);
		((SeekBar) nv.findViewById(R.id.seekBar2)).setProgress(mParams.mContrast + 100);
		((SeekBar) nv.findViewById(R.id.seekBar3)).setProgress(mParams.mSaturation + 100);
		((SeekBar) nv.findViewById(R.id.seekBar1)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			private long mLastChange;
			private boolean mNeedRefresh;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Same throttle as the strip sliders; a new brightness value marks a pending
				// render.
				if (mParams.mBrightness != progress - 100) {
					mNeedRefresh = true;
				}
				mParams.mBrightness = progress - 100;
				long now = System.currentTimeMillis();
				if ((now - mLastChange) > DELAY) {
					if (mNeedRefresh) {
						applyProcess(mParams);
					}
					mNeedRefresh = false;
				}
				mLastChange = System.currentTimeMillis();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mLastChange = System.currentTimeMillis();
				mNeedRefresh = false;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mNeedRefresh) {
					applyProcess(mParams);
				}
			}

		});
		((SeekBar) nv.findViewById(R.id.seekBar2)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			private long mLastChange;
			private boolean mNeedRefresh;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mParams.mContrast != progress - 100) {
					mNeedRefresh = true;
				}
				mParams.mContrast = progress - 100;
				long now = System.currentTimeMillis();
				if ((now - mLastChange) > DELAY) {
					if (mNeedRefresh) {
						applyProcess(mParams);
					}
					mNeedRefresh = false;
				}
				mLastChange = System.currentTimeMillis();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mLastChange = System.currentTimeMillis();
				mNeedRefresh = false;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mNeedRefresh) {
					applyProcess(mParams);
				}
			}
		});
		((SeekBar) nv.findViewById(R.id.seekBar3)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			private long mLastChange;
			private boolean mNeedRefresh;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mParams.mSaturation != progress - 100) {
					mNeedRefresh = true;
				}
				mParams.mSaturation = progress - 100;
				long now = System.currentTimeMillis();
				if ((now - mLastChange) > DELAY) {
					if (mNeedRefresh) {
						applyProcess(mParams);
					}
					mNeedRefresh = false;
				}
				mLastChange = System.currentTimeMillis();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mLastChange = System.currentTimeMillis();
				mNeedRefresh = false;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mNeedRefresh) {
					applyProcess(mParams);
				}
			}
		});

		nv.findViewById(R.id.resetButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The settings are zeroed before the sliders move. The slider callbacks then see
				// no difference from the stored values and mark no refresh of their own, so the
				// preview is rendered here.
				mParams.mBrightness = 0;
				mParams.mContrast = 0;
				mParams.mSaturation = 0;
				((SeekBar) findViewById(R.id.seekBar1)).setProgress(100);
				((SeekBar) findViewById(R.id.seekBar2)).setProgress(100);
				((SeekBar) findViewById(R.id.seekBar3)).setProgress(100);
				applyProcess(mParams);
			}
		});
		setCurrentViewGroup(nv);
	}

	/**
	 * Whether the current panel is shown. The fade animations flip it when they end, and
	 * setCurrentGroup sets it to true.
	 */
	private boolean mQuickBarVisible = true;
	/**
	 * Last indexes checkPro saw. Starting at -1 makes the first check always count as a change.
	 */
	private int mPreviousEffectIndex = -1, mPreviousFrameIndex = -1, mPreviousTextureIndex = -1;
	
	/**
	 * Hides the current panel when run through mHandler.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			thumbnailViewHide();
		}
	};

	private Handler mHandler = new Handler();
	
	/**
	 * Fades the current panel out and only then marks it hidden and makes it invisible.
	 * clearAnimation stops any fade that is still running.
	 */
	private void thumbnailViewHide() {
		Animation s2 = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		s2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mQuickBarVisible = false;
				mCurrentView.setVisibility(View.INVISIBLE);
			}

		});
		s2.reset();
		if (mCurrentView != null) {
			mCurrentView.clearAnimation();
			mCurrentView.startAnimation(s2);
		}
	}
	
	/**
	 * Acts only when the panel is hidden. It makes the panel visible before fading it in and marks
	 * it visible when the fade ends, so a tap during the fade still counts as hidden.
	 */
	private void thumbnailViewShow() {
		if (!mQuickBarVisible) {
			Animation s1 = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			s1.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mQuickBarVisible = true;
				}

			});
			if (mCurrentView != null) {
				mCurrentView.setVisibility(View.VISIBLE);
				mCurrentView.clearAnimation();
				mCurrentView.startAnimation(s1);
			}
		}
	}
	
	/**
	 * Chooses hide or show from mQuickBarVisible, which the fades update only when they end.
	 */
	private void thumbnailViewToggle() {
		if (mQuickBarVisible) {
			thumbnailViewHide();
		} else {
			thumbnailViewShow();
		}
	}
	
	
	/**
	 * Runs after each shown render. When the effect, frame or texture index changed since the last
	 * call and any of them is pro-only, it slides the pro banner in, then fades and hides it.
	 * Unchanged indexes, for example after a brightness change, do not show the banner again.
	 */
	private void checkPro() {

		if (mPreviousEffectIndex != mParams.mEffectIndex || mPreviousFrameIndex != mParams.mFrameIndex || mPreviousTextureIndex != mParams.mTextureIndex) {
			mPreviousEffectIndex = mParams.mEffectIndex;
			mPreviousFrameIndex = mParams.mFrameIndex;
			mPreviousTextureIndex = mParams.mTextureIndex;

			// The banner appears when any one of the three current choices is pro-only, not just
			// the one that changed.
			if (RetroProcess.onlyInPro(mParams.mEffectIndex) || FrameProcess.onlyInPro(mParams.mFrameIndex) || LeakProcess.onlyInPro(mParams.mTextureIndex)) {
				final View v = findViewById(R.id.adPro);
				Animation s1 = AnimationUtils.loadAnimation(this, R.anim.ad_scroll);
				v.startAnimation(s1);
				v.setVisibility(View.VISIBLE);
				v.bringToFront();
				s1.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The second stage starts only after the slide-in ends; the banner is
						// hidden again when the fade ends.
						Animation s1 = AnimationUtils.loadAnimation(ViewActivity.this, R.anim.ad_fade);
						v.startAnimation(s1);
						v.setVisibility(View.VISIBLE);
						v.bringToFront();
						s1.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								findViewById(R.id.adPro).setVisibility(View.GONE);
							}
						});
					}
				});

			}
		}
	}

	/**
	 * The single preview view that updatePreview and updateAdjust act on.
	 */
	private ImageView currentView() {
		return mImageView;
	}

	/**
	 * Shows each given bitmap in turn, so only the last one remains visible.
	 */
	private void updatePreview(Bitmap... bm) {
		for (Bitmap b : bm)
			updatePreview(b);
	}

	/**
	 * Shows the rendered bitmap and then checks for pro-only choices. The previous preview bitmap
	 * is replaced but not recycled here.
	 */
	private void updatePreview(Bitmap bm) {
		if (bm == null || currentView() == null)
			return;

		currentView().setImageBitmap(bm);
		checkPro();
	}

}
