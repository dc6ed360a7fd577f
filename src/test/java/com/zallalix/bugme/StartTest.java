/*
 * Covers first launches. It checks installing the built-in paper pack and the licence refusal
 * dialog. It covers an update screen left while its install is still running. It also checks
 * importing notes from the Lite app's provider. liteNote writes Lite notes through
 * LiteNotesProvider before the board is launched, and the launch copies them into the Pro
 * provider. A second launch must leave the count unchanged.
 */
package com.zallalix.bugme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zallalix.bugme.lite.LiteNotesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunInstallsThePacksThenShowsTheEmptyBoardUnderTheLicenceRefusal() {
		Activity board = Host.launch();

		assertTrue(board instanceof NoteBoardActivity);
		File builtIn = new File(board.getDir(PaperPack.ASSET_PATH, Context.MODE_PRIVATE), "built_in");
		assertTrue(new File(builtIn, "papers.xml").isFile());
		assertTrue(new File(builtIn, "yellow_paper.png").isFile());
		// paperInstallVersion 1 records that the install has run. The board starts with no notes.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(board).getInt("paperInstallVersion", 0));
		assertEquals(0, ((NoteBoardActivity) board).mAdapter.getCount());

		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(licence.isShowing());
		// The licence dialog belongs to the board and is still showing over it.
		assertEquals(board, licence.getOwnerActivity());
		assertEquals("Application not licensed", shadowOf(licence).getTitle().toString());
	}

	@Test
	public void anUpdateScreenLeftDuringTheInstallLetsTheNextOneBringTheBoardBack() {
		Host.launch();
		Context context = RuntimeEnvironment.getApplication();
		Intent update = new Intent(context, UpdateActivity.class).putExtra("clientIntent", new Intent(context, NoteBoardActivity.class));
		// The install runs on when its screen is left, and ends with nobody to hear of it.
		List<Runnable> installs = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(installs::add);
		// The first update screen is created and destroyed before its queued install has run.
		Robolectric.buildActivity(UpdateActivity.class, update).setup().pause().stop().destroy();
		// Only the first screen's install runs here, with no screen left to report to.
		installs.remove(0).run();
		Host.settle();

		// A second update screen queues its own install. Running it must bring up the board named
		// in clientIntent.
		Host.start(update);
		installs.forEach(Runnable::run);
		Host.settle();

		assertTrue(Host.top() instanceof NoteBoardActivity);
	}

	/** A note in the Lite app, with a one-colour scribble and thumbnail; returns the scribble's bytes. */
	static byte[] liteNote(ContentResolver cr, String text, long alertTime, int colour) throws Exception {
		ContentValues values = new ContentValues();
		values.put(BugMe.Notes.TEXT, text);
		values.put(BugMe.Notes.ALERT_TIME, alertTime);
		values.put(BugMe.Notes.PAPER_PACK_ID, "built_in");
		values.put(BugMe.Notes.PAPER_ID, "green");
		values.put(BugMe.Notes.PEN_COLOR, colour);
		// parseId reads the new note's id from the end of the inserted URI.
		long id = ContentUris.parseId(cr.insert(BugMe.Notes.CONTENT_URI_LITE, values));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// A single-colour bitmap gives bytes that can be compared exactly after the import. The
		// scribble and the thumbnail get the same bytes.
		bitmap.eraseColor(colour);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		for (String kind : new String[] {"scribble", "thumbnail"}) {
			// The image URIs are built on the Lite content string, so the files are written into
			// the Lite provider's store.
			try (OutputStream os = cr.openOutputStream(Uri.parse(Note.uriForRecordImage(BugMe.Notes.CONTENT_STRING_LITE, id, kind)))) {
				os.write(png.toByteArray());
			}
		}
		return png.toByteArray();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFirstRunImportsTheLiteNotesEachWithItsOwnImages() throws Exception {
		// The Lite provider is registered under its authority so that the Pro launch can read from
		// it.
		Robolectric.setupContentProvider(LiteNotesProvider.class, BugMe.Notes.AUTHORITY_LITE);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		long now = System.currentTimeMillis();
		// The later alert has the lower Lite id, so the import's order is not the ids' order.
		Map<String, byte[]> scribbles = new HashMap<String, byte[]>();
		// 172800000 ms is two days ahead and 86400000 ms is one day. "Later" is inserted first and
		// so gets the lower Lite id.
		scribbles.put("Later", liteNote(cr, "Later", now + 172800000L, Color.RED));
		scribbles.put("Sooner", liteNote(cr, "Sooner", now + 86400000L, Color.BLUE));

		NoteBoardActivity board = (NoteBoardActivity) Host.launch();

		// Comparing as sets ignores the order the board shows the notes in.
		assertEquals(new HashSet<String>(scribbles.keySet()), new HashSet<String>(NoteEditorTest.boardTexts(board)));
		Cursor c = cr.query(BugMe.Notes.CONTENT_URI, BugMe.Notes.PROJECTION, null, null, null);
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			String text = c.getString(BugMe.Notes.COLUMN_INDEX_NOTE);
			assertEquals(now + (text.equals("Later") ? 172800000L : 86400000L), c.getLong(BugMe.Notes.COLUMN_INDEX_ALERT_TIME));
			assertEquals("green", c.getString(BugMe.Notes.COLUMN_INDEX_PAPER_ID));
			// Column 0 is passed as the note id, so each imported note's scribble file must hold
			// the bytes of its own Lite note.
			assertArrayEquals(scribbles.get(text), Files.readAllBytes(NoteEditorTest.image(board, c.getLong(0), "scribble").toPath()));
		}

		Host.launch();
		// The second launch still finds exactly the two imported notes.
		assertEquals(2, cr.query(BugMe.Notes.CONTENT_URI, BugMe.Notes.PROJECTION, null, null, null).getCount());
	}
}
