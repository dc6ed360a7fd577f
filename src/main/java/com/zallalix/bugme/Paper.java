/*
 * Holds the settings of one paper and turns its file names into images. setDefaults fills in
 * whatever a loader left null or unset and resolves the colour names to colour numbers. The image
 * getters build paths under mFileRoot with a ".png" suffix. getMaskDrawable makes sure a
 * transformed copy of the mask exists in a "transforms" subdirectory, writing one through
 * transformMaskFile when needed. It then loads that copy as a drawable that erases whatever it is
 * drawn over. mFileRoot and mPaperId must be set, and setDefaults called, before the paper or
 * thumb getters are used.
 */
package com.zallalix.bugme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Paper {
	
	private static final String TAG = "Paper";
	
	public String mPackId;
	public String mPaperId;
	public String mName;
	
	public String mPaperFileName;
	public String mMaskFileName;
	public String mThumbFileName;
	public String mFileRoot;
	public String mTextColor;
	public String mPenColor;
	public int mTextColorNumber;
	public int mPenColorNumber;
	public RectF mTextRect = new RectF();
	public String mAction;
	
	/**
	 * Only fields still null are replaced, so values already set by a loader survive. For example,
	 * mPaperId "rose" with no paper file name gives "rose_paper". Call this again after changing
	 * mTextColor or mPenColor, because the numeric colours are resolved only at the end.
	 */
	public void setDefaults() {
		
		if (mPaperFileName == null) {
			mPaperFileName = mPaperId + "_paper";			// TODO - extensions
		}
		
		if (mThumbFileName == null) {
			mThumbFileName = mPaperId + "_thumb";			// TODO - extensions
		}		
		
		if (mTextColor == null) {
			// default text colour
			mTextColor = "black";
		}
		
		if (mPenColor == null) {
			// default pen color
			mPenColor = "black";
		}
		
		// default the rectangle if it's not set
		if (mTextRect.left < 0.01) {
			// Each edge is checked on its own, and any value under 0.01, including the 0 a new
			// RectF holds, counts as unset. A rect with only left = 0.2 therefore ends as 0.2,
			// 0.03, 0.925, 0.90.
			mTextRect.left = (float) 0.075;
		}

		if (mTextRect.top < 0.01) {
			mTextRect.top = (float) 0.03;
		}

		if (mTextRect.right < 0.01) {
			mTextRect.right = (float) 0.925;
		}
		
		if (mTextRect.bottom < 0.01) {
			mTextRect.bottom  = (float) 0.90;
		}
		
		// The names, given or defaulted to "black", are converted here, so the numeric fields
		// always match the names as they stood at this call.
		mTextColorNumber = PaletteDialog.colorFromName(mTextColor);
		mPenColorNumber = PaletteDialog.colorFromName(mPenColor);
	}
	
	/**
	 * compareTo returning 0 means an exact, case-sensitive match, and a null action gives false.
	 */
	public boolean isPickPhotoAction() {
		return ((mAction != null) && (mAction.compareTo("pick_photo") == 0));
	}
	
	public boolean isCameraAction() {
		return ((mAction != null) && (mAction.compareTo("camera") == 0));
	}
	
	/**
	 * With mFileRoot "/data/p" and "rose_paper", this gives "/data/p/rose_paper.png".
	 */
	private String buildFullName(String fileName) {
		return mFileRoot + "/" + fileName + ".png";
	}
	
	/**
	 * Same as buildFullName, but inside the "transforms" subdirectory where transformMaskFile
	 * writes its output.
	 */
	private String buildTransformedName(String fileName) {
		return mFileRoot + "/" + "transforms" + "/" + fileName + ".png";
	}
	
	public Bitmap getPaperImage(Context context, int width, int height) {
		return getImage(context, buildFullName(mPaperFileName), width, height, true);
	}
	
	public Drawable getPaperDrawable(Context context, int width, int height) {
		return getDrawable(context, buildFullName(mPaperFileName), width, height);
	}
	
	/**
	 * Transforms the mask the first time it is needed, then always loads the transformed copy.
	 * With no named mask, every path comes from PaperPack's defaults, and the cached copy sits
	 * under that default root.
	 */
	public BitmapDrawable getMaskDrawable(Context context, int width, int height) {
		
		String transformedMaskFilePath;
		String maskFileName;
		String maskFilePath;
		String maskFileRoot;
		
		if (mMaskFileName == null) {
			maskFileName = PaperPack.defaultMaskFileName();
			maskFilePath = PaperPack.defaultMaskFilePath();
			transformedMaskFilePath = PaperPack.defaultTransformedMaskFilePath();
			maskFileRoot = PaperPack.defaultMaskFileRoot();
			
		} else {
			maskFileName = mMaskFileName + ".png";				// TODO - extensions
			maskFilePath = buildFullName(mMaskFileName);
			transformedMaskFilePath = buildTransformedName(mMaskFileName);
					
			maskFileRoot = mFileRoot;
		}

		EPLog.d(TAG, String.format("getMaskImage() - getting %s", maskFileName));
		// need transform dir
		File transformsDir = new File(maskFileRoot, "transforms");
		if (!transformsDir.exists()) {
			EPLog.d(TAG, "getMaskImage() - Creating transformsDir");
			// A freshly created directory cannot hold a cached file, so the transform runs right
			// away. If mkdirs fails, nothing is written and the load below goes ahead regardless.
			if (!transformsDir.mkdirs()) {
				EPLog.d(TAG, "getMaskImage() - failed to create transformed dir");
			}
			else {
				// double check the create
				if (!transformsDir.exists()) {
					EPLog.d(TAG, "getMaskImage() - cant find transformsDir after create");
				}

				EPLog.d(TAG, String.format("getMaskImage() - transformsDirPAth is %s", transformsDir.getPath()));
				
				// now do the business
				transformMaskFile(maskFilePath, maskFileName, transformsDir, context, width, height);
			}
		}
		else {
			// An existing transformed file is reused as is, whatever width and height this call
			// passes, so it keeps the size of the call that first wrote it.
			EPLog.d(TAG, "getMaskImage() - transformsDir present");
			
			// only transform if the transformed file is missing
			File transformedFile = new File(transformsDir, maskFileName);
			// For a named mask this is the same path as transformedMaskFilePath.
			if (!transformedFile.exists())
			{
				EPLog.d(TAG, String.format("getMaskImage() - no transformed file - %s", transformedMaskFilePath));
				transformMaskFile(maskFilePath, maskFileName, transformsDir, context, width, height);
			}
		}
		
		// transformed mask is just another Paper image at this point
		BitmapDrawable maskDrawable = getDrawable(context, transformedMaskFilePath, width, height);
		
		// Bounds cover the full requested area, so the mask is stretched over the whole width by
		// height target.
		Rect maskDstRect = new Rect(0, 0, width, height);
		maskDrawable.setBounds(maskDstRect);
		
		// Filtering is off, so scaling does not blend mask edges. DST_OUT keeps the destination
		// only where the mask's alpha is low, so the parts of the mask bright in red erase
		// whatever lies beneath them.
		maskDrawable.getPaint().setFilterBitmap(false);
		maskDrawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		
		return maskDrawable;
	}
	
	/**
	 * Loads the mask without enlarging it and copies it through a colour matrix that makes alpha
	 * equal to red. It then saves the result as PNG under the mask's file name in transformsDir,
	 * where getMaskDrawable looks for it.
	 */
	private void transformMaskFile(String maskFilePath, String maskFileName, File transformsDir, Context context, int width, int height) {
		EPLog.d(TAG, String.format("transformMaskFile() - from %s", maskFileName));
			
		Bitmap maskBitmap = getImage(context, maskFilePath, width, height, false);
		int bw = maskBitmap.getWidth(), bh = maskBitmap.getHeight();
		
		// ARGB_8888 is needed so the copy has an alpha channel to receive the red values.
		Bitmap workingBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		
		Paint paint = new Paint();
		// keep the colour channels, take alpha from the red channel
		float[] redToAlpha = {1, 0, 0, 0, 0,
		                 0, 1, 0, 0, 0,
		                 0, 0, 1, 0, 0,
		                 1, 0, 0, 0, 0};
		paint.setColorFilter(new ColorMatrixColorFilter(redToAlpha));
		Canvas canvas = new Canvas(workingBitmap);
		Rect r = new Rect(0, 0, bw, bh);
		canvas.drawBitmap(maskBitmap, r, r, paint);
		// The source bitmap is released once drawn and must not be used after this line.
		maskBitmap.recycle();

		try {
			File file = new File(transformsDir, maskFileName);

			FileOutputStream fs = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect. A partly written file is
			// removed, so the next call transforms the mask again.
			if (!workingBitmap.compress(Bitmap.CompressFormat.PNG , 100, fs))
				file.delete();
			fs.close();
			// Existence is checked rather than trusted, because a failed compress deletes the file
			// above.
			if(file.exists()) {
				EPLog.d(TAG, String.format("transformMaskFile() - wrote to %s", file.getPath()));
			} else {
				EPLog.d(TAG, String.format("transformMaskFile() - failed to write to %s", file.getPath()));
			}
		} catch (FileNotFoundException e) {
			EPLog.e(TAG, "transformMaskFile - failed to open for write");
		} catch (IOException e) {
			EPLog.e(TAG, "transformMaskFile - exception on stream close");
		}
		// Runs after both the success and the caught-exception paths, since only the file on disk
		// is kept.
		workingBitmap.recycle();

	}
	
	/**
	 * Applies the same red-to-alpha transform in memory on every call, with nothing cached on
	 * disk. The caller owns the returned bitmap.
	 */
	public Bitmap oldgetMaskImage(Context context, int width, int height) {
		Bitmap bitmap;
		
		if (mMaskFileName == null) {
			bitmap = getImage(context, PaperPack.defaultMaskFilePath(), width, height, false);
		} else {
			bitmap = getImage(context, buildFullName(mMaskFileName), width, height, false);
		}

		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		
		Bitmap dest = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();
		// keep the colour channels, take alpha from the red channel
		float[] redToAlpha = {1, 0, 0, 0, 0,
		                 0, 1, 0, 0, 0,
		                 0, 0, 1, 0, 0,
		                 1, 0, 0, 0, 0};
		paint.setColorFilter(new ColorMatrixColorFilter(redToAlpha));
		
		Canvas canvas = new Canvas(dest);
		Rect r = new Rect(0, 0, bw, bh);
		canvas.drawBitmap(bitmap, r, r, paint);
		
		bitmap.recycle();
		
		return dest;
	}
		
	public Bitmap getThumbImage(Context context, int width, int height) {
		return getImage(context, buildFullName(mThumbFileName), width, height, true);
	}
	
	public Bitmap getImage(Context context, String fullPath, int width, int height, boolean allowEnlarge) {
		Uri imageUri = Uri.parse("file://" + fullPath);

		return Utils.loadImageIntoBitmap(context, imageUri, width, height, 0.0F, allowEnlarge);
	}
	
	public BitmapDrawable getDrawable(Context context, String fullPath, int width, int height) {
		return Utils.drawableForPng(context, fullPath, width, height);
	}
}
