/*
 * Works the app's content provider through a ContentResolver, as another app would, in two tests.
 * In the first, a note is written with the NoteEditorTest helpers and its thumbnail file is then
 * read as a bitmap, overwritten, deleted and deleted again. In the second, the paper-pack listing
 * is read back as XML text. Both tests start from Host.launch(), so the built-in pack is installed
 * before the provider is asked for it.
 */
package com.zallalix.bugme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	@Test
	public void aNotesImagesAreServedAndDeletedThroughTheProvider() throws Exception {
		Activity board = Host.launch();
		NoteEditorTest.writeNewNote("Picture");
		Host.back();
		// onlyNoteId relies on the board holding just the one note written above.
		long id = NoteEditorTest.onlyNoteId(board);
		ContentResolver cr = board.getContentResolver();
		Uri thumbnail = Uri.parse(Note.uriForRecordImage(BugMe.Notes.CONTENT_STRING, id, "thumbnail"));

		Bitmap served;
		try (InputStream in = cr.openInputStream(thumbnail)) {
			served = BitmapFactory.decodeStream(in);
		}
		// The served thumbnail is as wide as the note_board_note_size dimension, truncated to int.
		assertEquals((int) board.getResources().getDimension(com.zallalix.bugme2.pro.R.dimen.note_board_note_size), served.getWidth());

		// Written again, shorter, the file holds only the new bytes.
		try (OutputStream out = cr.openOutputStream(thumbnail)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		try (InputStream in = cr.openInputStream(thumbnail)) {
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}

		// The first delete removes the file and counts 1. A repeat finds nothing and counts 0, and
		// opening the URI then throws FileNotFoundException.
		assertEquals(1, cr.delete(thumbnail, null, null));
		assertFalse(NoteEditorTest.image(board, id, "thumbnail").exists());
		assertEquals(0, cr.delete(thumbnail, null, null));
		assertThrows(FileNotFoundException.class, () -> cr.openInputStream(thumbnail));
	}

	@Test
	public void thePaperPackListingNamesEachPackAndItsFiles() throws Exception {
		Activity board = Host.launch();
		// The listing is addressed under the Pro authority, with the asset path and the enumerate
		// name as its path segments.
		Uri listing = Uri.parse("content://" + BugMe.Notes.AUTHORITY_PRO + "/" + PaperPack.ASSET_PATH + "/" + PaperPack.ENUMERATE_PAPER_PACKS);
		String text;
		try (InputStream in = board.getContentResolver().openInputStream(listing)) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The built_in pack must come first, and its path attribute is the directory
		// PaperPack.getPackDir gives. Only the start, two file entries and the closing tags are
		// checked.
		assertTrue(text.startsWith("<paper_packs><paper_pack path=\"" + PaperPack.getPackDir(board, "built_in") + "\">"));
		assertTrue(text.contains("<pack_file name=\"papers.xml\"/>"));
		assertTrue(text.contains("<pack_file name=\"yellow_paper.png\"/>"));
		assertTrue(text.endsWith("</paper_pack></paper_packs>"));
	}
}
