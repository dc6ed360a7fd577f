/*
 * Lets the user draw freehand ink over a paper or photo background inside a note editor, and turns
 * the result into PNG bytes, previews and thumbnails. The view measures itself to a fixed
 * width-to-height ratio, capped by the editor's maximum height. A size change rebuilds two square
 * offscreen bitmaps and asks the editor to reload stored images. Touch or pen events grow a Path
 * that onDraw shows live over the committed ink; lifting the finger commits the path to
 * mInkBitmap. setEditor must be called before measuring, sizing, drawing or touch handling,
 * because every editor call dereferences the weak reference.
 */
package com.zallalix.bugme;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.zallalix.bugme2.pro.R;
import com.htc.pen.compat.PenEvent;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public class ScribbleView extends ImageView {

	static final String TAG = "ScribbleView";

	/**
	 * Holds committed strokes only; it is square, with side getScribbleWidth().
	 */
	private Bitmap mInkBitmap;
	/**
	 * Rebuilt on each frame from committed ink, the in-progress path and the mask, then copied to
	 * the screen.
	 */
	private Bitmap mInkBufferBitmap;
	private Canvas mInkCanvas;
	private Canvas mInkBufferCanvas;
	private Paint mBitmapPaint;

	private boolean mHasPhotoBackground = false;
	/**
	 * When true, getScribbleBlob and getScribbleBitmap return null, so nothing is saved.
	 */
	private boolean mIsEmpty;
	/**
	 * Set when a stroke starts; cleared when bitmaps are rebuilt or stored ink is loaded.
	 */
	private boolean mIsChanged;
	/**
	 * Last accepted point of the current stroke, used as the quad control point and for dirty-rect
	 * growth.
	 */
	private float mX, mY;
	/**
	 * Minimum movement in pixels on either axis before touch_move adds a segment.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	public static final float SCRIBBLE_ASPECT_RATIO = 0.9638554f;
	private Path mPath;
	private boolean mUsePenApi = false;
	/**
	 * Bounding box of the current stroke, padded by half the stroke width, passed to invalidate so
	 * only that area redraws.
	 */
	private Rect mDirtyRect = new Rect();
	private boolean mNeedToHandleSizeChange = false;
	/**
	 * True between touch_start and touch_up; move and up events without a start are ignored.
	 */
	private boolean mGotStart = false;

	// ====================================================
	// Setup and initialisation

	public ScribbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		EPLog.d(TAG, "Creating scribble, mISEmpty currently true");
		mIsEmpty = true;
	}

	public void initialise() {
		// Pen events are only recognised from Gingerbread on; otherwise all input goes through the
		// plain MotionEvent path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			mUsePenApi = true;
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * Returns old unchanged if its size matches; otherwise recycles it, so callers must drop any
	 * other reference to it, and allocates a new ARGB_8888 bitmap.
	 */
	public static Bitmap reuseBitmap(Bitmap old, int width, int height) {
		if (old != null) {
			if ((old.getWidth() == width) && (old.getHeight() == height)) {
				return (old);
			} else {
				old.recycle();
			}
		}
		return Bitmap.createBitmap(width, height, Config.ARGB_8888);
	}

	public void buildBitmaps() {
		// Below 10 px nothing is rebuilt and the previous bitmaps and canvases, or nulls, stay in
		// place.
		if (getScribbleWidth() >= 10) {
			mInkBufferBitmap = reuseBitmap(mInkBufferBitmap, getScribbleWidth(), getScribbleWidth());
			mInkBufferCanvas = new Canvas(mInkBufferBitmap);
			mInkBitmap = reuseBitmap(mInkBitmap, getScribbleWidth(), getScribbleWidth());
			mInkCanvas = new Canvas(mInkBitmap);
			mIsEmpty = true;
			mIsChanged = false;
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		}
	}

	// ====================================================
	// Sizing

	// The min and max proportion of the space available that we can use
	private static final float MINP = 0.25f;
	private static final float MAXP = 0.75f;

	private Paper mPaper;
	private BitmapDrawable mMaskDrawable;

	/**
	 * Weak, so this view does not keep the editor alive; getEditor returns null once the editor is
	 * collected.
	 */
	private WeakReference<NoteEditor> mEditorReference;

	private NoteEditor getEditor() {
		return mEditorReference.get();
	}

	/**
	 * Keeps the width-to-height ratio whenever one side is free or at least one is AT_MOST;
	 * EXACTLY on both sides, or UNSPECIFIED on both, falls back to ImageView's measuring.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get all the requirements
		int specModeW = MeasureSpec.getMode(widthMeasureSpec);
		int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
		int specModeH = MeasureSpec.getMode(heightMeasureSpec);
		int specSizeH = MeasureSpec.getSize(heightMeasureSpec);

		DisplayMetrics dm = new DisplayMetrics();
		getEditor().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Work out the measures we can use
		int screenW = dm.widthPixels;
		int screenH = dm.heightPixels;
		int minDim = Math.min(screenW, screenH);
		int maxHeight = getEditor().maxScribbleHeight();
		// Widest width that keeps the ratio at full height, e.g. a maxHeight of 500 gives
		// (int)481.93 = 481.
		int maxWidth = (int) (maxHeight * SCRIBBLE_ASPECT_RATIO);

		if ((specModeW == MeasureSpec.UNSPECIFIED)
				&& ((specModeH == MeasureSpec.EXACTLY) || (specModeH == MeasureSpec.AT_MOST))) {
			if (specSizeH > maxHeight) {
				specSizeH = maxHeight;
			}
			// Height bounded, width free: e.g. a height of 500 gives a width of 481.
			specSizeW = (int) ((float) specSizeH * SCRIBBLE_ASPECT_RATIO);
			setMeasuredDimension(specSizeW, specSizeH);
		} else if ((specModeH == MeasureSpec.UNSPECIFIED)
				&& ((specModeW == MeasureSpec.EXACTLY) || (specModeW == MeasureSpec.AT_MOST))) {
			if (specSizeW > maxWidth) {
				specSizeW = maxWidth;
			}
			// Converts width to height, caps it, then recomputes the width so the ratio still
			// holds; truncation can lose a pixel, e.g. width 481 gives height 499, then width 480.
			specSizeH = (int) ((float) specSizeW / SCRIBBLE_ASPECT_RATIO);
			if (specSizeH > maxHeight) {
				specSizeH = maxHeight;
			}
			specSizeW = (int) ((float) specSizeH * SCRIBBLE_ASPECT_RATIO);
			setMeasuredDimension(specSizeW, specSizeH);
		} else if (((specModeH == MeasureSpec.AT_MOST) && (specModeW == MeasureSpec.AT_MOST))
				|| ((specModeH == MeasureSpec.AT_MOST) && (specModeW == MeasureSpec.EXACTLY))
				|| ((specModeW == MeasureSpec.AT_MOST) && (specModeH == MeasureSpec.EXACTLY))) {
			if (specSizeH > maxHeight) {
				specSizeH = maxHeight;
			}
			if (specSizeW > maxWidth) {
				specSizeW = maxWidth;
			}

			// Narrows the width only when the width-derived height would not fit; otherwise both
			// clamped sizes are used as they are.
			if (specSizeH > specSizeW) {
				int h = (int) ((float) specSizeW / SCRIBBLE_ASPECT_RATIO);
				if (h > specSizeH) {
					specSizeW = (int) ((float) specSizeH * SCRIBBLE_ASPECT_RATIO);
				}
			} else {
				int w = (int) ((float) specSizeH * SCRIBBLE_ASPECT_RATIO);
				if (w > specSizeW) {
					specSizeH = (int) ((float) specSizeW / SCRIBBLE_ASPECT_RATIO);
				}
			}
			setMeasuredDimension(specSizeW, specSizeH);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		EPLog.i(TAG, "ScribbleView onSizeChanged");
		// Set before handleSizeChange so the rebuild below runs exactly once for this change.
		mNeedToHandleSizeChange = true;

		// set note text font size
		getEditor().setNoteTextSize(w, h);

		EPLog.i(TAG, "ScribbleView onSizeChanged done");
		handleSizeChange();
	}

	// Rebuilds the bitmaps and reloads the stored images once after a size change
	protected void handleSizeChange() {
		// The reload is needed because buildBitmaps marks the view empty and gives it a fresh
		// path.
		if (mNeedToHandleSizeChange) {
			mNeedToHandleSizeChange = false;
			EPLog.i(TAG, "ScribbleView handleSizeChange");
			buildBitmaps();
			getEditor().loadImagesFromDatabase();
			EPLog.i(TAG, "ScribbleView handleSizeChange done");
		}
	}

	/**
	 * Both offscreen bitmaps use this as their width and height.
	 */
	public int getScribbleWidth() {
		return this.getMeasuredWidth();
	}

	public int getScribbleHeight() {
		return this.getMeasuredHeight();
	}

	public void setEmpty(boolean value) {
		if (value == false) {
			EPLog.d(TAG, "setEmpty() - settign empty false");
		}
		mIsEmpty = value;
	}

	public boolean isEmpty() {
		return (mIsEmpty);
	}

	public boolean isChanged() {
		return (mIsChanged);
	}

	// ====================================================
	// Background photo
	public void setBackgroundPhoto(Bitmap bMap) {
		// A null photo only clears the flag and leaves the current background drawable in place;
		// the eraser paint is refreshed in both cases.
		if (bMap == null) {
			mHasPhotoBackground = false;
		} else {
			EPLog.i(TAG, "setBackgroundBitmap starts");
			mHasPhotoBackground = true;
			BitmapDrawable bd = new BitmapDrawable(getResources(), bMap);
			setBackgroundDrawable(bd);
			EPLog.i(TAG, "setBackgroundBitmap ends");
		}
		getEditor().refreshEraserPaint();
	}

	public Bitmap getBackgroundPhoto() {
		Bitmap answer = null;
		// Paper backgrounds return null here because setPaper clears the flag.
		if (mHasPhotoBackground) {
			Drawable dr = getBackground();
			if (dr != null) {
				if (dr instanceof BitmapDrawable) {
					BitmapDrawable bdr = (BitmapDrawable) dr;
					answer = bdr.getBitmap();
				}
			}
		}
		return (answer);
	}

	// ====================================================
	// Paper background

	int resourceIdForName(String name) {
		// error if not present
		PackageInfo packageInfo = null;
		try {
			packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		String packageName = packageInfo.packageName;
		return (getResources().getIdentifier(name, "drawable", packageName));
	}

	/**
	 * Installs a paper background and mask sized to the view and clears the photo flag; when the
	 * paper was just picked by the user, the note counts as non-empty so it is saved even without
	 * ink.
	 */
	public void setPaper(Paper pp, boolean followingBackgroundSelection) {
		mPaper = pp;
		if (mPaper == null) {
			EPLog.e(TAG, "Null paper in setPaper");
		} else {
			Drawable dr = pp.getPaperDrawable(getContext(), getScribbleWidth(), getScribbleHeight());
			setBackgroundDrawable(dr);
			mHasPhotoBackground = false;
			recycleMask();
			mMaskDrawable = pp.getMaskDrawable(getContext(), getScribbleWidth(), getScribbleHeight());
			if (followingBackgroundSelection) {
				mIsEmpty = false;
			}
		}
	}

	private void recycleMask() {
		// A mask whose drawable has no bitmap is left in place rather than set to null.
		if ((mMaskDrawable != null) && (mMaskDrawable.getBitmap() != null)) {
			mMaskDrawable.getBitmap().recycle();
			mMaskDrawable = null;
		}
	}

	// ====================================================
	// Get/set bitmaps

	public void setScribbleBlob(byte[] buffer) {
		// BitmapFactory returns null for undecodable bytes, and setScribbleBitmap then ignores the
		// result.
		if (buffer != null) {
			Bitmap newBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			setScribbleBitmap(newBitmap);
		}
	}

	public void setScribbleBitmap(Bitmap newBitmap) {
		if (newBitmap != null) {
			// Draws at the origin over any existing ink without clearing it; if the canvas is not
			// built yet the pixels are dropped, but the flags below still change.
			if ((mInkCanvas != null) && (mBitmapPaint != null)) {
				mInkCanvas.drawBitmap(newBitmap, 0f, 0f, mBitmapPaint);
			}
			EPLog.d(TAG, "Creating scribble, mISEmpty now false");
			mIsEmpty = false;
			mIsChanged = false;
		}
	}

	// constrained geometry
	public Bitmap getThumbnailBitmap(boolean allphoto) {
		int max_thumbnail_pix = (int) getContext().getResources().getDimension(R.dimen.note_board_note_size);
		// Square thumbnail on a transparent background (colour 0), sized from a dimension
		// resource.
		return getPreviewBitmap(0, max_thumbnail_pix, max_thumbnail_pix, allphoto);
	}

	public byte[] getScribbleBlob() {
		byte[] answer = null;
		if (!mIsEmpty) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value has no effect.
			mInkBitmap.compress(CompressFormat.PNG, 100, bos);
			answer = bos.toByteArray();
		}
		return (answer);
	}

	public Bitmap getScribbleBitmap() {
		// Returns the live ink bitmap itself, so callers must not recycle it.
		return (mIsEmpty ? null : mInkBitmap);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		InputMethodManager imm = (InputMethodManager) getEditor().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// touch_start requests focus, so starting a stroke also hides the soft keyboard.
		if (gainFocus) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0, null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mInkBufferCanvas != null) {
			// SRC mode replaces every pixel with transparent; the default blending would leave the
			// previous frame in place.
			mInkBufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
			mInkBufferCanvas.drawBitmap(mInkBitmap, 0f, 0f, mBitmapPaint);
			mInkBufferCanvas.drawPath(mPath, getEditor().getActivePaint());
			if (mMaskDrawable != null) {
				// The mask is drawn after the ink and path so it lies on top of both.
				mMaskDrawable.draw(mInkBufferCanvas);
			}
			canvas.drawBitmap(mInkBufferBitmap, 0f, 0f, null);
			// Called on every frame that has bitmaps to draw.
			getEditor().saveNoteIfNew();
		}
	}

	// ------------------------------------------------------------------
	// Based on maximum size
	Bitmap getPreviewBitmap(int bgcolor, int width, int height, boolean allphoto) {
		Bitmap answer = null;

		if ((width == 0) || (height == 0)) {
			answer = null;
		} else if (mInkBitmap == null) {
			EPLog.e(TAG, "Null mInkBitmap in getPreviewBitmap");
			answer = null;
		} else {

			// bitmap to draw onto
			EPLog.i(TAG, "getPreviewBitmap - allocating " + String.valueOf(width) + " by " + String.valueOf(height));

			answer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			// Canvas to draw answer
			Canvas bitmapCanvas = new Canvas(answer);
			bitmapCanvas.drawColor(bgcolor);

			// Shared rectangle for the target
			Rect targetRect = new Rect(0, 0, width, height);
			Rect srcRect = new Rect(0, 0, mInkBitmap.getWidth(), mInkBitmap.getHeight());

			Drawable background = getBackground();
			Rect oldBounds = background.copyBounds();
			if ((oldBounds.height() == height) && (oldBounds.width() == width)) {
				background.draw(bitmapCanvas);
			} else if (!allphoto) {
				background.setBounds(targetRect);
				background.draw(bitmapCanvas);
				background.setBounds(oldBounds);
			} else {
				// A new drawable from the constant state is sized here, so the drawable shown on
				// screen keeps its bounds.
				Drawable sizeDr = background.getConstantState().newDrawable();
				sizeDr.setBounds(targetRect);
				sizeDr.draw(bitmapCanvas);
			}
			// The buffer is not cleared first; committed ink and then the mask are drawn over its
			// last contents.
			mInkBufferCanvas.drawBitmap(mInkBitmap, srcRect, srcRect, mBitmapPaint);
			mMaskDrawable.draw(mInkBufferCanvas);
			bitmapCanvas.drawBitmap(mInkBufferBitmap, srcRect, targetRect, null);
		}
		return (answer);
	}

	/**
	 * Only replaces the paper and mask; the background drawable and flags stay as they are, while
	 * decoratePhoto needs both.
	 */
	public void setPaperForPhoto(Paper pp) {
		mPaper = pp;
		recycleMask();
		mMaskDrawable = pp.getMaskDrawable(getContext(), getScribbleWidth(), getScribbleHeight());
	}

	/**
	 * The passed bitmap is always recycled before return, either directly or after it has been
	 * copied, so callers must not use it afterwards.
	 */
	public Bitmap decoratePhoto(Bitmap photoIn) {
		Bitmap answer = null;
		EPLog.i(TAG, "decoratePhoto starts");
		Bitmap photoBitmap = photoIn;
		RectF dstRectF = new RectF(0, 0, getScribbleWidth(), getScribbleHeight());

		int imageWidth = photoBitmap.getWidth();
		int imageHeight = photoBitmap.getHeight();
		Rect srcRect = new Rect(0, 0, imageWidth, imageHeight);

		// Converted to a mutable ARGB_8888 copy because a Canvas needs a mutable bitmap to draw
		// the mask on.
		if (!photoBitmap.getConfig().equals(Config.ARGB_8888)) {
			EPLog.i(TAG, "Bad config in decoratePhoto");
			Bitmap newBitmap = photoBitmap.copy(Config.ARGB_8888, true);
			photoBitmap.recycle();
			photoBitmap = newBitmap;
		}

		// apply the mask to the photo
		Canvas photoCanvas = new Canvas(photoBitmap);
		mMaskDrawable.draw(photoCanvas);

		answer = Bitmap.createBitmap(getScribbleWidth(), getScribbleHeight(), Bitmap.Config.ARGB_8888);
		Canvas answerCanvas = new Canvas(answer);

		Drawable dr = mPaper.getPaperDrawable(getContext(), getScribbleWidth(), getScribbleHeight());

		// Draw paper background
		dr.draw(answerCanvas);
		// The masked photo is stretched to the view size over the paper background.
		answerCanvas.drawBitmap(photoBitmap, srcRect, dstRectF, null);

		photoBitmap.recycle();
		EPLog.i(TAG, "decoratePhoto ends");
		return (answer);
	}

	// ====================================================
	// Drawing

	private void touch_start(float x, float y) {
		mGotStart = true;
		mIsChanged = true;
		mIsEmpty = false;
		requestFocus();
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		initDirtyRect(mX, mY);
		invalidate(mDirtyRect);
	}

	private void touch_move(float x, float y) {
		if (mGotStart) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// The previous point is the control point and the midpoint is the end, which
				// smooths corners; e.g. from (10,10) to (20,14) the curve ends at (15,12). Smaller
				// moves are dropped without updating mX and mY, so they add up until the tolerance
				// is reached.
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
				extendDirtyRect(mX, mY);
				invalidate(mDirtyRect);
			}
		}
	}

	private void touch_up() {
		if (mGotStart) {
			// Closes the gap left by ending each curve at a midpoint.
			mPath.lineTo(mX, mY);
			// commit the path to our offscreen
			mInkCanvas.drawPath(mPath, getEditor().getInkPaint());
			// kill this so we don't double draw
			mPath.reset();
			mGotStart = false;
			extendDirtyRect(mX, mY);
			invalidate(mDirtyRect);
		}
	}

	private void initDirtyRect(float x, float y) {
		// Truncated half stroke width plus 2 px; e.g. a stroke of 9 at (100,50) gives the rect
		// 94,44 to 106,56.
		float rect_half_width = (int) (getEditor().getActivePaint().getStrokeWidth() / 2f) + 2;
		mDirtyRect.left = (int) (x - rect_half_width);
		mDirtyRect.top = (int) (y - rect_half_width);
		mDirtyRect.right = (int) (x + rect_half_width);
		mDirtyRect.bottom = (int) (y + rect_half_width);
	}

	/**
	 * Only grows the rect, so it covers the whole stroke so far.
	 */
	private void extendDirtyRect(float x, float y) {
		float rect_half_width = (int) (getEditor().getActivePaint().getStrokeWidth() / 2f) + 2;
		int left = (int) (x - rect_half_width);
		int top = (int) (y - rect_half_width);
		int right = (int) (x + rect_half_width);
		int bottom = (int) (y + rect_half_width);
		if (left < mDirtyRect.left) {
			mDirtyRect.left = left;
		}
		if (right > mDirtyRect.right) {
			mDirtyRect.right = right;
		}
		if (top < mDirtyRect.top) {
			mDirtyRect.top = top;
		}
		if (bottom > mDirtyRect.bottom) {
			mDirtyRect.bottom = bottom;
		}
	}

	private void checkPenButtons(int penButton) {
		switch (penButton) {
		default:
			break;
		}
	}

	/**
	 * Commits an open stroke when a touch lands outside this view, so the stroke is not left
	 * hanging.
	 */
	public void touchEventElsewhere() {
		if (mGotStart) {
			touch_up();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean answer = false;

		// First bound check
		Rect r = new Rect();
		Point globalOffset = new Point();
		// Events are consumed only while part of the view is visible on screen; otherwise false is
		// returned and nothing is drawn.
		if (getGlobalVisibleRect(r, globalOffset)) {
			answer = true;
			r.offset(-globalOffset.x, -globalOffset.y);

			float x = event.getX();
			float y = event.getY();

			if (mUsePenApi && PenEvent.isPenEvent(event)) {
				int penAction = PenEvent.PenAction(event);
				int button = PenEvent.PenButton(event);
				// pen actions: 30 down, 31 up, 32 move
				switch (penAction) {
				case 30: {
					// The pen button chosen on the down event picks erase or pen mode before the
					// stroke begins.
					if (button == 42) {
						getEditor().setEraseMode();
					} else if (button == 41) {
						getEditor().setPenMode(3);
					} else {
						getEditor().setPenMode(1);
					}
					touch_start(x, y);
					break;
				}
				case 31:
					touch_up();
					break;
				case 32:
					touch_move(x, y);
					break;
				default:
					break;
				}
			} else {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					touch_start(x, y);
					break;
				}
				case MotionEvent.ACTION_MOVE:
					touch_move(x, y);
					break;
				case MotionEvent.ACTION_UP:
				// A cancelled gesture is committed like a normal lift.
				case MotionEvent.ACTION_CANCEL:
					touch_up();
					break;
				default:
					break;
				}
			}
		}

		return (answer); // indicate event was handled
	}

	// ====================================================
	// Cleanup

	public void setEditor(NoteEditor ne) {
		// Must run before any method that uses the editor.
		mEditorReference = new WeakReference<NoteEditor>(ne);
	}

	/**
	 * After this, onDraw skips the ink because the buffer canvas is null, and editor-dependent
	 * methods would throw, so it must be the last call.
	 */
	public void prepareForDestruction() {
		setBackgroundDrawable(null);
		mPaper = null;
		if (mInkBitmap != null) {
			mInkBitmap.recycle();
		}
		mInkBitmap = null;
		mInkCanvas = null;
		mPath = null;
		mBitmapPaint = null;
		recycleMask();
		if (mInkBufferBitmap != null) {
			mInkBufferBitmap.recycle();
		}
		mInkBufferBitmap = null;
		mInkBufferCanvas = null;
		mEditorReference = null;
	}

	// ====================================================
	// Transmit

	public byte[] getSendBitmapBytes() {
		byte[] answer = null;
		// Full-size preview on white, so the sent image has no transparent areas.
		Bitmap returnBitmap = getPreviewBitmap(Color.WHITE, getScribbleWidth(), getScribbleHeight(), false);
		if (returnBitmap != null) {

			if ((getEditor().getNoteEditText() != null) && (getEditor().getNoteEditText().getText().length() > 0)) {
				// overlay the note text onto the preview
				Canvas temp = new Canvas(returnBitmap);
				Rect bmRect = new Rect(0, 0, returnBitmap.getWidth(), returnBitmap.getHeight());

				// The note text bitmap is stretched to cover the whole preview.
				temp.drawBitmap(getEditor().getNoteEditText().getBitmap(), null, bmRect, null);
			}

			answer = getBitmapPngBytes(returnBitmap);
			// The temporary preview is recycled once its bytes have been taken.
			returnBitmap.recycle();
		}
		return (answer);
	}

	byte[] getBitmapPngBytes(Bitmap bmp) {
		byte[] answer = null;
		if (bmp == null) {
			answer = null;
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Null in, null out; PNG ignores the quality value.
			bmp.compress(CompressFormat.PNG, 85, bos);
			answer = bos.toByteArray();
		}
		return (answer);
	}
}
