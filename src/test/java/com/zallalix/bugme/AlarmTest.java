package com.zallalix.bugme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import com.zallalix.bugme2.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.Calendar;

/**
 * Alerts come due as time passes: the app's own classes are instrumented so that their
 * System.currentTimeMillis is the main looper's clock, which starts at the date Calendar reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.zallalix.bugme")
public class AlarmTest {

	@Before
	public void clockAtToday() {
		SystemClock.setCurrentTimeMillis(Calendar.getInstance().getTimeInMillis());
	}

	/** A new note from the board, its alarm picked in the editor, back to the board. */
	static Uri noteWithAlarm(String text, int quickTime) {
		NoteEditor editor = NoteEditorTest.writeNewNote(text);
		Host.click(editor.findViewById(R.id.buttonAlarm));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(quickTime);
		Host.settle();
		Uri note = editor.getIntent().getData();
		Host.back();
		return note;
	}

	static long column(Uri note, int column) {
		Cursor c = context().getContentResolver().query(note, BugMe.Notes.PROJECTION, null, null, null);
		c.moveToFirst();
		long value = c.getLong(column);
		c.close();
		return value;
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	/** The time of the single wake-up the app has set. */
	static long nextAlarm() {
		assertEquals(1, alarms().getScheduledAlarms().size());
		return alarms().peekNextScheduledAlarm().triggerAtTime;
	}

	/** Time passes until the wake-up comes and AlarmManager sends it; returns its time. */
	static long fire() {
		long at = nextAlarm();
		passTo(at);
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Host.settle();
		return at;
	}

	static void passTo(long time) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - ShadowSystem.currentTimeMillis()));
	}

	static StatusBarNotification[] notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void dueNoteNotifiesOpensThePreviewAndSetsTheNextAlert() {
		Host.launch();
		Uri call = noteWithAlarm("Call home", BugMe.QUICK_FIVE_MINUTES);
		Uri milk = noteWithAlarm("Buy milk", BugMe.QUICK_THIRTY_MINUTES);
		long due = column(call, BugMe.Notes.COLUMN_INDEX_ALERT_TIME);

		assertEquals(due, fire());

		StatusBarNotification[] shown = notifications();
		assertEquals(1, shown.length);
		Notification n = shown[0].getNotification();
		View content = n.contentView.apply(context(), null);
		assertEquals("Call home", text(content, R.id.notification_alert_text));
		assertEquals(Note.formatDumbDate(due), text(content, R.id.notification_alert_time));
		assertEquals(shown[0].getId(), column(call, BugMe.Notes.COLUMN_INDEX_NOTIFICATION_ID));
		assertEquals(1, column(call, BugMe.Notes.COLUMN_INDEX_AWAITING_ACKNOWLEDGEMENT));
		assertEquals(due, column(call, BugMe.Notes.COLUMN_INDEX_LAST_ALERT_TIME));
		assertEquals(BugMe.UNSET_ALERT_TIME, column(call, BugMe.Notes.COLUMN_INDEX_ALERT_TIME));

		NotePreview preview = (NotePreview) Host.top();
		assertEquals(call, preview.getIntent().getData());
		assertEquals("Call home", text(preview.getWindow().getDecorView(), R.id.NoteTextView));
		assertEquals("Was Due: " + Note.formatSmartDateTime(due), text(preview.getWindow().getDecorView(), R.id.noteTimeDisplayText));

		assertEquals(column(milk, BugMe.Notes.COLUMN_INDEX_ALERT_TIME), nextAlarm());
	}
}
