/*
 * Shows a horizontal strip of thumbnails, one per index of an ImageProcess, and reports taps and
 * selection changes by position. setImageProcess rebuilds the adapter with blank placeholders and
 * starts a background task. That task renders each thumbnail from the bitmap given to setThumbnail
 * and publishes it into its slot on the UI thread. setThumbnail must therefore come before
 * setImageProcess, since both the placeholders and the task read its bitmaps.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ThumbActionView extends HorizontalListView {
	public interface OnActionClickListener {
		void onActionClicked(int id);
	}

	public interface OnActionSelectListener {
		void onActionSelected(int id);
	}

	private ImageAdapter mThumbAdapter=null;
	private OnActionClickListener mOnActionClickListener = null;
	private OnActionSelectListener mOnActionSelectListener = null;
	private Bitmap mBitmap = null;
	private Bitmap mNullBitmap = null;
	private LoadImagesTask mTask = null;
	ImageProcess mImageProcess = null;

	public ThumbActionView(Context context) {
		super(context);
	}

	public ThumbActionView(Context con, AttributeSet attrs) {
		super(con, attrs);
	}

	/**
	 * Requires that setImageProcess has already built the adapter. It only drops references and
	 * does not recycle the bitmaps themselves.
	 */
	public void recycle() {
		stopTask();
		mBitmap = null;
		mThumbAdapter.clean();
		mNullBitmap = null;
	}
	
	/**
	 * Only a running task is cancelled, with interruption. Once it is cancelled, publishProgress
	 * delivers no further thumbnails.
	 */
	public void stopTask() {
		if (mTask != null) {
			if (mTask.getStatus() == AsyncTask.Status.RUNNING)
				mTask.cancel(true);
		}
		mTask = null;
	}

	private void create() {
		mThumbAdapter = new ImageAdapter(getContext());
		setAdapter(mThumbAdapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				if (mOnActionClickListener != null)
					mOnActionClickListener.onActionClicked(position);
			}
		});
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long i) {
					setSelection(position);
					if (mOnActionSelectListener != null)
						mOnActionSelectListener.onActionSelected(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
	    });
	}
	
	public void setThumbnail(Bitmap bm) {
		if (bm != null) {
			mBitmap = bm;
			// This blank bitmap has the same size as the thumbnail and serves as a placeholder, so
			// every cell has its final size before its thumbnail is ready. A null argument keeps
			// the previous bitmaps.
			mNullBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
		}
	}

	public void setOnActionClickListener(OnActionClickListener listener) {
		mOnActionClickListener = listener;
	}
	
	public void setOnActionSelectListener(OnActionSelectListener listener) {
		mOnActionSelectListener = listener;
	}

	/**
	 * Moves to the next position and does nothing at the last item.
	 */
	public void goNext() {
		// With 27 items, from 25 it selects 26 and reports 26, and from 26 nothing happens. The
		// move is reported through the click listener, not the select listener.
		if (getSelectedItemPosition() < (getCount() - 1)) {
			final int index = getSelectedItemPosition();
			setSelection(index + 1, true);
			((BaseAdapter)getAdapter()).notifyDataSetChanged();
			if (mOnActionClickListener != null)
				mOnActionClickListener.onActionClicked(index + 1);
		}
	}

	/**
	 * Moves to the previous position and does nothing at position 0.
	 */
	public void goPrevious() {
		if (getSelectedItemPosition() > 0) {
			final int index = getSelectedItemPosition();
			setSelection(index - 1, true);
			((BaseAdapter)getAdapter()).notifyDataSetChanged();
			if (mOnActionClickListener != null)
				mOnActionClickListener.onActionClicked(index - 1);
		}
	}
	
	public class ImageAdapter extends BaseAdapter  {
		private int mGalleryItemBackground;
		private Context mContext;
		private ArrayList<LoadedImage> mPhotos = new ArrayList<LoadedImage>();
		
		public ImageAdapter(Context c) {
			mContext = c;
			TypedArray a = mContext.obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
			// The list size comes from the outer count, so it reflects the process set at
			// construction time. Placeholders carry no label.
			for (int i = 0; i < count(); i++)
				mPhotos.add(new LoadedImage(i, mNullBitmap));
		}

		public void clean() {
			// An empty list makes the adapter report zero items, and setPhoto then ignores late
			// results from a task that is still running.
			mPhotos = new ArrayList<LoadedImage>();
		}
		
		public void setPhoto(int idx, LoadedImage photo) {
			if (idx < mPhotos.size())
				mPhotos.set(idx, photo);
		}

		public int getCount() {
			return mPhotos.size();
		}

		public Object getItem(int position) {
			return position >= mPhotos.size() ? null : mPhotos.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// A recycled row is reused when one is given, and only its image and label are
			// refreshed.
			View v = (convertView == null) ? inflater.inflate(R.layout.thumbnail_item, parent, false) : convertView; 
			try {
				((ImageView)v.findViewById(R.id.thumb)).setImageBitmap(mPhotos.get(position).getBitmap());
				((TextView)v.findViewById(R.id.thumb_text)).setText(mPhotos.get(position).getLabel());
			}
			catch (Exception e) {
			}
			return v;
		}
	}

	/**
	 * The index ties a rendered thumbnail to its adapter slot.
	 */
	private static class LoadedImage {
		LoadedImage() {
			mIndex = -1;
			mBitmap = null;
		}
		
		LoadedImage(int index, Bitmap bitmap) {
			mIndex = index;
			mBitmap = bitmap;
		}
		LoadedImage(int index, Bitmap bitmap, String label) {
			mIndex = index;
			mBitmap = bitmap;
			mLabel = label;
		}
		 
		public Bitmap getBitmap() {
			return mBitmap;
		}

		public int getIndex() {
			return mIndex;
		}

		public String getLabel() {
			return mLabel;
		}

		private int mIndex;
		private Bitmap mBitmap;
		private String mLabel;
	}
		
    private class LoadImagesTask extends AsyncTask<Object, LoadedImage, Object> {
		protected Object doInBackground(Object... params) {
			// The loop reads the adapter size on each pass and renders from mBitmap off the UI
			// thread. A null result leaves that slot's placeholder in place.
			for (int i = 0; i < mThumbAdapter.getCount(); i++) {
				Bitmap b = null;
				if (mImageProcess != null)
					b = mImageProcess.processThumbnail(i, mBitmap);
				if (b != null) {
					// getLabel is reached only when a thumbnail was produced, which requires
					// mImageProcess to be set.
					publishProgress(new LoadedImage(i, b, mImageProcess.getLabel(i)));
				}
			}
			return null;  
		}
	
		@Override  
		public void onProgressUpdate(LoadedImage... value) {  
			// This runs on the UI thread, so the adapter is changed only there.
			addImage(value);  
		}  
			
		@Override  
		protected void onPostExecute(Object result) {
		}
    }

	private void loadImages() {
		mTask = new LoadImagesTask();
		mTask.execute();
	}

	private void addImage(LoadedImage... value) {  
		for (LoadedImage image : value) {  
			mThumbAdapter.setPhoto(image.getIndex(), image);  
			// Notifying after each image lets each thumbnail show as soon as it arrives.
			mThumbAdapter.notifyDataSetChanged();  
		}  
	}

	public void setImageProcess(ImageProcess process) {
		mImageProcess = process;
		// The adapter is sized from the process count, so it is built only after the process is
		// set, and before loading starts. A load still running for the old adapter is stopped.
		stopTask();
		create();
		loadImages();
	}
	
	public ImageProcess imageProcess() {
		return mImageProcess;
	}
	
	private int count() {
		// Without a process this is zero, which gives an empty adapter.
		return ((mImageProcess != null) ? mImageProcess.count() : 0);
	}
}
