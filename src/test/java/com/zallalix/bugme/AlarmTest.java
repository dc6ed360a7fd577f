/*
 * Drives the app through its screens to set note alarms, then moves the main looper's clock up to
 * each scheduled wake-up and delivers it through Robolectric's ShadowAlarmManager. Each test then
 * checks the shown notification, the note's stored columns, the activity on top and the next
 * wake-up. The helpers fit together in a fixed order: Host.launch first, noteWithAlarm to store a
 * note with an alert time, fire or fireAt to deliver the alarm, and column or nextAlarm to read
 * the results. Time only moves through passTo, so the app and the test read the same clock.
 */
package com.zallalix.bugme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zallalix.bugme2.pro.R;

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

/**
 * Alerts come due as time passes: the app's own classes are instrumented so that their
 * System.currentTimeMillis is the main looper's clock, which starts at the date Calendar reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.zallalix.bugme")
public class AlarmTest {

	/** A new note from the board, its alarm picked in the editor, back to the board. */
	static Uri noteWithAlarm(String text, int quickTime) {
		NoteEditor editor = NoteEditorTest.writeNewNote(text);
		Host.click(editor.findViewById(R.id.buttonAlarm));
		// clickOnItem takes the list position in the dialog the alarm button just opened, so
		// quickTime has to be an index into that list of choices.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(quickTime);
		Host.settle();
		// The URI of the new note is read from the editor's intent before leaving, so callers can
		// keep querying the note afterwards.
		Uri note = editor.getIntent().getData();
		Host.back();
		return note;
	}

	static long column(Uri note, int column) {
		// The column indexes callers pass are positions in BugMe.Notes.PROJECTION, because that is
		// the projection used here.
		Cursor c = context().getContentResolver().query(note, BugMe.Notes.PROJECTION, null, null, null);
		// The result of moveToFirst is not checked, so the note must still exist; on an empty
		// cursor getLong throws instead of returning a value.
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
		// Every caller expects the app to hold exactly one wake-up, so the test fails both when
		// none is set and when an old one was left beside a new one.
		assertEquals(1, alarms().getScheduledAlarms().size());
		return alarms().peekNextScheduledAlarm().triggerAtTime;
	}

	/** Time passes until the wake-up comes and AlarmManager sends it; returns its time. */
	static long fire() {
		long at = nextAlarm();
		// The returned time lets tests compare the delivered wake-up with a note's stored alert
		// time.
		fireAt(at);
		return at;
	}

	/** The wake-up is sent at the given time (late when the device was asleep). */
	static void fireAt(long time) {
		// The clock is moved first, so code run by the broadcast reads the trigger time, or a
		// later one, as now.
		passTo(time);
		// A time past the trigger still delivers the same pending alarm, which models a late
		// delivery (see repeatingAlertRollsOnPastNow).
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		// Lets the work posted by the broadcast run before the test asserts.
		Host.settle();
	}

	static void passTo(long time) {
		// idleFor advances by the difference and runs the tasks that come due along the way; with
		// now at 1000 and time at 301000 it idles 300000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - now()));
	}

	static long now() {
		// The same clock the instrumented app classes read, per the class comment.
		return ShadowSystem.currentTimeMillis();
	}

	/** From the board, the user picks the setting's entry with this value on the settings screen. */
	static void setting(String key, String value) {
		NotificationSettings settings = SettingsTest.openSettings();
		// findIndexOfValue turns the stored value into the entry position that choose selects; it
		// returns -1 when no entry has that value.
		SettingsTest.choose(settings, key, ((ListPreference) settings.findPreference(key)).findIndexOfValue(value));
		Host.back();
	}

	static void press(int button) {
		Host.click(Host.top().findViewById(button));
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
		// The ledcolour entry valued "3", which the notification check below expects to appear as
		// Color.BLUE.
		setting("ledcolour", "3");
		Uri call = noteWithAlarm("Call home", BugMe.QUICK_FIVE_MINUTES);
		// Milk is set second with a later time, so fire must deliver the call note's alarm first.
		Uri milk = noteWithAlarm("Buy milk", BugMe.QUICK_THIRTY_MINUTES);
		long due = column(call, BugMe.Notes.COLUMN_INDEX_ALERT_TIME);

		// The delivered wake-up equals the call note's alert time, which shows the earlier of the
		// two was scheduled.
		assertEquals(due, fire());

		StatusBarNotification[] shown = notifications();
		assertEquals(1, shown.length);
		Notification n = shown[0].getNotification();
		assertEquals(Color.BLUE, n.ledARGB);
		// Inflates the notification's RemoteViews so its text views can be read.
		View content = n.contentView.apply(context(), null);
		assertEquals("Call home", text(content, R.id.notification_alert_text));
		assertEquals(Note.formatDumbDate(due), text(content, R.id.notification_alert_time));
		// The stored notification id ties the note to its notification; clear and snooze rely on
		// it.
		assertEquals(shown[0].getId(), column(call, BugMe.Notes.COLUMN_INDEX_NOTIFICATION_ID));
		assertEquals(1, column(call, BugMe.Notes.COLUMN_INDEX_AWAITING_ACKNOWLEDGEMENT));
		assertEquals(due, column(call, BugMe.Notes.COLUMN_INDEX_LAST_ALERT_TIME));
		// The note does not repeat, so once alerted its alert time is unset and only
		// last_alert_time keeps the due time.
		assertEquals(BugMe.UNSET_ALERT_TIME, column(call, BugMe.Notes.COLUMN_INDEX_ALERT_TIME));

		NotePreview preview = (NotePreview) Host.top();
		assertEquals(call, preview.getIntent().getData());
		assertEquals("Call home", text(preview.getWindow().getDecorView(), R.id.NoteTextView));
		assertEquals("Was Due: " + Note.formatSmartDateTime(due), text(preview.getWindow().getDecorView(), R.id.noteTimeDisplayText));

		// With the call note's alarm used up, the single remaining wake-up belongs to the milk
		// note.
		assertEquals(column(milk, BugMe.Notes.COLUMN_INDEX_ALERT_TIME), nextAlarm());
	}

	@Test
	public void clearAcknowledgesTheNoteAndRemovesItsNotification() {
		Activity board = Host.launch();
		Uri call = noteWithAlarm("Call home", BugMe.QUICK_FIVE_MINUTES);
		fire();

		press(R.id.ButtonPreviewClear);

		assertEquals(0, notifications().length);
		assertEquals(0, column(call, BugMe.Notes.COLUMN_INDEX_AWAITING_ACKNOWLEDGEMENT));
		// Clearing resets the stored notification id to -1 and closes the preview back to the
		// board.
		assertEquals(-1, column(call, BugMe.Notes.COLUMN_INDEX_NOTIFICATION_ID));
		assertEquals(board, Host.top());
	}

	@Test
	public void snoozeSilencesTheNotificationAndWakesAgainAfterTheSnoozeDelay() {
		Activity board = Host.launch();
		// The later check uses 10 * 60000, so this value is read as minutes.
		setting("snoozedelay", "10");
		Uri call = noteWithAlarm("Call home", BugMe.QUICK_FIVE_MINUTES);
		fire();
		StatusBarNotification first = notifications()[0];
		assertNotNull(first.getNotification().sound);

		// Taken just before the press, because the snoozed wake-up is measured from it.
		long pressed = now();
		press(R.id.ButtonPreviewSnooze);

		StatusBarNotification[] shown = notifications();
		assertEquals(1, shown.length);
		// Snooze posts a new, silent notification under a new id rather than editing the first
		// one.
		assertNotEquals(first.getId(), shown[0].getId());
		assertNull(shown[0].getNotification().sound);
		assertEquals(shown[0].getId(), column(call, BugMe.Notes.COLUMN_INDEX_NOTIFICATION_ID));
		assertEquals(1, column(call, BugMe.Notes.COLUMN_INDEX_AWAITING_ACKNOWLEDGEMENT));
		assertEquals(board, Host.top());

		assertEquals(pressed + 10 * 60000, fire());
		// The snoozed wake-up opens the preview for the same note again.
		assertEquals(call, Host.top().getIntent().getData());
	}

	/** On a phone held sideways: the preview's landscape layout. */
	@Test
	@Config(qualifiers = "land")
	public void viewOpensTheNoteInTheEditor() {
		Host.launch();
		Uri call = noteWithAlarm("Call home", BugMe.QUICK_FIVE_MINUTES);
		fire();

		press(R.id.ButtonPreviewView);

		NoteEditor editor = (NoteEditor) Host.top();
		assertEquals(call, editor.getIntent().getData());
		assertEquals("Call home", editor.getNoteEditText().getText().toString());
		// Viewing leaves the alert unacknowledged, so the notification and the awaiting flag both
		// remain.
		assertEquals(1, notifications().length);
		assertEquals(1, column(call, BugMe.Notes.COLUMN_INDEX_AWAITING_ACKNOWLEDGEMENT));
	}

	@Test
	public void aTapOnThePreviewOpensTheNote() {
		Host.launch();
		Uri call = noteWithAlarm("Call home", BugMe.QUICK_FIVE_MINUTES);
		fire();

		// The finger is held a moment, then lifted on whatever is in front by then.
		View text = Host.top().findViewById(R.id.NoteTextView);
		int[] at = new int[2];
		text.getLocationInWindow(at);
		// Both events share this down time so they read as one gesture; the up event is stamped
		// 300 ms later.
		long t = SystemClock.uptimeMillis();
		text.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
		Host.settle();
		Host.top().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20, 0));
		Host.settle();

		assertTrue(Host.top() instanceof NoteEditor);
		assertEquals(call, Host.top().getIntent().getData());
	}

	@Test
	public void deletingTheShownNoteClosesThePreview() {
		Activity board = Host.launch();
		Uri call = noteWithAlarm("Call home", BugMe.QUICK_FIVE_MINUTES);
		fire();

		// Deleted through the provider rather than the UI; the preview still has to notice and
		// close.
		context().getContentResolver().delete(call, null, null);
		Host.settle();

		assertEquals(board, Host.top());
	}

	@Test
	public void nagFollowsItsSettingAndTheEarliestWakeUpWins() {
		Host.launch();
		// A nag time of "15" matches the 15 * 60000 checked below.
		setting("nagtime", "15");
		Uri call = noteWithAlarm("Call home", BugMe.QUICK_FIVE_MINUTES);
		Uri milk = noteWithAlarm("Buy milk", BugMe.QUICK_THIRTY_MINUTES);
		long due = fire();
		Activity preview = Host.top();

		// The nag comes before the later alert, and shows the note again.
		assertEquals(due + 15 * 60000, fire());
		assertEquals(1, notifications().length);
		// The nag opens a fresh preview instance for the same note.
		assertNotEquals(preview, Host.top());
		assertEquals(call, Host.top().getIntent().getData());

		// The later alert comes before the next nag, and a snooze before both.
		assertEquals(column(milk, BugMe.Notes.COLUMN_INDEX_ALERT_TIME), nextAlarm());
		long pressed = now();
		press(R.id.ButtonPreviewSnooze);
		// No snooze delay is set in this test, and the expected wake-up is five minutes after the
		// press.
		assertEquals(pressed + 5 * 60000, nextAlarm());
	}

	@Test
	public void aLaterSnoozeKeepsTheEarlierPendingOne() {
		Host.launch();
		Uri call = noteWithAlarm("Call home", BugMe.QUICK_FIVE_MINUTES);
		Uri milk = noteWithAlarm("Buy milk", BugMe.QUICK_TEN_MINUTES);
		// Call comes due first and milk second, so two notifications are active and milk's preview
		// is on top.
		fire();
		fire();
		assertEquals(2, notifications().length);

		assertEquals(milk, Host.top().getIntent().getData());
		long pressed = now();
		press(R.id.ButtonPreviewSnooze);
		// One minute later call's preview is in front; snoozing it asks for pressed + 6 min, later
		// than milk's pending pressed + 5 min, so the earlier one is kept.
		passTo(pressed + 60000);
		assertEquals(call, Host.top().getIntent().getData());
		press(R.id.ButtonPreviewSnooze);

		assertEquals(pressed + 5 * 60000, nextAlarm());
	}

	@Test
	public void repeatingAlertRollsOnPastNow() {
		Host.launch();
		Uri call = noteWithAlarm("Call home", BugMe.QUICK_FIVE_MINUTES);
		long due = column(call, BugMe.Notes.COLUMN_INDEX_ALERT_TIME);
		// Hourly, picked on the note's alert time screen: the editor's alarm picker, "Custom Alarm".
		Host.drag(NoteEditorTest.boardNote((NoteBoardActivity) Host.top(), "Call home"), 60, 60, 60, 60);
		press(R.id.buttonAlarm);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BugMe.QUICK_CUSTOM);
		Host.settle();
		press(R.id.repeat_button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BugMe.REPEAT_HOURLY);
		Host.settle();
		Host.back();
		// Two backs: out of the picker, then out of the editor.
		Host.back();
		assertEquals(BugMe.REPEAT_HOURLY, column(call, BugMe.Notes.COLUMN_INDEX_REPEAT_FREQUENCY));
		// Choosing a repeat leaves the stored alert time as it was.
		assertEquals(due, column(call, BugMe.Notes.COLUMN_INDEX_ALERT_TIME));

		// Delivered 150 minutes late: the hourly steps due + 60 and due + 120 are already past, so
		// the alert rolls on to due + 180, the first step after now.
		fireAt(due + 150 * 60000);

		assertEquals(due + 180 * 60000, column(call, BugMe.Notes.COLUMN_INDEX_ALERT_TIME));
		// last_alert_time records the scheduled time, not the late delivery time.
		assertEquals(due, column(call, BugMe.Notes.COLUMN_INDEX_LAST_ALERT_TIME));
		assertEquals(1, column(call, BugMe.Notes.COLUMN_INDEX_AWAITING_ACKNOWLEDGEMENT));
		assertEquals(due + 180 * 60000, nextAlarm());
	}

	@Test
	public void bootSetsTheAlarmAgain() {
		Host.launch();
		Uri call = noteWithAlarm("Call home", BugMe.QUICK_FIVE_MINUTES);
		// A restart clears every alarm.
		((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(alarms().peekNextScheduledAlarm().operation);
		assertEquals(0, alarms().getScheduledAlarms().size());

		// After the boot broadcast, the app must rebuild the wake-up from the stored alert time.
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle();

		assertEquals(column(call, BugMe.Notes.COLUMN_INDEX_ALERT_TIME), nextAlarm());
	}
}
