/*
 * Runs the editing screen for one note row, held in a managed cursor that each helper reads again
 * through new Note(this, mCursor). onCreate resolves the row or inserts a new one, builds the text
 * and the ScribbleView, and wires the tool buttons; the methods under "For the ScribbleView" serve
 * the view after setEditor. Each change is written through the ContentResolver and followed by
 * requery and moveToFirst so later reads see it, while mNoteObserver refreshes the pens and the
 * alert label when the row changes. onPause saves the note.
 */
package com.zallalix.bugme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.zallalix.bugme2.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edits one note: its text in a LinedEditText over the ScribbleView, which holds the paper, the
 * ink and the mask. ACTION_INSERT on the notes URI makes a new note with the default paper and
 * edits it; ACTION_EDIT edits the given note. Leaving the editor saves the text, the scribble and
 * a thumbnail.
 */
public class NoteEditor extends ActionBarActivity implements PaletteDialog.OnPenChangedListener, DialogInterface.OnDismissListener {

	private static final String TAG = "NoteEditor";

	/**
	 * The request codes tell the two image results apart in onActivityResult.
	 */
	private static final int REQUEST_PICK_PHOTO = 1;
	private static final int REQUEST_CAMERA = 2;
	/**
	 * The step for the font buttons, in the stored size units that setNoteTextSize passes to
	 * setTextSize as sp.
	 */
	private static final float FONT_SIZE_STEP = 2.0f;

	private Uri mUri;
	private Cursor mCursor;
	private Paper mPaper;
	private ScribbleView mScribbleView;
	private LinedEditText mNoteText;
	private TextView mAlertTime;

	/** A note inserted by this editor that has not been saved yet. */
	private boolean mIsNew = false;
	/** The paper, photo or font changed, so the thumbnail is to be made again. */
	private boolean mPaperChanged = false;

	private BackgroundsDialog mBackgroundsDialog;
	/** The photo or camera paper picked, until its image comes back. */
	private Paper mPhotoPaper;
	private File mCameraFile;

	private boolean mDrawing = false;
	private boolean mErasing = false;
	/**
	 * Multiplies the note's pen width; setPenMode sets it.
	 */
	private int mPenMode = 1;
	/**
	 * The ScribbleView gets these paints through getInkPaint and getActivePaint, so refreshing
	 * them changes the next stroke.
	 */
	private Paint mInkPaint = new Paint();
	private Paint mEraserPaint = new Paint();

