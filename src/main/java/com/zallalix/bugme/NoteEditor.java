package com.zallalix.bugme;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.zallalix.bugme2.pro.R;

/**
 * Edits one note: its text in a LinedEditText over the ScribbleView, which holds the paper, the
 * ink and the mask. ACTION_INSERT on the notes URI makes a new note with the default paper and
 * edits it; ACTION_EDIT edits the given note. Leaving the editor saves the text, the scribble and
 * a thumbnail.
 */
public class NoteEditor extends ActionBarActivity {

	private static final String TAG = "NoteEditor";

	private Uri mUri;
	private Cursor mCursor;
	private Paper mPaper;
	private ScribbleView mScribbleView;
	private LinedEditText mNoteText;
	private TextView mAlertTime;

	/** A note inserted by this editor that has not been saved yet. */
	private boolean mIsNew = false;

	private boolean mDrawing = false;
	private boolean mErasing = false;
	private int mPenMode = 1;
	private Paint mInkPaint = new Paint();
	private Paint mEraserPaint = new Paint();

	private ContentObserver mNoteObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (mCursor != null && mCursor.requery() && mCursor.moveToFirst()) {
				refreshPens();
				showAlertTime();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Like the preview, the editor waits for the paper packs and then comes back.
		if (!PaperPack.packsAreUpToDate(this)) {
			UpdateActivity.launchUpdateActivity(this, getIntent());
			finish();
			return;
		}

		Intent intent = getIntent();
		if (Intent.ACTION_INSERT.equals(intent.getAction())) {
			mUri = insertNewNote(intent.getData());
			mIsNew = true;
			setIntent(new Intent(Intent.ACTION_EDIT, mUri));
		} else {
			mUri = intent.getData();
		}
		mCursor = managedQuery(mUri, BugMe.Notes.PROJECTION, null, null, null);
		if (mCursor == null || !mCursor.moveToFirst()) {
			EPLog.e(TAG, "No note at " + mUri);
			finish();
			return;
		}
		mCursor.registerContentObserver(mNoteObserver);

		// A process started here (widget, notification) has not run the board's sizing yet.
		if (NoteBoardActivity.sScribbleViewHeight <= 0) {
			new NoteBoardActivity().textSizingPrecalculations(this);
		}

		setContentView(R.layout.note_editor_relative_layout);
		Note note = new Note(this, mCursor);
		mPaper = PaperPack.getPaper(this, note.getPaperPackId(), note.getPaperId());

		mNoteText = (LinedEditText) findViewById(R.id.NoteTextView);
		mNoteText.setText(note.getText());
		mNoteText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// While drawing, touches on the text go to the scribble underneath.
				return mDrawing && mScribbleView.onTouchEvent(event);
			}
		});

		mScribbleView = (ScribbleView) findViewById(R.id.ScribbleView);
		mScribbleView.setEditor(this);
		mScribbleView.initialise();

		mAlertTime = (TextView) findViewById(R.id.note_alert_time);
		refreshPens();
		showAlertTime();

		findViewById(R.id.buttonPaint).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setPenMode(1);
			}
		});
		findViewById(R.id.buttonText).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDrawing(false);
			}
		});
		findViewById(R.id.buttonAlarm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Note(NoteEditor.this, mCursor).showAlarmPicker();
			}
		});
		findViewById(R.id.buttonToCork).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(NoteBoardActivity.makeNoteBoardIntent(NoteEditor.this));
				finish();
			}
		});
	}

	/** The note's alert time, or "No Alarm". */
	private void showAlertTime() {
		StringBuilder label = new StringBuilder();
		new Note(this, mCursor).getTimeDateLabel(label, true);
		mAlertTime.setText(label);
	}

	/**
	 * Inserts a note with the default paper and its pen.
	 */
	private Uri insertNewNote(Uri notesUri) {
		PaperPack.readPacks(this, false);
		Paper paper = PaperPack.defaultPaper(this);
		ContentValues values = new ContentValues();
		if (paper != null) {
			values.put(BugMe.Notes.PAPER_PACK_ID, paper.mPackId);
			values.put(BugMe.Notes.PAPER_ID, paper.mPaperId);
			values.put(BugMe.Notes.PEN_COLOR, paper.mPenColorNumber);
		}
		values.put(BugMe.Notes.PEN_WIDTH, 2);
		return getContentResolver().insert(notesUri, values);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCursor != null) {
			saveNote();
		}
	}

	@Override
	protected void onDestroy() {
		if (mCursor != null) {
			mCursor.unregisterContentObserver(mNoteObserver);
		}
		if (mScribbleView != null) {
			mScribbleView.prepareForDestruction();
		}
		super.onDestroy();
	}

	/**
	 * Saves the text, the scribble and the thumbnail when anything changed, or the note is new.
	 */
	void saveNote() {
		Note note = new Note(this, mCursor);
		String text = mNoteText.getText().toString();
		if (!mIsNew && text.equals(note.getText()) && !mScribbleView.isChanged()) {
			return;
		}
		mIsNew = false;
		EPLog.i(TAG, "saveNote " + mUri);

		Note.setScribble(this, mCursor, mScribbleView.getScribbleBitmap());
		Bitmap thumbnail = mScribbleView.getThumbnailBitmap(mScribbleView.getBackgroundPhoto() != null);
		if (thumbnail != null) {
			Note.setThumbnail(this, mCursor, thumbnail);
		}

		ContentValues values = new ContentValues();
		values.put(BugMe.Notes.TEXT, text);
		values.put(BugMe.Notes.MODIFIED_DATE, System.currentTimeMillis());
		getContentResolver().update(mUri, values, null, null);
		BugMe.updateWidgets(this);
	}

	/**
	 * Called on the scribble's first draw: a new note is saved then, so it is on the board even
	 * if the editor is never left normally.
	 */
	public void saveNoteIfNew() {
		if (mIsNew) {
			saveNote();
		}
	}

	// ====================================================
	// For the ScribbleView

	/**
	 * The scribble's size as the board worked it out for this screen.
	 */
	public int maxScribbleHeight() {
		return NoteBoardActivity.sScribbleViewHeight;
	}

	/**
	 * Lays the text over the scribble of w by h: inside the paper's text rect, in the note's
	 * typeface and size, with no more lines than fit.
	 */
	public void setNoteTextSize(int w, int h) {
		Note note = new Note(this, mCursor);
		final ViewGroup.LayoutParams lp = mNoteText.getLayoutParams();
		lp.width = w;
		lp.height = h;
		// This runs while the scribble is laid out, so the text's new size waits for the next
		// layout pass.
		mNoteText.post(new Runnable() {
			public void run() {
				mNoteText.setLayoutParams(lp);
			}
		});

		int left = 0, top = 0, right = 0, bottom = 0;
		if (mPaper != null) {
			left = (int) (mPaper.mTextRect.left * w);
			top = (int) (mPaper.mTextRect.top * h);
			right = (int) ((1.0f - mPaper.mTextRect.right) * w);
			bottom = (int) ((1.0f - mPaper.mTextRect.bottom) * h);
			mNoteText.setTextColor(mPaper.mTextColorNumber);
		}
		mNoteText.setPadding(left, top, right, bottom);
		mNoteText.setTypeface(note.getTypeface(this));
		mNoteText.setTextSize(note.getTypefaceSize());

		Paint.FontMetrics fm = mNoteText.getPaint().getFontMetrics();
		float lineHeight = Math.abs(fm.ascent) + fm.descent;
		mNoteText.setMaxLines((int) ((h - top - bottom) / lineHeight));
	}

	/**
	 * Puts the note's paper or photo and its stored ink into the freshly built scribble.
	 */
	public void loadImagesFromDatabase() {
		Bitmap photo = Note.getBackgroundPhoto(this, mCursor);
		if (mPaper != null) {
			if (photo != null) {
				mScribbleView.setPaperForPhoto(mPaper);
				mScribbleView.setBackgroundPhoto(photo);
			} else {
				mScribbleView.setPaper(mPaper, false);
			}
		}
		mScribbleView.setScribbleBitmap(Note.getScribble(this, mCursor));
	}

	public LinedEditText getNoteEditText() {
		return mNoteText;
	}

	/** The paint a stroke is committed with: the pen, or the eraser in erase mode. */
	public Paint getInkPaint() {
		return mErasing ? mEraserPaint : mInkPaint;
	}

	/** The paint the stroke in progress is shown with. */
	public Paint getActivePaint() {
		return getInkPaint();
	}

	/**
	 * Draws with the note's pen, mode times its width (1 for the pen, 3 for a pen's second
	 * button).
	 */
	public void setPenMode(int mode) {
		mPenMode = mode;
		mErasing = false;
		setDrawing(true);
		refreshPens();
	}

	/** The next strokes take the ink away and show the paper or photo underneath. */
	public void setEraseMode() {
		mErasing = true;
		setDrawing(true);
		refreshEraserPaint();
	}

	/**
	 * The eraser clears the ink, so the paper or the photo shows through.
	 */
	public void refreshEraserPaint() {
		mEraserPaint.setAntiAlias(true);
		mEraserPaint.setStyle(Paint.Style.STROKE);
		mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
		mEraserPaint.setStrokeCap(Paint.Cap.ROUND);
		mEraserPaint.setStrokeWidth(mInkPaint.getStrokeWidth() * 4);
		mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	private void refreshPens() {
		Note note = new Note(this, mCursor);
		float density = getResources().getDisplayMetrics().density;
		mInkPaint.setAntiAlias(true);
		mInkPaint.setDither(true);
		mInkPaint.setStyle(Paint.Style.STROKE);
		mInkPaint.setStrokeJoin(Paint.Join.ROUND);
		mInkPaint.setStrokeCap(Paint.Cap.ROUND);
		mInkPaint.setColor(note.getPenColor());
		mInkPaint.setStrokeWidth(note.getPenWidth() * mPenMode * density);
		refreshEraserPaint();
	}

	/** Drawing sends touches to the scribble, typing to the text. */
	void setDrawing(boolean drawing) {
		mDrawing = drawing;
		if (!drawing) {
			mNoteText.requestFocus();
		}
	}
}
