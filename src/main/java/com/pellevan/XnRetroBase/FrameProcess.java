/*
 * Supplies a fixed catalogue of frame overlay images from the Frame asset folder, addressed by a
 * 1-based index where 0 means no frame. init builds the FrameItem table and copies its filenames
 * into mList shifted up by one. Every index-taking method therefore either subtracts one or reads
 * mList directly. Thumbnails come from th_-prefixed assets stretched to the source size, with a
 * pro badge stamped on entries gated by onlyInPro. Full loading goes to the superclass unless that
 * gate blocks it.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import java.io.InputStream;

public class FrameProcess extends FileImageProcess {
	/**
	 * Pairs an asset filename with four integers that getRect returns as given; the one-argument
	 * constructor sets all four to 0.
	 */
	public class FrameItem {
		public String mFilename;
		public int mLeft;
		public int mTop;
		public int mRight;
		public int mBottom;
		
		public FrameItem(String filename) {
			mFilename = filename;
			mLeft = 0;
			mTop = 0;
			mRight = 0;
			mBottom = 0;
		}
		
		public FrameItem(String filename, int left,
				int top, int right, int bottom) {
			mFilename = filename;
			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;
		}
	}
	
	/**
	 * Array order fixes the public index: the entry at position i is reached through index i+1.
	 */
	private FrameItem[]mItemList;
	
	FrameProcess(AssetManager assets) {
		super(assets);
		init();
	}
	
	FrameProcess(AssetManager assets, Context context) {
		super(assets, context);
		init();
	}
	
	private void init() {
		mBaseFolder = "Frame";
		mItemList = new FrameItem[]{
				new FrameItem("frame1.png"),
				new FrameItem("frame2.png"),
				new FrameItem("frame3.png"),
				new FrameItem("frame4.png", 7, 7, 7, 7),
				new FrameItem("frame5.png", 20, 0, 10, 0),
				new FrameItem("frame6.png", 14, 14, 14, 14),
				new FrameItem("frame7.png", 5, 5, 5, 5),
				new FrameItem("frame21.png", 0, 0, 0, 0), 
				new FrameItem("frame20.png", 0, 0, 0, 0), 
				
				new FrameItem("frame10.png", 26, 20, 20, 22),
				new FrameItem("frame11.png", 10, 8, 17, 8),
				new FrameItem("frame12.png", 19, 6, 11, 11),

				new FrameItem("black2.png", 0, 62, 0, 62),
				new FrameItem("border1.png", 16, 16, 16, 16),
				new FrameItem("border2.png", 20, 20, 20, 20),
				new FrameItem("border3.png", 20, 20, 20, 20),

				new FrameItem("border4.png"),
				
				new FrameItem("bulge1.png", 0, 0, 0, 0),
				new FrameItem("bulge2.png", 0, 0, 0, 0),
				new FrameItem("postage.png", 0, 0, 0, 0),
				new FrameItem("retro_frame.png", 22, 30, 22, 30),
				new FrameItem("dogtown.png", 12, 12, 12, 12),
		
				new FrameItem("instant.png", 28, 30, 28, 30),
				new FrameItem("frame22.png", 0, 0, 0, 0),
				new FrameItem("instant2.png", 30, 24, 29, 98),
				new FrameItem("roid1.png", 28, 28, 28, 28),
				new FrameItem("roid2.png", 16, 26, 11, 16),
		
				new FrameItem("aged.png", 27, 36, 27, 36),

				new FrameItem("halftone.png"),
				new FrameItem("BlackVintageMask.png"),
				new FrameItem("border-09.png"),
				
				new FrameItem("frame9.png", 10, 35, 15, 125), };
		
		// entry 0 stands for "no frame"
		mList = new String[mItemList.length + 1];
		mList[0] = "";
		for(int i=0; i<mItemList.length; i++) {
			mList[i+1] = mItemList[i].mFilename;
		}
	}
	
	/**
	 * Returns true for indices 3, 5, 7, 10 and 12 (frame3, frame5, frame7, frame10, frame12) only
	 * when Config.isPro is false, so in a pro build it returns false for every index.
	 */
	public static boolean onlyInPro(int index)
	{
		if (Config.isPro == false) {
			if (index == 3 || index == 5 || index == 7 || index == 10 || index == 12)
				return true;
		}
		return false;
	}
	
	public boolean hasAlpha(int index) {
		// Reports alpha for every index, including 0.
		return true;
	}
	
	public Rect getRect(int index) {
		Rect result;
		
		// Index 0 (no frame) yields a Rect whose four values are all 0.
		if (index == 0)
			result = new Rect();
		else {
			index--;
			// The decremented index selects the item; for example, index 5 reads frame5.png and
			// yields Rect(20, 0, 10, 0).
			result = new Rect(mItemList[index].mLeft, mItemList[index].mTop, mItemList[index].mRight, mItemList[index].mBottom);
		}
		return result;
	}

	@Override
	public String getLabel(int index) {
		// Other labels use the 1-based index directly, so index 4 becomes "Frame 4".
		if (index == 0)
			return "None";
		return "Frame " + index;
	}

	@Override
	public Bitmap processThumbnail(int index, Bitmap source) {
		// Index 0 returns the source bitmap object itself, untouched.
		if (index != 0) {
			Bitmap result = null;
			try
			{
				InputStream reader = mAssets.open(mBaseFolder + "/th_" + mList[index]);
				// The asset is loaded with 128 by 128 as its size arguments and then stretched
				// with FIT_XY to exactly the source's width and height.
				Bitmap bitmap = ImageTools.loadBitmap(reader, 128, 128);
				result = ImageTools.scaleImage(bitmap, source.getWidth(), source.getHeight(), ImageView.ScaleType.FIT_XY);
				bitmap.recycle();
				if (result != null && Config.isPro == false && onlyInPro(index))
				{
					// The badge fills the bottom-right square of the thumbnail, with a side equal
					// to its shorter dimension.
					Bitmap resBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pro);
					Canvas canvas = new Canvas(result);
					// paint bitmap
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);
					int osize = Math.min(result.getWidth(), result.getHeight());
					// For a 128x100 result, osize is 100 and drect spans left 28, top 0, right
					// 128, bottom 100.
					Rect drect = new Rect(result.getWidth() - osize, result.getHeight() - osize, result.getWidth(), result.getHeight());
					canvas.drawBitmap(resBitmap, null, drect, paint);					
				}
			}
			catch(Exception e)
			{
				// Exceptions are swallowed, so the method returns whatever result holds at that
				// point: null if opening or loading the asset failed.
				e.getMessage();
			}
			return result;
		}
		return source;
	}
	
	@Override
	public Bitmap loadBitmap(int index) {
		// Entries gated by onlyInPro give null instead of a bitmap.
		if (onlyInPro(index))
			return null;
		return super.loadBitmap(index);
	}
	
	/**
	 * Performs the same load without the onlyInPro gate.
	 */
	public Bitmap loadBitmap2(int index) {
		return super.loadBitmap(index);
	}	
}
