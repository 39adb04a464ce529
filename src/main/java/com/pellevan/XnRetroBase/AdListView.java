/*
 * Shows a horizontal strip of six store thumbnails and turns a tap into a store-view Intent, which
 * it hands to a registered listener instead of starting it. Both constructors call init. init
 * installs the inner adapter, which draws THUMBNAIL_ID entries, and a click handler that reads
 * PACKAGE_ID at the same position, so the two arrays must stay parallel. The host supplies
 * OnActionClickListener and decides whether and how to launch the Intent.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class AdListView extends HorizontalListView {

	public interface OnActionClickListener {
		public void onStartIntent(String mid, Intent intent);
	}

	/** 
	 * resource table.  Order in the list. 
	 */
	private final int[] THUMBNAIL_ID = {
			R.drawable.ad_gifme,
			R.drawable.ad_blackcam,
			R.drawable.ad_xninstant,
			R.drawable.ad_xnsketch,
			R.drawable.ad_xnbooth,
			R.drawable.ad_xnexpress,
	};

	/** 
	 * Package table.   Need to match with the resource table
	 */
	private final String[] PACKAGE_ID = {
			"com.pellevan.XnGif",
			"com.pellevan.XnBlackCam",
			"com.pellevan.XnInstant",
			"com.pellevan.XnSketch",
			"com.pellevan.XnBooth",
			"com.pellevan.XnExpress",
	};

	public AdListView(Context context) {
		super(context);
		init();
	}

	public AdListView(Context con, AttributeSet attrs) {
		super(con, attrs);
		init();
	}


	/**
	 * Both constructors call this; the mAdapter check keeps a second call from replacing the
	 * adapter and listeners.
	 */
	public void init() {
		/** to avoid setting it twice **/
		if (mAdapter == null) {
			this.setAdapter(new AdThumbnailAdapter(this.getContext()));
			this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					Uri uri = Uri.parse("market://details?id=" + PACKAGE_ID[position]);
					Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
					// With no listener set, the tap is ignored.
					if (goToMarket != null && mOnActionClickListener != null) {
						mOnActionClickListener.onStartIntent(PACKAGE_ID[position], goToMarket);
					}
				}
			});
			this.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	}

	private OnActionClickListener mOnActionClickListener; 

	public void setOnActionClickListener(OnActionClickListener listener) {
		mOnActionClickListener = listener; 
	}


	/* MODEL  */	
	public class AdThumbnailAdapter extends BaseAdapter {

		private Context mContext;

		public AdThumbnailAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			// The count comes from THUMBNAIL_ID, so PACKAGE_ID needs at least as many entries, or
			// a tap on the extra positions throws ArrayIndexOutOfBoundsException.
			return THUMBNAIL_ID.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		} 

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView item;
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = convertView;
			// A recycled convertView is reused as is; the layout is inflated only when there is
			// none.
			if (view == null) {
				view = inflater.inflate(R.layout.ad_layout_item, parent, false);
			}
			// Any failure here is swallowed, and a recycled view then keeps the image it showed
			// before.
			try {
				item = (ImageView)view.findViewById(R.id.thumb);
				item.setImageResource(THUMBNAIL_ID[position]);
			} catch (Exception e) {

			}
			return (view);
		}



	}

}
