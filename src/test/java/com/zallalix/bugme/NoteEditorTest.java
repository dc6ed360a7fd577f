/*
 * Tests of the editor's save flow, plus helpers shared with the other test classes. `writeNewNote`
 * starts from the board's menu, types text, turns on the pen and draws one stroke. `boardTexts`
 * and `boardNote` read the board view's children, while `image` maps a note id and an image kind
 * to its file through `NoteProvider`. Each test checks what was saved when the editor was left,
 * through the provider and the image files.
 */
package com.zallalix.bugme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zallalix.bugme2.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteEditorTest {

	/** From the board: a new note with text typed and a stroke drawn, then back to the board. */
	static NoteEditor writeNewNote(String text) {
		// Needs the board in front, since it uses the board's options menu.
		Host.menu(R.id.menu_new_note);
		NoteEditor editor = (NoteEditor) Host.top();
		editor.getNoteEditText().append(text);
		Host.click(editor.findViewById(R.id.buttonPaint));
		// A stroke from (20,20) to (80,60); its midpoint (50,40) is the pixel later tests check.
		Host.drag(editor.findViewById(R.id.ScribbleView), 20, 20, 80, 60);
		return editor;
	}

	static List<String> boardTexts(NoteBoardActivity board) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < board.mNoteBoardView.getChildCount(); i++) {
			TextView text = (TextView) board.mNoteBoardView.getChildAt(i).findViewById(R.id.note_list_text);
			// Children without a note text view are skipped.
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	static File image(Activity a, long id, String kind) {
		return NoteProvider.fileForRecordImageUri(a, Uri.parse(Note.uriForRecordImage(BugMe.Notes.CONTENT_STRING, id, kind)));
	}

	static long onlyNoteId(Activity a) {
		Cursor c = a.getContentResolver().query(BugMe.Notes.CONTENT_URI, BugMe.Notes.PROJECTION, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Column 0 is read as the note's id.
		long id = c.getLong(0);
		c.close();
		return id;
	}

	static View boardNote(NoteBoardActivity board, String text) {
		for (int i = 0; i < board.mNoteBoardView.getChildCount(); i++) {
			View note = board.mNoteBoardView.getChildAt(i);
			TextView t = (TextView) note.findViewById(R.id.note_list_text);
			if (t != null && t.getText().toString().equals(text)) {
				return note;
			}
		}
		// Null when no note shows this text.
		return null;
	}

	@Test
	public void newNoteIsSavedOnLeavingShownOnTheBoardAndOpensAgainFromIt() {
		NoteBoardActivity board = (NoteBoardActivity) Host.launch();
		writeNewNote("Buy milk");
		Host.back();

		assertEquals(board, Host.top());
		assertEquals(List.of("Buy milk"), boardTexts(board));
		long id = onlyNoteId(board);
		assertTrue(image(board, id, "thumbnail").isFile());

		View note = boardNote(board, "Buy milk");
		// A drag with no movement is a tap on the note, which opens it in the editor.
		Host.drag(note, 60, 60, 60, 60);
		NoteEditor again = (NoteEditor) Host.top();
		assertEquals("Buy milk", again.getNoteEditText().getText().toString());
		Bitmap ink = ((ScribbleView) again.findViewById(R.id.ScribbleView)).getScribbleBitmap();
		// A non-zero pixel at the stroke's midpoint means the saved ink came back.
		assertNotEquals(0, ink.getPixel(50, 40));
	}

	@Test
	public void secondNoteLeftByTheBoardButtonKeepsTheFirstIntact() throws Exception {
		NoteBoardActivity board = (NoteBoardActivity) Host.launch();
		writeNewNote("First");
		Host.back();
		long first = onlyNoteId(board);
		byte[] firstInk = Files.readAllBytes(image(board, first, "scribble").toPath());

		NoteEditor second = writeNewNote("Second");
		// Leaving by the board button, not the back key, must still save the second note.
		Host.click(second.findViewById(R.id.buttonToCork));

		assertEquals(board, Host.top());
		assertEquals(Set.of("First", "Second"), new HashSet<String>(boardTexts(board)));
		assertArrayEquals(firstInk, Files.readAllBytes(image(board, first, "scribble").toPath()));
		assertEquals(2, board.mAdapter.getCount());
	}

	@Test
	public void editingANoteThatWasDeletedOpensNothingAndLeavesTheOthers() throws Exception {
		NoteBoardActivity board = (NoteBoardActivity) Host.launch();
		writeNewNote("Kept");
		Host.back();
		long kept = onlyNoteId(board);
		byte[] keptInk = Files.readAllBytes(image(board, kept, "scribble").toPath());
		writeNewNote("Gone");
		Host.back();
		Uri gone = null;
		Cursor c = board.getContentResolver().query(BugMe.Notes.CONTENT_URI, BugMe.Notes.PROJECTION, null, null, null);
		while (c.moveToNext()) {
			// Picks out the row that is not the kept note.
			if (c.getLong(0) != kept) {
				gone = ContentUris.withAppendedId(BugMe.Notes.CONTENT_URI, c.getLong(0));
			}
		}
		c.close();
		// The note is removed first, and then an edit of its URI is requested.
		Note.deleteNote(board, gone);

		Host.start(new Intent(Intent.ACTION_EDIT, gone));

		// The editor opened for the missing note finishes, and `settle` closes it, leaving the
		// board in front.
		assertEquals(board, Host.top());
		assertEquals(kept, onlyNoteId(board));
		assertArrayEquals(keptInk, Files.readAllBytes(image(board, kept, "scribble").toPath()));
	}
}
