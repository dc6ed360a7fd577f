/*
 * Exercises the custom alarm screen: the time wheel, the date grid and the repeat chooser, each
 * reached by tapping the picker and checked against the note's stored row and the picker's labels.
 * Dialog buttons are found by their visible text with a depth-first search. The repeat rollover
 * rules are also tested directly on Note, built from a one-row MatrixCursor so no provider or UI
 * is needed. Expected dates are worked out with Calendar in the default time zone, the same way
 * parse and at read them.
 */
package com.zallalix.bugme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zallalix.bugme2.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CustomTimePickerTest {

	/** From the start: a note, the editor's alarm picker, "Custom Alarm". */
	static CustomTimePicker openPicker() {
		Host.launch();
		NoteEditor editor = NoteEditorTest.writeNewNote("Dentist");
		Host.click(editor.findViewById(R.id.buttonAlarm));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BugMe.QUICK_CUSTOM);
		Host.settle();
		return (CustomTimePicker) Host.top();
	}

	/** Taps a picker button and returns the dialog it opens. */
	static Dialog open(CustomTimePicker picker, int buttonId) {
		Host.click(picker.findViewById(buttonId));
		// Returns the most recently shown dialog, which is the one the tap just opened.
		return ShadowDialog.getLatestDialog();
	}

	static Button button(View view, String text) {
		// Depth-first and in child order, so the first Button whose text matches exactly wins;
		// null when there is none.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = button(((ViewGroup) view).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	static void tap(Dialog dialog, String text) {
		Host.click(button(dialog.getWindow().getDecorView(), text));
	}

	/** The stored alert_time, repeat_frequency and repeat_extra. */
	static long[] row(CustomTimePicker picker) {
		Cursor c = picker.getContentResolver().query(picker.getIntent().getData(), BugMe.Notes.PROJECTION, null, null, null);
		c.moveToFirst();
		// Column 2 is alert_time, 6 is repeat_frequency and 3 is repeat_extra, so r[1] is the
		// repeat and r[2] the extra.
		long[] r = { c.getLong(2), c.getLong(6), c.getLong(3) };
		c.close();
		return r;
	}

	static Calendar at(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return cal;
	}

	static String label(CustomTimePicker picker, int id) {
		return ((TextView) picker.findViewById(id)).getText().toString();
	}

	/** Next month's 15th through the date grid: its right arrow, then the day. */
	static Calendar pickNextMonthsFifteenth(CustomTimePicker picker) {
		DateGridDialog grid = (DateGridDialog) open(picker, R.id.noteDatePicker);
		// Read before the arrow is clicked, so the hour and minute carry over: 20 March 14:30
		// becomes 15 April 14:30.
		Calendar before = at(row(picker)[0]);
		Host.click(grid.mRightButton);
		tap(grid, "15");
		before.add(Calendar.MONTH, 1);
		before.set(Calendar.DAY_OF_MONTH, 15);
		return before;
	}

	@Test
	public void timeWheelSetsHourMinuteAndHalfOfDayAndTheTimeLabel() {
		CustomTimePicker picker = openPicker();
		Dialog wheel = open(picker, R.id.noteTimePicker);
		tap(wheel, "7");
		// The half of the day is whatever the picker already held, so only hour % 12 can be
		// checked.
		tap(wheel, ":45");
		Calendar alert = at(row(picker)[0]);
		int hour = alert.get(Calendar.HOUR_OF_DAY);
		assertEquals(7, hour % 12);
		assertEquals(45, alert.get(Calendar.MINUTE));

		// The button shows the current half and tapping it flips the hour: an hour of 7 taps "AM"
		// and becomes 19, after which the button reads "PM".
		tap(wheel, hour < 12 ? "AM" : "PM");
		alert = at(row(picker)[0]);
		assertEquals((hour + 12) % 24, alert.get(Calendar.HOUR_OF_DAY));
		assertTrue(button(wheel.getWindow().getDecorView(), hour < 12 ? "PM" : "AM") != null);
		assertEquals(Note.formatSmartTime(alert.getTimeInMillis()), label(picker, R.id.noteTimePicker));

		// 12 is the first hour of the half of the day shown.
		int half = alert.get(Calendar.HOUR_OF_DAY) / 12;
		tap(wheel, "12");
		assertEquals(12 * half, at(row(picker)[0]).get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void dateGridSetsTheDayOfAnotherMonthKeepingTheTime() {
		CustomTimePicker picker = openPicker();
		Calendar expected = pickNextMonthsFifteenth(picker);

		long alert = row(picker)[0];
		assertEquals(expected.getTimeInMillis(), alert);
		assertEquals(Note.formatSmartDate(alert, false), label(picker, R.id.noteDatePicker));
		// Next month is always in the future, so the past-date warning stays hidden.
		assertEquals(View.GONE, picker.findViewById(R.id.dateIsInPastText).getVisibility());
	}

	@Test
	public void aMonthButtonKeepsTheDayWithinTheTappedMonth() {
		CustomTimePicker picker = openPicker();
		DateGridDialog grid = (DateGridDialog) open(picker, R.id.noteDatePicker);
		// On to a month of 31 days that a shorter one follows, then its 31st.
		Calendar next;
		do {
			Host.click(grid.mRightButton);
			next = at(row(picker)[0]);
			next.set(Calendar.DAY_OF_MONTH, 1);
			next.add(Calendar.MONTH, 1);
		} while (at(row(picker)[0]).getActualMaximum(Calendar.DAY_OF_MONTH) < 31 || next.getActualMaximum(Calendar.DAY_OF_MONTH) == 31);
		tap(grid, "31");
		Calendar expected = at(row(picker)[0]);
		// Calendar clamps to the shorter month, so 31 March becomes 30 April.
		expected.add(Calendar.MONTH, 1);

		// The assertion expects this month button to move to the following month with the day
		// clamped in the same way.
		Host.click(grid.mMonthButtons[1]);

		assertEquals(expected.getTimeInMillis(), row(picker)[0]);
	}

	@Test
	public void aDateInThePastShowsTheWarning() {
		CustomTimePicker picker = openPicker();
		DateGridDialog grid = (DateGridDialog) open(picker, R.id.noteDatePicker);
		Host.click(grid.mLeftButton);

		// The month before the new note's starting alert time lies before now.
		assertTrue(row(picker)[0] < System.currentTimeMillis());
		assertEquals(View.VISIBLE, picker.findViewById(R.id.dateIsInPastText).getVisibility());
	}

	@Test
	public void eachRepeatIsStoredAndLabelled() {
		CustomTimePicker picker = openPicker();
		Calendar alert = pickNextMonthsFifteenth(picker);
		// The full weekday name in the default locale, matching the labels below.
		String day = String.format("%tA", alert);
		String[] labels = {
				"No Repeat",
				String.format("Repeat hourly at :%02d", alert.get(Calendar.MINUTE)),
				"Repeat every weekday",
				"Repeat every day",
				"Repeat every " + day,
				"Repeat monthly on the 15th",
				"Repeat monthly, 3rd " + day };
		// -1 means the extra is not checked; 15 is the day of month, and 3 is the weekday's
		// ordinal, since the 15th always falls in days 15 to 21, the third week.
		long[] extras = { -1, -1, -1, -1, -1, 15, 3 };
		for (int i = 0; i < labels.length; i++) {
			// The repeat dialog is opened again on every pass; item i must be stored as
			// repeat_frequency i without moving the alert time.
			open(picker, R.id.repeat_button);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			Host.settle();
			long[] r = row(picker);
			assertEquals(alert.getTimeInMillis(), r[0]);
			assertEquals(i, r[1]);
			if (extras[i] != -1) {
				assertEquals(extras[i], r[2]);
			}
			assertEquals(labels[i], label(picker, R.id.repeat_button));
		}
	}

	/** The next alert once a repeating alert has fired at 'now', as the alarm rolls it on. */
	static String next(int repeat, String alert, String now) {
		MatrixCursor c = new MatrixCursor(BugMe.Notes.PROJECTION);
		// The row follows PROJECTION's column order, with the repeat at index 6, so Note can be
		// built without the provider.
		c.addRow(new Object[] { 1, "", 0L, 0, -1, 0L, repeat, 0, 0, 0, 0, 0, "", "", "", "", 0, 0, "", 0f });
		c.moveToFirst();
		Note note = new Note(RuntimeEnvironment.getApplication(), c);
		note.setAlertTime(parse(alert), repeat, true);
		note.updateAfterAlerted(parse(now));
		// %<tR reuses the same argument, which gives the form "yyyy-MM-dd HH:mm".
		return String.format("%tF %<tR", note.getAlertTime());
	}

	static long parse(String when) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so parsed times compare exactly.
		cal.clear();
		// Reads "yyyy-MM-dd HH" by position; the month goes down by one because Calendar months
		// start at 0, and the minute is always 0.
		cal.set(Integer.parseInt(when.substring(0, 4)), Integer.parseInt(when.substring(5, 7)) - 1,
				Integer.parseInt(when.substring(8, 10)), Integer.parseInt(when.substring(11, 13)), 0);
		return cal.getTimeInMillis();
	}

	@Test
	public void repeatRules() {
		// Weekdays: Friday, Saturday and Sunday all go on to Monday; past a later 'now' it keeps stepping.
		assertEquals("2025-01-06 09:00", next(BugMe.REPEAT_EACH_WEEKDAY, "2025-01-03 09", "2025-01-03 10"));
		assertEquals("2025-01-06 09:00", next(BugMe.REPEAT_EACH_WEEKDAY, "2025-01-04 09", "2025-01-04 10"));
		assertEquals("2025-01-06 09:00", next(BugMe.REPEAT_EACH_WEEKDAY, "2025-01-05 09", "2025-01-05 10"));
		// From Friday the 3rd, every weekday up to Wednesday the 8th at 09:00 is before the noon
		// 'now', so the next one is Thursday the 9th.
		assertEquals("2025-01-09 09:00", next(BugMe.REPEAT_EACH_WEEKDAY, "2025-01-03 09", "2025-01-08 12"));
		// Monthly by date at a month's end: the last day of a shorter month, across the year too.
		assertEquals("2025-02-28 09:00", next(BugMe.REPEAT_MONTHLY, "2025-01-31 09", "2025-01-31 10"));
		assertEquals("2024-02-29 09:00", next(BugMe.REPEAT_MONTHLY, "2024-01-31 09", "2024-01-31 10"));
		assertEquals("2025-04-30 09:00", next(BugMe.REPEAT_MONTHLY, "2025-03-31 09", "2025-03-31 10"));
		assertEquals("2025-01-31 09:00", next(BugMe.REPEAT_MONTHLY, "2024-12-31 09", "2024-12-31 10"));
		// The day a shorter month held it back to is not kept for the months after.
		assertEquals("2025-03-31 09:00", next(BugMe.REPEAT_MONTHLY, "2025-01-31 09", "2025-02-28 10"));
		// Monthly by weekday: the same ordinal weekday, or the last one when the month has fewer.
		assertEquals("2025-02-18 09:00", next(BugMe.REPEAT_MONTHLY_RELATIVE, "2025-01-21 09", "2025-01-21 10"));
		assertEquals("2025-02-28 09:00", next(BugMe.REPEAT_MONTHLY_RELATIVE, "2025-01-31 09", "2025-01-31 10"));
		// 31 January is the fifth Friday; February, March and April have only four, giving 28 Feb,
		// 28 Mar and 25 Apr, all before 'now', and May has a fifth, the 30th.
		assertEquals("2025-05-30 09:00", next(BugMe.REPEAT_MONTHLY_RELATIVE, "2025-01-31 09", "2025-04-26 10"));
	}
}
