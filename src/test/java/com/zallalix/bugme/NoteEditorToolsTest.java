package com.zallalix.bugme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.TextView;

import com.zallalix.bugme2.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteEditorToolsTest {

	static Cursor note(NoteEditor editor) {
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
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BugMe.QUICK_TEN_MINUTES);
		Host.settle();

		long alert = note(editor).getLong(BugMe.Notes.COLUMN_INDEX_ALERT_TIME);
		assertTrue(alert > before + 9 * 60000 && alert <= before + 10 * 60000 + 60000);
		assertEquals(Note.formatSmartDateTime(alert), ((TextView) editor.findViewById(R.id.note_alert_time)).getText().toString());
	}
}
