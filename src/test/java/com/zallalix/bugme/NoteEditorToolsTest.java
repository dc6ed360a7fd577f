/*
 * Tests of the editor's tools: quick alarm, pen palette, text mode, eraser, paper and photo
 * backgrounds, font buttons, share and trash. Each test writes a note with
 * `NoteEditorTest.writeNewNote`, uses one tool, then reads the result from the note's provider row
 * through `note`, or from its saved images through `Note`'s helpers. Outside apps are played by
 * the test itself: the pick and capture intents are caught in `Host.sOutside` and answered with
 * `receiveResult`, and `PathlessGallery` serves a picture that has no file path.
 */
package com.zallalix.bugme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zallalix.bugme2.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteEditorToolsTest {

	static Cursor note(NoteEditor editor) {
		// The editor's intent data is the note's URI; the cursor is left on its row.
		Cursor c = editor.getContentResolver().query(editor.getIntent().getData(), BugMe.Notes.PROJECTION, null, null, null);
		c.moveToFirst();
		return c;
	}

	@Test
	public void quickAlarmSetsTheAlertTimeAndItsLabel() {
		Host.launch();
		NoteEditor editor = NoteEditorTest.writeNewNote("Call home");
		long before = System.currentTimeMillis();
		Host.click(editor.findViewById(R.id.buttonAlarm));
		// The list item is chosen by the index `BugMe.QUICK_TEN_MINUTES`, then `settle` runs what
		// follows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BugMe.QUICK_TEN_MINUTES);
		Host.settle();

		long alert = note(editor).getLong(BugMe.Notes.COLUMN_INDEX_ALERT_TIME);
		// Accepts any alert time more than 9 minutes and at most 11 minutes after `before`.
		assertTrue(alert > before + 9 * 60000 && alert <= before + 10 * 60000 + 60000);
		assertEquals(Note.formatSmartDateTime(alert), ((TextView) editor.findViewById(R.id.note_alert_time)).getText().toString());
	}

	static Bitmap savedInk(NoteEditor editor) {
		Cursor c = note(editor);
		return Note.getScribble(editor, c);
	}

	@Test
	public void thickRedPenIsStoredAndDrawsRed() {
		Host.launch();
		NoteEditor editor = NoteEditorTest.writeNewNote("");
		Host.click(editor.findViewById(R.id.buttonColours));
		Dialog palette = ShadowDialog.getLatestDialog();
		// Second row, fifth colour: the thick red pen.
		Host.click(palette.findViewById(android.R.id.content).getRootView().findViewWithTag(Integer.valueOf(12)));
		assertTrue(!palette.isShowing());
		Cursor c = note(editor);
		assertEquals(4, c.getInt(BugMe.Notes.COLUMN_INDEX_PEN_WIDTH));
		assertEquals(Color.RED, c.getInt(BugMe.Notes.COLUMN_INDEX_PEN_COLOR));

		// A horizontal stroke at y = 150 from x = 20 to x = 200; the pixel at (100,150) lies on
		// it.
		Host.drag(editor.findViewById(R.id.ScribbleView), 20, 150, 200, 150);
		// Leaving saves the scribble, which `savedInk` then reads back.
		Host.back();
		assertEquals(Color.RED, savedInk(editor).getPixel(100, 150));
	}

	@Test
	public void inTextModeTouchesGoToTheTextNotTheInk() {
		Host.launch();
		NoteEditor editor = NoteEditorTest.writeNewNote("");
		Host.click(editor.findViewById(R.id.buttonText));
		Host.drag(editor.findViewById(R.id.ScribbleView), 20, 150, 200, 150);
		assertTrue(editor.getNoteEditText().hasFocus());
		Host.back();
		// A transparent pixel on the stroke's path shows that no ink was drawn in text mode.
		assertEquals(0, savedInk(editor).getPixel(100, 150));
	}

	@Test
	public void eraserTakesAStrokeOutOfTheSavedScribble() {
		Host.launch();
		NoteEditor editor = NoteEditorTest.writeNewNote("");
		View paint = editor.findViewById(R.id.buttonPaint);
		Host.click(paint);
		assertEquals("Eraser", ((TextView) paint).getText().toString());
		// The second paint click switched to the eraser. The same stroke as `writeNewNote`'s
		// clears its midpoint (50,40).
		Host.drag(editor.findViewById(R.id.ScribbleView), 20, 20, 80, 60);
		Host.back();
		assertEquals(0, savedInk(editor).getPixel(50, 40));
	}

	static View backgroundButton(int index) {
		// The background buttons are found by their `Integer` tags on the latest dialog's window.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(Integer.valueOf(index));
	}

	@Test
	public void pickedPaperIsStoredAndShown() {
		Host.launch();
		NoteEditor editor = NoteEditorTest.writeNewNote("Green");
		Host.click(editor.findViewById(R.id.buttonBackgrounds));
		Host.click(backgroundButton(1));
		assertEquals("green", note(editor).getString(BugMe.Notes.COLUMN_INDEX_PAPER_ID));
		Host.back();
		Bitmap thumbnail = Note.getThumbnail(editor, note(editor));
		// A pixel 5 px in from the thumbnail's bottom-right corner is checked against a fixed ARGB
		// value.
		assertEquals(0xffb8e6a1, thumbnail.getPixel(thumbnail.getWidth() - 5, thumbnail.getHeight() - 5));
	}

	static void writePicture(File file, int color) throws Exception {
		// A uniform 64 × 64 PNG, so its centre pixel has the given colour.
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void photoFromTheGalleryOrTheCameraBecomesTheSavedBackground() throws Exception {
		Host.launch();
		// The phone has a camera app.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// Registering a camera activity in another package makes a capture intent resolvable.
		// Since it is not one of the app's activities, `open` puts that intent in `sOutside`.
		shadowOf(Host.top().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		NoteEditor editor = NoteEditorTest.writeNewNote("Photo");

		Host.click(editor.findViewById(R.id.buttonBackgrounds));
		Host.click(backgroundButton(2));
		Intent pick = Host.sOutside.get(Host.sOutside.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		File picture = new File(editor.getCacheDir(), "picture.png");
		writePicture(picture, Color.BLUE);
		// Answers the pick with a `file:` URI to the picture.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Host.settle();

		assertEquals("pick_photo", note(editor).getString(BugMe.Notes.COLUMN_INDEX_PAPER_ID));
		Bitmap photo = Note.getBackgroundPhoto(editor, note(editor));
		assertEquals(Color.BLUE, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
		// The view shows a photo of the same width as the saved one.
		assertEquals(photo.getWidth(), ((ScribbleView) editor.findViewById(R.id.ScribbleView)).getBackgroundPhoto().getWidth());

		Host.click(editor.findViewById(R.id.buttonBackgrounds));
		Host.click(backgroundButton(3));
		Intent capture = Host.sOutside.get(Host.sOutside.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The picture is written where the capture intent's `EXTRA_OUTPUT` points, and the result
		// carries no data.
		writePicture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.GREEN);
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
		Host.settle();

		assertEquals("camera", note(editor).getString(BugMe.Notes.COLUMN_INDEX_PAPER_ID));
		photo = Note.getBackgroundPhoto(editor, note(editor));
		assertEquals(Color.GREEN, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
	}

	/** A gallery app whose pictures are served without a file path. */
	public static class PathlessGallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Only a display-name column is returned; the query offers no file path.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DISPLAY_NAME });
			c.addRow(new Object[] { "picture.png" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void aPictureWithoutAFilePathLeavesThePaperAsItWas() {
		Robolectric.setupContentProvider(PathlessGallery.class, "gallery");
		Host.launch();
		NoteEditor editor = NoteEditorTest.writeNewNote("Photo");
		String paper = note(editor).getString(BugMe.Notes.COLUMN_INDEX_PAPER_ID);

		Host.click(editor.findViewById(R.id.buttonBackgrounds));
		Host.click(backgroundButton(2));
		shadowOf(editor).receiveResult(Host.sOutside.get(Host.sOutside.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		Host.settle();

		// A picture without a path leaves the paper as it was.
		assertEquals(paper, note(editor).getString(BugMe.Notes.COLUMN_INDEX_PAPER_ID));
	}

	@Test
	public void fontButtonsChangeSizeAndNameWithinLimitsAndBecomeTheDefault() {
		Host.launch();
		NoteEditor editor = NoteEditorTest.writeNewNote("Font");
		Host.click(editor.findViewById(R.id.fontBigger));
		// One "bigger" click gives 22. Six "smaller" clicks then stop at
		// `MIN_LEGIBLE_TYPEFACE_SIZE`.
		assertEquals(22.0f, note(editor).getFloat(BugMe.Notes.COLUMN_INDEX_TYPEFACE_SIZE), 0.01f);
		for (int i = 0; i < 6; i++) {
			Host.click(editor.findViewById(R.id.fontSmaller));
		}
		assertEquals(NotificationSettings.MIN_LEGIBLE_TYPEFACE_SIZE, note(editor).getFloat(BugMe.Notes.COLUMN_INDEX_TYPEFACE_SIZE), 0.01f);

		Host.click(editor.findViewById(R.id.fontCycle));
		assertEquals("DejaVuSansMono-Oblique.ttf", note(editor).getString(BugMe.Notes.COLUMN_INDEX_TYPEFACE_NAME));
		assertTrue(editor.getNoteEditText().getTypeface() != Typeface.DEFAULT);
		// The chosen font also becomes the default for notes.
		assertEquals("DejaVuSansMono-Oblique.ttf", NotificationSettings.getDefaultTypefaceName(editor));
		Host.click(editor.findViewById(R.id.fontCycle));
		// A second cycle press gives "default".
		assertEquals("default", note(editor).getString(BugMe.Notes.COLUMN_INDEX_TYPEFACE_NAME));
	}

	@Test
	public void shareSendsThePngAndTheText() {
		Host.launch();
		NoteEditor editor = NoteEditorTest.writeNewNote("Share me");
		Host.click(editor.findViewById(R.id.buttonShare));
		Intent chooser = Host.sOutside.get(Host.sOutside.size() - 1);
		// Share goes out as a chooser that wraps the `ACTION_SEND` intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals("Share me", send.getStringExtra(Intent.EXTRA_TEXT));
		File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared stream decodes as a PNG with a non-zero width.
		assertTrue(BitmapFactory.decodeFile(png.getPath()).getWidth() > 0);
	}

	@Test
	public void trashAsksThenRemovesTheNoteAndItsImages() {
		NoteBoardActivity board = (NoteBoardActivity) Host.launch();
		NoteEditor editor = NoteEditorTest.writeNewNote("Bin me");
		Host.back();
		long id = NoteEditorTest.onlyNoteId(board);
		// A tap on the saved note opens it again in the editor.
		Host.drag(NoteEditorTest.boardNote(board, "Bin me"), 60, 60, 60, 60);
		editor = (NoteEditor) Host.top();
		Host.click(editor.findViewById(R.id.buttonTrash));
		Host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

		assertEquals(board, Host.top());
		// The provider holds no rows after the positive button is clicked.
		assertEquals(0, board.getContentResolver().query(BugMe.Notes.CONTENT_URI, null, null, null, null).getCount());
		assertTrue(!NoteEditorTest.image(board, id, "thumbnail").exists());
		assertTrue(!NoteEditorTest.image(board, id, "scribble").exists());
	}
}
