/*
 * Activity that edits the alert time and repeat frequency of one note, found by the Uri in the
 * launching intent. The note is queried into a managed cursor and its values are copied into
 * mAlertTime and mRepeatFrequency. Each picker changes those fields, then calls saveNote and
 * refreshes the button labels. Saving writes through Note, requeries the cursor and reschedules
 * the next notification alarm, so the labels, which are read back from the cursor, show the stored
 * values.
 */
package com.zallalix.bugme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zallalix.bugme2.pro.R;

import java.util.Calendar;

public class CustomTimePicker extends Activity 
implements  TimeWheelDialog.OnTimeChangedListener, 
DateGridDialog.OnDateChangedListener {

	Cursor mCursor;

	TextView mPastWarningText;
	Button mNoteTimePicker;
	Button mNoteDatePicker;
	Button mRepeatButton;

	Uri mUri;

	/**
	 * Long.MAX_VALUE marks a note with no alert time yet; timeChanged and onPrepareDialog replace
	 * it with a real time before using it.
	 */
	long mAlertTime = Long.MAX_VALUE;
	int mRepeatFrequency = BugMe.REPEAT_NEVER;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_time_picker);



		findViewById(R.id.noteTimePicker);

		mNoteDatePicker = (Button)findViewById(R.id.noteDatePicker);
		mNoteTimePicker = (Button)findViewById(R.id.noteTimePicker);

		mPastWarningText = (TextView)findViewById(R.id.dateIsInPastText);

		mNoteTimePicker.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showTimeWheel();

			}

		});


		mNoteDatePicker.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDateGrid();
			}
		});


		mRepeatButton = (Button)findViewById(R.id.repeat_button);

		mRepeatButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				showRepeatPicker();
			}

		});



		Intent intent = getIntent();
		mUri = intent.getData();
		// set up cursor here
		mCursor = managedQuery(mUri, BugMe.Notes.PROJECTION, null, null, null);
		// Runs again in onResume so the fields and labels match the row whenever the screen
		// returns.
		initFromCursor();

	}

	@Override
	protected void onResume() {
		super.onResume();
		initFromCursor();

	}

	/**
	 * Loads both fields from the first row; an empty cursor resets them to the unset defaults,
	 * while a null cursor only sets the title and leaves fields and labels untouched.
	 */
	protected void initFromCursor() {
		if ( null != mCursor ) {
			if ( mCursor.moveToFirst() ) {
				mAlertTime = mCursor.getLong(BugMe.Notes.COLUMN_INDEX_ALERT_TIME);
				mRepeatFrequency = mCursor.getInt(BugMe.Notes.COLUMN_INDEX_REPEAT_FREQUENCY);
			} else {
				mAlertTime = Long.MAX_VALUE;
				mRepeatFrequency = BugMe.REPEAT_NEVER;
			}

			updateNoteTimeDisplay();

		} else {
			setTitle("Error!");
		}
	}


	@Override
	public void dateChanged(long milliseconds) {
		// The date grid supplies a complete instant, so it replaces the whole alert time, time of
		// day included.
		mAlertTime = milliseconds;
		saveNote();
		updateNoteTimeDisplay();

	}


	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;
	static final int REPEAT_DIALOG_ID = 2;

	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hour, int minute) {

			// Keeps the date already in mAlertTime and replaces only hour and minute.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mAlertTime);
			cal.set(Calendar.HOUR_OF_DAY , hour);
			cal.set(Calendar.MINUTE , minute);
			mAlertTime = cal.getTimeInMillis();
			saveNote();
			updateNoteTimeDisplay();
		}
	};

	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int month, int day) {

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mAlertTime);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);
			mAlertTime = cal.getTimeInMillis();
			saveNote();
			updateNoteTimeDisplay();
		}
	};

	@Override
	public void timeChanged(int hour, int minute) {

		Calendar cal = Calendar.getInstance();

		// Without this, the Calendar would start from the marker value and the chosen hour and
		// minute would fall on that far-off date instead of the one from
		// Note.currentWholeMinute().
		if ( mAlertTime == Long.MAX_VALUE ) // not currently set
			mAlertTime = Note.currentWholeMinute();

		cal.setTimeInMillis(mAlertTime);

		cal.set(Calendar.HOUR_OF_DAY , hour);
		cal.set(Calendar.MINUTE , minute);

		mAlertTime = cal.getTimeInMillis();

		saveNote();
		updateNoteTimeDisplay();
	}

	private void showTimeWheel() {

		showDialog(TIME_DIALOG_ID);

	}

	private void showDateGrid() {

		showDialog(DATE_DIALOG_ID);

	}

	private void showRepeatPicker() {

		showDialog(REPEAT_DIALOG_ID);

	}

	/**
	 * The activity passes itself as the listener, so picks arrive in timeChanged and dateChanged;
	 * an unknown id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch ( id ) {
		case TIME_DIALOG_ID: {

			dialog = new TimeWheelDialog(this, this);

		}
		break;

		case DATE_DIALOG_ID: {

			dialog = new DateGridDialog(this, this);
		}

		break;

		case REPEAT_DIALOG_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pick repeat interval");
			// The tapped list position is passed on as the repeat frequency value.
			builder.setItems(BugMe.s_repeatLiteralsArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					setRepeatChoice(item);

				}
			});
			dialog = builder.create();

		}
		break;

		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Runs before every show, so both pickers open on the current alert time.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		Calendar cal = Calendar.getInstance();
		// An unset note gets a default that is saved at once, even if the dialog is then
		// cancelled; at 10:42 the hour becomes 11:00, at 10:57 it becomes 12:00 so the alert is
		// never under five minutes away.
		if ( mAlertTime == Long.MAX_VALUE ) {
			// Dealing with a new note
			// set to the start of the next hour, or the one after if that is less than 5 minutes away
			Calendar currentCal = Calendar.getInstance();

			currentCal.set(Calendar.SECOND, 0);
			int currentMinute = currentCal.get(Calendar.MINUTE);

			// Reset to 0
			currentCal.set(Calendar.MINUTE, 0);

			if ( currentMinute < 55 ) {
				currentCal.add(Calendar.HOUR, 1);
			} else
				currentCal.add(Calendar.HOUR, 2);

			mAlertTime = currentCal.getTimeInMillis();
			saveNote();
			updateNoteTimeDisplay();

		}

		// Read only after the default above, so the marker value never reaches the pickers.
		cal.setTimeInMillis(mAlertTime);

		switch ( id ){
		case TIME_DIALOG_ID: {
			TimeWheelDialog timeDialog = (TimeWheelDialog) dialog;


			int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);

			int minuteOfHour = cal.get(Calendar.MINUTE);

			timeDialog.prepare(hourOfDay, minuteOfHour);
		}
		break;

		case DATE_DIALOG_ID: {
			DateGridDialog dateDialog = (DateGridDialog) dialog;


			dateDialog.prepare(mAlertTime);


		}
		break;
		}

	}


	/**
	 * The order of BugMe.s_repeatLiteralsArray decides which frequency each entry stands for,
	 * since the index is stored as is.
	 */
	private void setRepeatChoice(int choice) {

		mRepeatFrequency = choice;
		saveNote();
		updateNoteTimeDisplay();
	}



	/**
	 * Labels come from a Note built on the cursor, not from the fields, so they reflect what
	 * saveNote last wrote.
	 */
	private void updateNoteTimeDisplay() {

		StringBuilder dateTimeLabel = new StringBuilder();

		Note note = new Note(this, mCursor);

			note.getTimeLabel(dateTimeLabel, true);
			mNoteTimePicker.setText(dateTimeLabel);


			note.getDateLabel(dateTimeLabel, true);
			mNoteDatePicker.setText(dateTimeLabel); // set label


			note.getRepeatLabel(dateTimeLabel, true);
			mRepeatButton.setText(dateTimeLabel);
			


			Calendar calNow = Calendar.getInstance();
			Calendar calAlert = Calendar.getInstance();

			calAlert.setTimeInMillis(note.getAlertTime());

			// The warning shows when the alert time is now or earlier, including for a repeating
			// note.
			if ( calNow.before(calAlert) ) {
				mPastWarningText.setVisibility(View.GONE);
			} else {
				// Alert date is in the past
				mPastWarningText.setVisibility(View.VISIBLE);

			}

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Persists the fields when the user leaves, whether or not a picker was used.
		saveNote();
	}

	/**
	 * Does nothing when the cursor is null; otherwise it writes both fields and reschedules the
	 * app's next alarm.
	 */
	public void saveNote() {
		if ( mCursor != null ) {

			Note note = new Note(this, mCursor);

			note.setAlertTime(mAlertTime, mRepeatFrequency, true);
			note.commit();

			// Requery and move back to the first row so later Note objects read the saved row
			// rather than stale data.
			mCursor.requery();
			mCursor.moveToFirst();

			BugMe.updateNextNotificationAlarm(this);
		}

	}


}
