/*
 * Robolectric tests of the note board, driven through `Host`: the options menu, the long-press
 * context menu with its edit, delete and alarm items, the alarm time dialog with its three
 * sliders, and dragging notes with snap to grid both off and on. Helpers at the top build a board
 * holding one note through `NoteEditorTest`, send timed touch sequences, and read back provider
 * rows, slider labels and note positions. Every test starts from `Host.launch`, which restores the
 * app's static fields, so no state carries over from one test to the next.
 */
package com.zallalix.bugme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.zallalix.bugme.DateSlider.CustomTimeSlider;
import com.zallalix.bugme.DateSlider.DateTimeSlider;
import com.zallalix.bugme.DateSlider.SliderContainer;
import com.zallalix.bugme.DateSlider.labeler.TimeLabeler;
import com.zallalix.bugme2.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteBoardTest {

	/**
	 * A finger put down on the view at (x0, y0), held there for holdMs, then moved to (x1, y1) in
	 * steps 200 ms apart (8 px steps are too slow to fling) and lifted.
	 */
	static void touch(View view, float x0, float y0, float x1, float y1, long holdMs, int steps) {
		// Same window-coordinate conversion as `Host.drag`.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		View window = view.getRootView();
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
		// Looper time passes while the finger is down, so the framework's long-press callback
		// fires once `holdMs` exceeds the long-press timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		for (int i = 1; i <= steps; i++) {
			// Each move comes 200 ms of looper time after the one before. With `steps` of 0 the
			// loop does not run at all, so there is no division by zero and the lift lands on the
			// start point.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					at[0] + x0 + (x1 - x0) * i / steps, at[1] + y0 + (y1 - y0) * i / steps, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
		// One more second lets any scrolling or animation come to rest before `settle`.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.settle();
	}

	/** A long press on the board's note with this text, then the context menu item with this title. */
	static void contextItem(NoteBoardActivity board, String text, String title) {
		View note = NoteEditorTest.boardNote(board, text);
		// A hold of the timeout plus 100 ms, with no moves, is a long press.
		touch(note, 60, 60, 60, 60, ViewConfiguration.getLongPressTimeout() + 100, 0);
		// The context menu appears as the latest `AlertDialog`; its adapter's items are
		// `MenuItem`s, matched here by title.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("BugMe! Note", shadowOf(menu).getTitle().toString());
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				Host.settle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	static Cursor row(NoteBoardActivity board, long id) {
		Cursor c = board.getContentResolver().query(ContentUris.withAppendedId(BugMe.Notes.CONTENT_URI, id), BugMe.Notes.PROJECTION, null, null, null);
		// The cursor is left on the first row for the caller to read. `getCount` is 0 when the
		// note no longer exists.
		c.moveToFirst();
		return c;
	}

	static CustomTimeSlider alarmDialog(NoteBoardActivity board, String text) {
		contextItem(board, text, "Alarm time");
		CustomTimeSlider dialog = (CustomTimeSlider) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Slider 0 is the quick times, 1 the time, 2 the repeat. */
	static ViewGroup slider(CustomTimeSlider dialog, int which) {
		return (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dateSliderContainer)).getChildAt(which);
	}

	/** A tap on the slider's child this many places right (left if negative) of the centre one. */
	static void tap(ViewGroup slider, int fromCentre) {
		// With five children the centre index is 5 / 2 = 2, so `fromCentre` = 1 taps child 3. The
		// drag has no movement, so it reaches the slider as a tap.
		View child = slider.getChildAt(slider.getChildCount() / 2 + fromCentre);
		Host.drag(child, child.getWidth() / 2f, child.getHeight() / 2f, child.getWidth() / 2f, child.getHeight() / 2f);
	}

	static List<String> labels(ViewGroup slider) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < slider.getChildCount(); i++) {
			labels.add(((TextView) slider.getChildAt(i)).getText().toString());
		}
		return labels;
	}

	static String title(CustomTimeSlider dialog) {
		return ((TextView) dialog.findViewById(R.id.dateSliderTitleText)).getText().toString();
	}

	static long sliderTime(CustomTimeSlider dialog) {
		return ((SliderContainer) dialog.findViewById(R.id.dateSliderContainer)).getTime().getTimeInMillis();
	}

	static NoteBoardActivity boardWithNote(String text) {
		NoteBoardActivity board = (NoteBoardActivity) Host.launch();
		NoteEditorTest.writeNewNote(text);
		// Leaving the editor with back saves the note, so the board then lists it.
		Host.back();
		return board;
	}

	@Test
	public void optionsMenuOpensTheEditorSettingsAboutAndTheStore() {
		NoteBoardActivity board = (NoteBoardActivity) Host.launch();
		Menu menu = shadowOf(board).getOptionsMenu();
		assertEquals("Buy Pro", menu.findItem(R.id.menu_purchase).getTitle().toString());

		Host.menu(R.id.menu_new_note);
		assertTrue(Host.top() instanceof NoteEditor);
		Host.back();

		// The settings and about screens are caught as they are started.
		List<String> started = new ArrayList<String>();
		for (int item : new int[] { R.id.menu_settings, R.id.menu_about }) {
			// Clicked on the shadow without `settle`, so the started intents stay queued and are
			// taken here instead of being opened by `Host`.
			shadowOf(board).clickMenuItem(item);
			started.add(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(List.of(NotificationSettings.class.getName(), About.class.getName()), started);

		Host.menu(R.id.menu_purchase);
		// No activity in the app resolves this intent, so `open` puts it in `sOutside`.
		Intent store = Host.sOutside.get(Host.sOutside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.zallalix.bugme2.pro", store.getDataString());
	}

	@Test
	public void longPressEditOpensTheEditorOnThatNote() {
		NoteBoardActivity board = boardWithNote("Alpha");
		long id = NoteEditorTest.onlyNoteId(board);

		contextItem(board, "Alpha", "Edit");

		NoteEditor editor = (NoteEditor) Host.top();
		assertEquals(Intent.ACTION_EDIT, editor.getIntent().getAction());
		assertEquals(ContentUris.withAppendedId(BugMe.Notes.CONTENT_URI, id), editor.getIntent().getData());
		assertEquals("Alpha", editor.getNoteEditText().getText().toString());
	}

	@Test
	public void deleteAsksAndOnlyYesRemovesTheNoteAndItsImages() {
		NoteBoardActivity board = boardWithNote("Alpha");
		long id = NoteEditorTest.onlyNoteId(board);
		assertTrue(NoteEditorTest.image(board, id, "scribble").isFile());

		contextItem(board, "Alpha", "Delete");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete this note?", shadowOf(ask).getMessage().toString());
		// The negative button leaves the note in place.
		Host.click(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(id, NoteEditorTest.onlyNoteId(board));

		contextItem(board, "Alpha", "Delete");
		Host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

		assertEquals(0, row(board, id).getCount());
		assertFalse(NoteEditorTest.image(board, id, "scribble").exists());
		assertFalse(NoteEditorTest.image(board, id, "thumbnail").exists());
		assertEquals(List.of(), NoteEditorTest.boardTexts(board));
	}

	@Test
	public void alarmTimeDialogSavesTheChosenTimeAndRepeatArmsTheAlarmAndNoAlarmClearsIt() {
		NoteBoardActivity board = boardWithNote("Alpha");
		long id = NoteEditorTest.onlyNoteId(board);
		CustomTimeSlider dialog = alarmDialog(board, "Alpha");

		// Read before any tap, so it is a lower bound for every time the taps can produce.
		long before = System.currentTimeMillis();
		tap(slider(dialog, 0), 1);
		assertEquals("Five minutes", labels(slider(dialog, 0)).get(2));
		tap(slider(dialog, 1), 1);
		tap(slider(dialog, 2), -1);
		long chosen = sliderTime(dialog);
		// The three taps together must land about 20 minutes ahead: no earlier than 19 minutes
		// after `before`, and no later than 20 minutes after the present moment.
		assertTrue(chosen >= before + 20 * 60000 - 60000 && chosen <= System.currentTimeMillis() + 20 * 60000);
		assertEquals(Note.formatSmartDateTime(chosen), title(dialog));
		Host.click(dialog.findViewById(R.id.dateSliderOkButton));

		assertFalse(dialog.isShowing());
		Cursor c = row(board, id);
		assertEquals(chosen, c.getLong(BugMe.Notes.COLUMN_INDEX_ALERT_TIME));
		// The repeat tap one place left moves from "No Repeat" to "Monthly by weekday".
		assertEquals(BugMe.REPEAT_MONTHLY_RELATIVE, c.getInt(BugMe.Notes.COLUMN_INDEX_REPEAT_FREQUENCY));
		AlarmManager alarms = (AlarmManager) board.getSystemService(AlarmManager.class);
		// Saving with an alert time arms the alarm at exactly that time.
		assertEquals(chosen, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

		// Opened again, the dialog starts from the saved time, to the nearest quarter hour.
		dialog = alarmDialog(board, "Alpha");
		Calendar shown = Calendar.getInstance();
		shown.setTimeInMillis(chosen);
		// Rounds the minute to the nearest quarter hour: minute 37 gives (37 + 7) / 15 * 15 = 30,
		// so it goes back 7 minutes; minute 38 gives 45, so it goes forward 7.
		shown.add(Calendar.MINUTE, (shown.get(Calendar.MINUTE) + 7) / 15 * 15 - shown.get(Calendar.MINUTE));
		assertEquals(Note.formatSmartDateTime(shown.getTimeInMillis()), title(dialog));
		// One place left on the quick slider is "No Alarm".
		tap(slider(dialog, 0), -1);
		assertEquals("No Alarm Set", title(dialog));
		Host.click(dialog.findViewById(R.id.dateSliderOkButton));
		// `Long.MAX_VALUE` is what the row holds when no alarm is set.
		assertEquals(Long.MAX_VALUE, row(board, id).getLong(BugMe.Notes.COLUMN_INDEX_ALERT_TIME));
	}

	@Test
	public void aPastTimeIsRefusedAndTheDialogStays() {
		NoteBoardActivity board = boardWithNote("Alpha");
		long id = NoteEditorTest.onlyNoteId(board);
		CustomTimeSlider dialog = alarmDialog(board, "Alpha");
		ViewGroup time = slider(dialog, 1);
		long start = sliderTime(dialog);

		// A finger slides the time slider right, to earlier times, twice.
		touch(time, 10, 20, 290, 20, 0, 35);
		touch(time, 10, 20, 290, 20, 0, 35);
		long chosen = sliderTime(dialog);
		// The two swipes together moved six time intervals earlier.
		assertEquals(start - 6 * TimeLabeler.MINUTEINTERVAL * 60000, chosen);
		assertEquals(Note.formatSmartDateTime(chosen), title(dialog));
		// After the scroll the slider is recentred. With 5 children 100 px wide in a 300 px
		// slider, the scroll is (500 - 300) / 2 = 100.
		assertEquals((time.getChildCount() * time.getChildAt(0).getWidth() - time.getWidth()) / 2, time.getScrollX());
		Host.click(dialog.findViewById(R.id.dateSliderOkButton));

		// OK on a past time shows the refusal over the slider dialog and writes nothing to the
		// row.
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cannot set alarm to time in past", shadowOf(refusal).getMessage().toString());
		assertTrue(refusal.isShowing());
		assertTrue(dialog.isShowing());
		assertEquals(Long.MAX_VALUE, row(board, id).getLong(BugMe.Notes.COLUMN_INDEX_ALERT_TIME));
	}

	/** Now to the minute, set to hour:00 unless hour is -1, then moved on by amount of field. */
	static long in(int field, int amount, int hour) {
		// Milliseconds are not cleared, which the 61 s tolerance below covers. For example,
		// `in(Calendar.DATE, 1, 9)` is tomorrow at 09:00.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		if (hour >= 0) {
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, 0);
		}
		c.add(field, amount);
		return c.getTimeInMillis();
	}

	@Test
	public void quickChoicesSetTheirTimesAndWrapFromNextWeekToNoAlarm() {
		CustomTimeSlider dialog = alarmDialog(boardWithNote("Alpha"), "Alpha");
		ViewGroup quick = slider(dialog, 0);
		assertEquals(List.of("Next week", "No Alarm", "Custom Alarm", "Five minutes", "Ten minutes"), labels(quick));

		Map<String, Long> times = new HashMap<String, Long>();
		// Each tap records the centre label and the time it sets. Labels seen more than once keep
		// their latest time, and labels not in the first five, such as "Top of the hour", appear
		// as the slider scrolls.
		for (int i = 0; i < 10; i++) {
			tap(quick, 1);
			times.put(labels(quick).get(2), sliderTime(dialog));
		}
		// After ten taps the slider has wrapped round, and "No Alarm" is in the centre again.
		assertEquals(List.of("Tomorrow", "Next week", "No Alarm", "Custom Alarm", "Five minutes"), labels(quick));
		assertEquals("No Alarm Set", title(dialog));

		long[][] expected = {
			{ times.get("Ten minutes"), in(Calendar.MINUTE, 10, -1) },
			{ times.get("Top of the hour"), in(Calendar.HOUR_OF_DAY, 1, Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) },
			{ times.get("Tomorrow morning"), in(Calendar.DATE, 1, 9) },
			{ times.get("Next week"), in(Calendar.DATE, 7, -1) },
		};
		for (long[] e : expected) {
			assertTrue(Math.abs(e[0] - e[1]) <= 61000);
		}

		// Custom Alarm turns the alert on again at the time the sliders hold.
		tap(quick, 1);
		assertEquals(Note.formatSmartDateTime(sliderTime(dialog)), title(dialog));
	}

	@Test
	public void repeatSliderScrollsToItsChoiceWrappingAroundItsLabels() {
		CustomTimeSlider dialog = alarmDialog(boardWithNote("Alpha"), "Alpha");
		ViewGroup repeat = slider(dialog, 2);
		SliderContainer container = (SliderContainer) dialog.findViewById(R.id.dateSliderContainer);
		assertEquals(List.of("Monthly by date", "Monthly by weekday", "No Repeat", "Hourly", "Weekdays"), labels(repeat));

		// Dragging left by 270 px over 34 slow steps moves two places forward, from "No Repeat" to
		// "Weekdays"; no fling follows.
		touch(repeat, 280, 20, 10, 20, 0, 34);
		assertEquals(BugMe.REPEAT_EACH_WEEKDAY, container.getRepeatFrequency());
		assertEquals(List.of("No Repeat", "Hourly", "Weekdays", "Daily", "Weekly"), labels(repeat));

		touch(repeat, 10, 20, 280, 20, 0, 34);
		// Each drag right moves two places back; after two drags, four places back from "Weekdays"
		// is "Monthly by date", and the labels wrap round the ends of the list.
		touch(repeat, 10, 20, 280, 20, 0, 34);
		assertEquals(BugMe.REPEAT_MONTHLY, container.getRepeatFrequency());
		assertEquals(List.of("Daily", "Weekly", "Monthly by date", "Monthly by weekday", "No Repeat"), labels(repeat));
	}

	@Test
	public void dateTimeSliderOpensOnItsLayoutAndHandsBackTheTime() {
		NoteBoardActivity board = (NoteBoardActivity) Host.launch();
		Calendar start = Calendar.getInstance();
		start.set(2030, Calendar.MARCH, 5, 14, 38, 0);
		// 14:38 is rounded to the quarter hour, 14:45, then held back to the latest time.
		Calendar latest = (Calendar) start.clone();
		latest.set(Calendar.MINUTE, 40);
		List<Long> set = new ArrayList<Long>();
		DateTimeSlider dialog = new DateTimeSlider(board, (view, hasAlert, time, repeat) -> set.add(time.getTimeInMillis()), start, null, latest, TimeLabeler.MINUTEINTERVAL);
		dialog.show();
		Host.settle();

		assertEquals("Selected DateTime: 5/03/30 14:30", ((TextView) dialog.findViewById(R.id.dateSliderTitleText)).getText().toString());
		Host.click(dialog.findViewById(R.id.dateSliderOkButton));
		// The listener is called once, with the latest time.
		assertEquals(List.of(latest.getTimeInMillis()), set);
	}

	/** Where the note with this text is: its offsets in the provider, then its place on the board. */
	static String place(NoteBoardActivity board, String text) {
		// The note's row is found by matching its text column.
		Cursor c = board.getContentResolver().query(BugMe.Notes.CONTENT_URI, BugMe.Notes.PROJECTION, "text=?", new String[] { text }, null);
		c.moveToFirst();
		View note = NoteEditorTest.boardNote(board, text);
		// For example, "0,0 20,20" means stored offsets of 0,0 and a view drawn at 20,20.
		return c.getInt(BugMe.Notes.COLUMN_INDEX_LEFT_OFFSET) + "," + c.getInt(BugMe.Notes.COLUMN_INDEX_TOP_OFFSET) + " " + note.getLeft() + "," + note.getTop();
	}

	@Test
	public void draggedNoteKeepsItsNewPlace() {
		// Snap to grid off, as the settings would leave it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("snaptogrid", false).commit();
		NoteBoardActivity board = boardWithNote("Alpha");
		assertEquals("0,0 20,20", place(board, "Alpha"));

		// A drag of +100, +60 from the view's position at 20,20 takes it to 120,80, and both the
		// view and its stored offsets end there.
		Host.drag(NoteEditorTest.boardNote(board, "Alpha"), 60, 60, 160, 120);

		// Moved on from where it was shown, within the border.
		assertEquals("120,80 120,80", place(board, "Alpha"));
	}

	@Test
	public void aTapAfterALongPressThatMovedOpensTheNote() {
		NoteBoardActivity board = boardWithNote("Alpha");
		// A long press that then moves opens the context menu, which is dismissed; the plain tap
		// after it must still open the note.
		touch(NoteEditorTest.boardNote(board, "Alpha"), 60, 60, 160, 120, ViewConfiguration.getLongPressTimeout() + 100, 5);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		Host.drag(NoteEditorTest.boardNote(board, "Alpha"), 60, 60, 60, 60);

		assertTrue(Host.top() instanceof NoteEditor);
	}

	@Test
	public void withSnapToGridNotesSlideToGridCellsAndADroppedNoteTakesItsCell() {
		NoteBoardActivity board = boardWithNote("A");
		NoteEditorTest.writeNewNote("B");
		Host.back();
		// Three seconds let the notes finish sliding into their grid cells.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Snap to grid is on from the first start. Two columns of 140 px cells within the 20 px
		// border; the newest note comes first.
		assertEquals("30,30 30,30", place(board, "B"));
		assertEquals("170,30 170,30", place(board, "A"));

		// Held and moved over frames, so the board works out the cell under the note as it goes.
		touch(NoteEditorTest.boardNote(board, "B"), 60, 60, 190, 80, 0, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		assertEquals("170,30 170,30", place(board, "B"));
		assertEquals("30,30 30,30", place(board, "A"));
	}
}