	/**
	 * The Handler is created with the activity on the main thread, so onChange runs there. The
	 * cursor is read only if it can be requeried and still has its row.
	 */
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
			// Later getIntent calls then see an edit of the inserted row instead of another
			// insert.
			setIntent(new Intent(Intent.ACTION_EDIT, mUri));
		} else {
			mUri = intent.getData();
		}
		// managedQuery ties the cursor to the activity's lifecycle; an empty result means the URI
		// names no note.
		mCursor = managedQuery(mUri, BugMe.Notes.PROJECTION, null, null, null);
		if (mCursor == null || !mCursor.moveToFirst()) {
			EPLog.e(TAG, "No note at " + mUri);
			// Nothing was registered or shown, so pause and destroy have nothing to save or undo.
			mCursor = null;
			finish();
			return;
		}
		mCursor.registerContentObserver(mNoteObserver);

		// A process started here (widget, notification) has not run the board's sizing yet.
		if (NoteBoardActivity.sScribbleViewHeight <= 0) {
			new NoteBoardActivity().textSizingPrecalculations(this);
		}

		setContentView(R.layout.note_editor_relative_layout);
		// Reads the row the cursor currently points at; the paper comes from the pack and paper
		// ids stored with the note.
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
				// Pen first; pressed again while drawing, it swaps between pen and eraser.
				if (mDrawing && !mErasing) {
					setEraseMode();
				} else {
					setPenMode(1);
				}
				((TextView) v).setText(mErasing ? "Eraser" : "Pen");
			}
		});
		findViewById(R.id.buttonColours).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A fresh Note, so the palette opens with the pen as currently stored.
				Note note = new Note(NoteEditor.this, mCursor);
				PaletteDialog palette = new PaletteDialog(NoteEditor.this, NoteEditor.this);
				palette.show();
				palette.prepare(note.getPenWidth(), note.getPenColor());
			}
		});
		findViewById(R.id.buttonBackgrounds).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mBackgroundsDialog = new BackgroundsDialog(NoteEditor.this, NoteEditor.this, true);
				mBackgroundsDialog.show();
				mBackgroundsDialog.prepare(mPaper);
			}
		});
		findViewById(R.id.fontSmaller).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float size = new Note(NoteEditor.this, mCursor).getTypefaceSize() - FONT_SIZE_STEP;
				// Math.max holds the size at the legible minimum; pressing again at the minimum
				// just stores the minimum again.
				setFont(null, Math.max(size, NotificationSettings.MIN_LEGIBLE_TYPEFACE_SIZE));
			}
		});
		findViewById(R.id.fontBigger).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float size = new Note(NoteEditor.this, mCursor).getTypefaceSize() + FONT_SIZE_STEP;
				// No bigger than one line in the paper's text rect.
				Paint paint = new Paint(mNoteText.getPaint());
				// The stored size is in sp, so it is turned into pixels before it is measured
				// against the view.
				paint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
				Paint.FontMetrics fm = paint.getFontMetrics();
				// The line height is compared with the inner height of the text field. When even
				// one line would not fit, the click does nothing.
				if (Math.abs(fm.ascent) + fm.descent <= mNoteText.getHeight() - mNoteText.getPaddingTop() - mNoteText.getPaddingBottom()) {
					setFont(null, size);
				}
			}
		});
		findViewById(R.id.fontCycle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A size of 0 leaves the size unchanged.
				setFont(nextFontName(new Note(NoteEditor.this, mCursor).getTypefaceName()), 0);
			}
		});
		findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareNote();
			}
		});
		findViewById(R.id.buttonTrash).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deleting happens only after the user confirms.
				new AlertDialog.Builder(NoteEditor.this)
				.setMessage("Are you sure you want to delete this note?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteNote();
					}
				})
				.setNegativeButton("No", null)
				.show();
			}
		});
		findViewById(R.id.buttonText).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaving drawing mode also moves focus to the text.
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
				// finish leads to onPause, which saves the note before the board shows.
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
		// With no default paper, the row gets only a pen width and uses its other column defaults.
		if (paper != null) {
			values.put(BugMe.Notes.PAPER_PACK_ID, paper.mPackId);
			values.put(BugMe.Notes.PAPER_ID, paper.mPaperId);
			values.put(BugMe.Notes.PEN_COLOR, paper.mPenColorNumber);
		}
		// A width of 2 becomes 2 × mode × density in refreshPens, e.g. 3 px at density 1.5.
		values.put(BugMe.Notes.PEN_WIDTH, 2);
		return getContentResolver().insert(notesUri, values);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// mCursor is null when onCreate gave up or the note was deleted, so nothing is saved then.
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
			// The scribble is released before the activity's own teardown.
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
		// Nothing is written when the note is not new, the paper and font are the same, the text
		// matches the row and no ink was added.
		if (!mIsNew && !mPaperChanged && text.equals(note.getText()) && !mScribbleView.isChanged()) {
			return;
		}
		// The flags are cleared before the writes, so a later call with nothing new returns early.
		mIsNew = false;
		mPaperChanged = false;
		EPLog.i(TAG, "saveNote " + mUri);

		Note.setScribble(this, mCursor, mScribbleView.getScribbleBitmap());
		// The argument tells the view whether a photo lies under the ink.
		Bitmap thumbnail = mScribbleView.getThumbnailBitmap(mScribbleView.getBackgroundPhoto() != null);
		if (thumbnail != null) {
			Note.setThumbnail(this, mCursor, thumbnail);
		}

		ContentValues values = new ContentValues();
		values.put(BugMe.Notes.TEXT, text);
		values.put(BugMe.Notes.MODIFIED_DATE, System.currentTimeMillis());
		getContentResolver().update(mUri, values, null, null);
		// Without the requery, the next saveNote would compare against the old text and write
		// again.
		mCursor.requery();
		mCursor.moveToFirst();
		BugMe.updateWidgets(this);
	}

	/**
	 * Called on the scribble's first draw: a new note is saved then, so it is on the board even
	 * if the editor is never left normally.
	 */
	public void saveNoteIfNew() {
		// Only the first save of an inserted note happens this early; later ones wait for onPause.
		if (mIsNew) {
			saveNote();
		}
	}

	// ====================================================
	// Tools

	/** From the palette: the new pen is stored with the note. */
	public void penChanged(int width, int color) {
		ContentValues values = new ContentValues();
		values.put(BugMe.Notes.PEN_WIDTH, width);
		values.put(BugMe.Notes.PEN_COLOR, color);
		// The note is updated before the pen mode is set.
		getContentResolver().update(mUri, values, null, null);
		setPenMode(1);
	}

	/** The backgrounds dialog closed: a paper is shown and stored, a photo or camera asked for. */
	public void onDismiss(DialogInterface dialog) {
		// Only the backgrounds dialog is handled; any other dialog that reports here is ignored.
		if (dialog != mBackgroundsDialog) {
			return;
		}
		if (mBackgroundsDialog.backgroundClicked()) {
			Paper paper = mBackgroundsDialog.paperForSelection();
			// The stored photo and the shown photo are cleared so the plain paper shows instead.
			Note.setBackgroundPhoto(this, mCursor, null);
			mScribbleView.setBackgroundPhoto(null);
			setPaper(paper);
			mScribbleView.setPaper(paper, true);
		} else if (mBackgroundsDialog.photoButtonClicked()) {
			// The chosen paper is kept until the photo comes back in onActivityResult.
			mPhotoPaper = mBackgroundsDialog.paperForSelection();
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK_PHOTO);
		} else if (mBackgroundsDialog.cameraButtonClicked()) {
			mPhotoPaper = mBackgroundsDialog.paperForSelection();
			// The camera writes its full-size picture to this fixed file, so each capture replaces
			// the last one.
			mCameraFile = new File(getExternalCacheDir(), "camera.jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
			startActivityForResult(intent, REQUEST_CAMERA);
		}
		// Cleared so a dismissal from another dialog is not matched against this one.
		mBackgroundsDialog = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result with no pending paper, leaves the note as it was.
		if (resultCode != RESULT_OK || mPhotoPaper == null) {
			return;
		}
		// The photo is decoded at the scribble's size.
		int w = mScribbleView.getScribbleWidth();
		int h = mScribbleView.getScribbleHeight();
		Bitmap photo = null;
		if (requestCode == REQUEST_PICK_PHOTO && data != null && data.getData() != null) {
			photo = Utils.loadExternalImageIntoBitmap(this, data.getData(), w, h);
		} else if (requestCode == REQUEST_CAMERA) {
			// With EXTRA_OUTPUT set, the image is in mCameraFile, so the result intent is not
			// read.
			photo = Utils.loadPhotoIntoBitmap(this, Uri.fromFile(mCameraFile), w, h);
		}
		if (photo != null) {
			setPaper(mPhotoPaper);
			mScribbleView.setPaperForPhoto(mPhotoPaper);
			// The decorated bitmap is the one stored, so reopening the note shows the same
			// picture.
			Bitmap decorated = mScribbleView.decoratePhoto(photo);
			mScribbleView.setBackgroundPhoto(decorated);
			Note.setBackgroundPhoto(this, mCursor, decorated);
			mScribbleView.setEmpty(false);
			// The thumbnail is made again at the next save.
			mPaperChanged = true;
		}
		mPhotoPaper = null;
	}

	/** Stores the note's paper and lays the text out on it. */
	private void setPaper(Paper paper) {
		mPaper = paper;
		mPaperChanged = true;
		ContentValues values = new ContentValues();
		values.put(BugMe.Notes.PAPER_PACK_ID, paper.mPackId);
		values.put(BugMe.Notes.PAPER_ID, paper.mPaperId);
		getContentResolver().update(mUri, values, null, null);
		mCursor.requery();
		mCursor.moveToFirst();
		// The new paper may have a different text rect and colour, so the text is laid out again.
		setNoteTextSize(mScribbleView.getScribbleWidth(), mScribbleView.getScribbleHeight());
	}

	/**
	 * Stores a typeface name (null keeps it) or size (0 keeps it) with the note and as the default
	 * for new notes, and shows the text in it.
	 */
	private void setFont(String name, float size) {
		ContentValues values = new ContentValues();
		// The font also becomes the default, so new notes start in the last font chosen.
		if (name != null) {
			values.put(BugMe.Notes.TYPEFACE_NAME, name);
			NotificationSettings.setDefaultTypefaceName(this, name);
		}
		if (size > 0) {
			values.put(BugMe.Notes.TYPEFACE_SIZE, size);
			NotificationSettings.setDefaultTypefaceSize(this, size);
		}
		getContentResolver().update(mUri, values, null, null);
		mCursor.requery();
		mCursor.moveToFirst();
		// The thumbnail shows the text, so a font change makes it stale.
		mPaperChanged = true;
		setNoteTextSize(mScribbleView.getScribbleWidth(), mScribbleView.getScribbleHeight());
	}

	/** The font after the given one: "default", then the fonts under assets/fonts, round again. */
	private String nextFontName(String current) {
		List<String> names = new ArrayList<String>();
		names.add(NotificationSettings.DEFAULT_TYPEFACE_NAME);
		try {
			names.addAll(Arrays.asList(getAssets().list("fonts")));
		} catch (IOException e) {
			EPLog.e(TAG, "No fonts", e);
		}
		// With names ["default", "a.ttf", "b.ttf"], "b.ttf" wraps round to index 0. An unknown
		// name has indexOf -1 and so gets the first entry. If the fonts folder cannot be listed,
		// the default name is always returned.
		return names.get((names.indexOf(current) + 1) % names.size());
	}

	/** Sends the note as a PNG of its paper, ink and text, with its text. */
	private void shareNote() {
		// Saving first makes the picture and the text sent match what is on screen.
		saveNote();
		Note note = new Note(this, mCursor);
		File png = note.createPngForSend();
		byte[] bytes = mScribbleView.getSendBitmapBytes();
		// With no file or no bytes, nothing is shared.
		if (png == null || bytes == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(png);
			out.write(bytes);
			out.close();
		} catch (IOException e) {
			EPLog.e(TAG, "Cannot write " + png, e);
			return;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/png");
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
		send.putExtra(Intent.EXTRA_TEXT, note.getText());
		startActivity(Intent.createChooser(send, "Share note"));
	}

	/** Deletes the note with its images and goes back to the board. */
	private void deleteNote() {
		// The observer is removed and the cursor dropped before deleting, so onPause and onDestroy
		// skip saving and unregistering for the deleted row.
		mCursor.unregisterContentObserver(mNoteObserver);
		mCursor = null;
		Note.deleteNote(this, mUri);
		BugMe.updateWidgets(this);
		startActivity(NoteBoardActivity.makeNoteBoardIntent(this));
		finish();
	}

	// ====================================================
	// For the ScribbleView

	/**
	 * The scribble's size as the board worked it out for this screen.
	 */
	public int maxScribbleHeight() {
		// A static value set by NoteBoardActivity's sizing, which onCreate runs when it is not
		// set.
		return NoteBoardActivity.sScribbleViewHeight;
	}

	/**
	 * Lays the text over the scribble of w by h: inside the paper's text rect, in the note's
	 * typeface and size, with no more lines than fit.
	 */
	public void setNoteTextSize(int w, int h) {
		Note note = new Note(this, mCursor);
		final ViewGroup.LayoutParams lp = mNoteText.getLayoutParams();
		// lp is changed now, but it only takes effect when the posted setLayoutParams runs.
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
			// The text rect is given in fractions of the paper. For a w of 400, a left of 0.1
			// gives 40 px of padding, and a right of 0.9 gives (1 − 0.9) × 400 = 40 px.
			left = (int) (mPaper.mTextRect.left * w);
			top = (int) (mPaper.mTextRect.top * h);
			right = (int) ((1.0f - mPaper.mTextRect.right) * w);
			bottom = (int) ((1.0f - mPaper.mTextRect.bottom) * h);
			// Without a paper, the padding stays zero and the text keeps its current colour.
			mNoteText.setTextColor(mPaper.mTextColorNumber);
		}
		mNoteText.setPadding(left, top, right, bottom);
		mNoteText.setTypeface(note.getTypeface(this));
		mNoteText.setTextSize(note.getTypefaceSize());

		// Measured after setTextSize, so the metrics belong to the new size.
		Paint.FontMetrics fm = mNoteText.getPaint().getFontMetrics();
		float lineHeight = Math.abs(fm.ascent) + fm.descent;
		// For example, an h of 600 with 60 px padding at the top and bottom and 40 px lines gives
		// 12 lines.
		mNoteText.setMaxLines((int) ((h - top - bottom) / lineHeight));
	}

	/**
	 * Puts the note's paper or photo and its stored ink into the freshly built scribble.
	 */
	public void loadImagesFromDatabase() {
		Bitmap photo = Note.getBackgroundPhoto(this, mCursor);
		// A stored photo takes the place of the plain paper; with no paper, no background is set
		// at all.
		if (mPaper != null) {
			if (photo != null) {
				mScribbleView.setPaperForPhoto(mPaper);
				mScribbleView.setBackgroundPhoto(photo);
			} else {
				mScribbleView.setPaper(mPaper, false);
			}
		}
		// The ink goes on last, over whichever background was set.
		mScribbleView.setScribbleBitmap(Note.getScribble(this, mCursor));
	}

	public LinedEditText getNoteEditText() {
		return mNoteText;
	}

	/** The paint a stroke is committed with: the pen, or the eraser in erase mode. */
	public Paint getInkPaint() {
		// The paint returned depends on mErasing at the moment of the call.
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
		// Choosing the pen always leaves erase mode.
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
		// The eraser is four times the pen width: a 3 px pen gives a 12 px eraser. CLEAR makes the
		// pixels it touches transparent.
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
		// For example, a width of 2, mode 3 and density 1.5 give 9 px.
		mInkPaint.setStrokeWidth(note.getPenWidth() * mPenMode * density);
		// The eraser follows the pen, so its width stays in step.
		refreshEraserPaint();
	}

	/** Drawing sends touches to the scribble, typing to the text. */
	void setDrawing(boolean drawing) {
		mDrawing = drawing;
		if (!drawing) {
			// Focus goes back to the text so typing resumes there.
			mNoteText.requestFocus();
		}
	}
}
