/*
 * Keeps notes in a content provider and schedules their alarms. On construction it sets up
 * preferences and a device UUID, then runs handleAlarm. handleAlarm first raises notifications for
 * due notes in updateNotifications, then finds the next wake-up time in
 * updateNextNotificationAlarm. That search takes the earliest of three times: the next future
 * alert, a repeating nag step anchored on sLastAlarmTime, and a stored snooze time.
 * startAlarmTimer arms that time and records it back into sLastAlarmTime, and the widgets are then
 * refreshed, scrolled to the first note that just alerted.
 */
package com.zallalix.bugme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.UUID;

public final class BugMe {

	/**
	 * Long.MAX_VALUE marks "no alert"; every real time is smaller, so it also serves as the
	 * starting value when searching for the earliest alert, and alert checks test for it before
	 * comparing with now.
	 */
	public static final long UNSET_ALERT_TIME = Long.MAX_VALUE;

	public static final int TEXT_COLOR = 0xff444444;
	public static final int SCRIBBLE_BACKGROUND_COLOR = 0xfffaeba8;

	public static final String RECORD_IMAGE_TYPE_SCRIBBLE = "scribble";
	public static final String RECORD_IMAGE_TYPE_THUMBNAIL = "thumbnail";
	public static final String RECORD_IMAGE_TYPE_BACKGROUND_PHOTO = "photo";

	/**
	 * Repeat codes double as indexes into the three repeat arrays below, so their values must stay
	 * 0 to 6 in this order.
	 */
	public static final int REPEAT_NEVER = 0;
	public static final int REPEAT_HOURLY = 1;
	public static final int REPEAT_EACH_WEEKDAY = 2;
	public static final int REPEAT_DAILY = 3;
	public static final int REPEAT_WEEKLY = 4;
	public static final int REPEAT_MONTHLY = 5;
	public static final int REPEAT_MONTHLY_RELATIVE = 6;

	/**
	 * Matches the seven entries in each repeat array.
	 */
	public static int s_repeatLiteralStringCount = 7;
	public static final String[] s_repeatLiteralsArray = new String[] {
		"No Repeat",
		"Hourly",
		"Weekdays",
		"Daily",
		"Weekly",
		"Monthly by date",
		"Monthly by weekday"
	};
	public static final String[] s_repeatLongLiteralsArray = new String[] {
		"No Repeat",
		"Repeat hourly",
		"Repeat on weekdays",
		"Repeat daily",
		"Repeat weekly",
		"Repeat monthly, same date",
		"Repeat monthly, same weekday"
	};
	/**
	 * Formatter patterns: %tM takes a time and prints its minutes, %tA its full weekday name, and
	 * %s a preformatted string.
	 */
	public static final String[] s_repeatFormatsArray = new String[] {
		"No Repeat",
		"Repeat hourly at :%tM",
		"Repeat every weekday",
		"Repeat every day",
		"Repeat every %tA",
		"Repeat monthly on the %s",
		"Repeat monthly, %s %tA"
	};

	/**
	 * Quick-time codes index s_quickTimeLiteralsArray, whose 11 entries match
	 * s_quickTimeLiteralStringCount.
	 */
	public static final int QUICK_NO_ALARM = 0;
	public static final int QUICK_CUSTOM = 1;
	public static final int QUICK_FIVE_MINUTES = 2;
	public static final int QUICK_TEN_MINUTES = 3;
	public static final int QUICK_FIFTEEN_MINUTES = 4;
	public static final int QUICK_THIRTY_MINUTES = 5;
	public static final int QUICK_TOP_OF_THE_HOUR = 6;
	public static final int QUICK_ONE_HOUR = 7;
	public static final int QUICK_TOMORROW_MORNING = 8;
	public static final int QUICK_TOMORROW = 9;
	public static final int QUICK_NEXT_WEEK = 10;

	public static final int s_quickTimeLiteralStringCount = 11;
	public static final String[] s_quickTimeLiteralsArray = new String[] {
		"No Alarm",
		"Custom Alarm",
		"Five minutes",
		"Ten minutes",
		"Fifteen minutes",
		"Thirty minutes",
		"Top of the hour",
		"One hour",
		"Tomorrow morning",
		"Tomorrow",
		"Next week"
	};
	
	/**
	 * Column names, sort orders and URIs for the notes provider; the code in this class queries
	 * only CONTENT_URI, the pro authority.
	 */
	public static final class Notes implements BaseColumns {

		public static final String AUTHORITY_LITE = "com.zallalix.bugme.NoteProviderLite";
		public static final String AUTHORITY_PRO = "com.zallalix.bugme.NoteProviderPro";

		public static final String CONTENT_STRING_LITE = "content://" + AUTHORITY_LITE + "/notes";
		public static final Uri CONTENT_URI_LITE = Uri.parse(CONTENT_STRING_LITE);

		public static final String CONTENT_STRING = "content://" + AUTHORITY_PRO + "/notes";
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_STRING);

		private Notes() {}

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zallalix.bugme.note";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zallalix.bugme.note";

		public static final String TEXT = "text";
		public static final String ALERT_TIME = "alert_time";
		public static final String LAST_ALERT_TIME = "last_alert_time";
		public static final String REPEAT_FREQUENCY = "repeat_frequency";
		public static final String REPEAT_EXTRA = "repeat_extra";
		public static final String DONT_ALERT = "dont_alert";
		public static final String CREATED_DATE = "created";
		public static final String MODIFIED_DATE = "modified";
		public static final String AWAITING_ACKNOWLEDGEMENT = "awaiting_acknowledgement";
		public static final String NOTIFICATION_ID = "notification_id";
		public static final String LEFT_OFFSET = "left_offset";
		public static final String TOP_OFFSET = "top_offset";
		public static final String JAUNTY_ANGLE = "jaunty_angle";
		public static final String BACKGROUND_NAME = "background_name";
		public static final String BACKGROUND_MASK_NAME = "background_mask_name";
		public static final String PAPER_PACK_ID = "paper_pack_id";
		public static final String PAPER_ID = "paper_id";
		public static final String PEN_COLOR = "pen_color";
		public static final String PEN_WIDTH = "pen_width";
		public static final String TYPEFACE_NAME = "typeface_name";
		public static final String TYPEFACE_SIZE = "typeface_size";

		/**
		 * Earliest alert first; notes with the same alert time, including all unset ones at
		 * Long.MAX_VALUE, come newest created first.
		 */
		public static final String DEFAULT_SORT_ORDER = "alert_time ASC, created DESC";
		public static final String BOARD_SORT_ORDER = "top_offset ASC, left_offset ASC, alert_time ASC, created DESC";

		/**
		 * The order here fixes the COLUMN_INDEX_ constants below, so inserting or moving a column
		 * means renumbering them.
		 */
		public static final String[] PROJECTION = new String[]{
			_ID,							//0
			TEXT,							//1
			ALERT_TIME,						//2
			REPEAT_EXTRA,					//3
			NOTIFICATION_ID,				//4
			LAST_ALERT_TIME,				//5
			REPEAT_FREQUENCY,				//6
			DONT_ALERT,						//7
			AWAITING_ACKNOWLEDGEMENT,		//8
			LEFT_OFFSET,					//9
			TOP_OFFSET,						//10
			JAUNTY_ANGLE,					//11
			BACKGROUND_NAME,				//12
			BACKGROUND_MASK_NAME,			//13
			PAPER_PACK_ID,					//14
			PAPER_ID,						//15
			PEN_COLOR,						//16
			PEN_WIDTH,						//17
			TYPEFACE_NAME,					//18
			TYPEFACE_SIZE,					//19
		};

		public static final int COLUMN_INDEX_ID = 0;
		public static final int COLUMN_INDEX_NOTE = 1;
		public static final int COLUMN_INDEX_ALERT_TIME = 2;
		public static final int COLUMN_INDEX_REPEAT_EXTRA = 3;
		public static final int COLUMN_INDEX_NOTIFICATION_ID = 4;
		public static final int COLUMN_INDEX_LAST_ALERT_TIME = 5;
		public static final int COLUMN_INDEX_REPEAT_FREQUENCY = 6;
		public static final int COLUMN_INDEX_DONT_ALERT = 7;
		public static final int COLUMN_INDEX_AWAITING_ACKNOWLEDGEMENT = 8;
		public static final int COLUMN_INDEX_LEFT_OFFSET = 9;
		public static final int COLUMN_INDEX_TOP_OFFSET = 10;
		public static final int COLUMN_INDEX_JAUNTY_ANGLE = 11;
		public static final int COLUMN_INDEX_BACKGROUND_NAME = 12;
		public static final int COLUMN_INDEX_BACKGROUND_MASK_NAME = 13;
		public static final int COLUMN_INDEX_PAPER_PACK_ID = 14;
		public static final int COLUMN_INDEX_PAPER_ID = 15;
		public static final int COLUMN_INDEX_PEN_COLOR = 16;
		public static final int COLUMN_INDEX_PEN_WIDTH = 17;
		public static final int COLUMN_INDEX_TYPEFACE_NAME = 18;
		public static final int COLUMN_INDEX_TYPEFACE_SIZE = 19;

		/**
		 * One Calendar instance shared by every caller of this class.
		 */
		final static Calendar s_calendar = Calendar.getInstance();		
		/**
		 * Left-pads to two digits: 7 gives "07", 12 gives "12".
		 */
		private static String pad(int c) {
			if (c >= 10)
				return String.valueOf(c);
			else
				return "0" + String.valueOf(c);
		}

		}


	private static final String TAG = "BugMe";

	private static BugMe theInstance = null;
	/**
	 * Lazily creates one shared instance; later calls ignore the context they pass.
	 */
	public static BugMe getInstance(Context context) {
		if (theInstance == null)
			theInstance = new BugMe(context);
		return theInstance;		
	}

	/**
	 * Order matters: preferences and the UUID are in place before handleAlarm runs the first
	 * notification pass.
	 */
	public BugMe(Context context) {
		NotificationSettings.setInitialPrefs(context);
		initialiseUUID(context);

		EPLog.d(TAG, "model is " + Build.MODEL);
		handleAlarm(context, false);
	}

	/**
	 * Generates a random UUID only when none is stored (a missing key reads as empty), so the
	 * value persists across runs; commit writes it synchronously.
	 */
	private void initialiseUUID(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUUID = prefs.getString("UUID", "");
		if (currentUUID.length() == 0) {


			currentUUID = UUID.randomUUID().toString();

			final SharedPreferences.Editor edit = prefs.edit();
			edit.putString("UUID", currentUUID);
			edit.commit();
		}
	}


	/**
	 * Notifications go first so that alert times changed and committed by updateAfterAlerted are
	 * already stored when the next alarm is searched.
	 */
	public static void handleAlarm(Context context, boolean showOnTop) {
		EPLog.i(TAG, "handleAlarm");

		updateNotifications(context, showOnTop);

		updateNextNotificationAlarm(context);
	}

	/**
	 * Walks all notes earliest-alert first: notes already carrying a notification id are shown
	 * again, and due notes that allow alerts are shown, advanced and saved.
	 */
	public static void updateNotifications(Context context, boolean showOnTop) {
		EPLog.i(TAG, "updateNotifications");

		final ContentResolver cr = context.getContentResolver();
		final Cursor cursor = cr.query(Notes.CONTENT_URI, Notes.PROJECTION, null, null, Notes.DEFAULT_SORT_ORDER);

		final long now = System.currentTimeMillis();
		int firstAlertedNoteId = -1;

		if (cursor != null && cursor.moveToFirst()) {

			do {
				final Note note = new Note(context, cursor);
				long alertTime = note.getAlertTime();
				// A notification id of -1 means the note has no notification showing.
				if (note.getNotificationId() != -1) {
					//Already shown as a notification: show it again
					note.showNotification(true, false, showOnTop);
				}
				else if (alertTime != BugMe.UNSET_ALERT_TIME && alertTime <= now && !note.getDontAlert()) {
					note.showNotification(false, false, showOnTop);
					note.updateAfterAlerted(now);
					note.commit();
					// Because of the sort order, the first note alerted in this pass has the
					// earliest alert time.
					if (firstAlertedNoteId == -1)
						firstAlertedNoteId = note.getNoteId();
				}
				
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		// Skipped when nothing alerted, which leaves the widget scroll position unchanged.
		if (firstAlertedNoteId > -1)
			BugMe.setWidgetCurrentNoteId(context, firstAlertedNoteId);
	}
	
	/**
	 * Finds the note's index in DEFAULT_SORT_ORDER, the same order updateNotifications walked, and
	 * stores it as the widget scroll position; an id that is not present leaves prefs and widgets
	 * untouched.
	 */
	public static void setWidgetCurrentNoteId(Context context, int noteId) {
		
		final ContentResolver cr = context.getContentResolver();
		final Cursor cursor = cr.query(Notes.CONTENT_URI, Notes.PROJECTION, null, null, Notes.DEFAULT_SORT_ORDER);
		int i = 0;
		int notePos = -1;
		
		if (cursor.moveToFirst()) {
			do {
				final Note note = new Note(context, cursor);
				if (noteId == note.getNoteId()) {
					notePos = i;
					break;
				}
				i++;

			} while (cursor.moveToNext());
		}
		cursor.close();

		if (notePos > -1) {
			Prefs.setWidgetScrollPos(context, notePos);
			updateWidgets(context);
		}
	}

	/**
	 * Keeps the earlier of two pending snoozes: with a stored snooze 10 minutes ahead, a request
	 * for 20 minutes is ignored, while a request for 5 minutes, or any request once the stored
	 * time has passed, overwrites it.
	 */
	public static void setSnoozeTime(Context context, long snoozeTime) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		long currentSnoozeTime = prefs.getLong("snoozeUntil", 0);
		long now = System.currentTimeMillis();

		if (currentSnoozeTime >= now && currentSnoozeTime <= snoozeTime) {
			EPLog.d(TAG, "Ignoring new snoozeUntil " + Note.formatSmartDateTime(snoozeTime)
					+ " in favour of old time "
					+ Note.formatSmartDateTime(currentSnoozeTime));
		}
		else {
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("snoozeUntil", snoozeTime);
			edit.commit();

			EPLog.d(TAG, "Updating snoozeUntil to " + Note.formatSmartDateTime(snoozeTime));
		}

	}

	/**
	 * Picks the smallest of three candidate times and arms the alarm for it; a result of
	 * Long.MAX_VALUE cancels the alarm without re-arming it.
	 */
	public static void updateNextNotificationAlarm(Context context) {

		//We need to work through the list to see when the next alarm
		//needs to be
		ContentResolver cr = context.getContentResolver();
		final Cursor cursor = cr.query(Notes.CONTENT_URI, Notes.PROJECTION, null, null, Notes.DEFAULT_SORT_ORDER);

		long now = System.currentTimeMillis();
		long nextAlarm = BugMe.UNSET_ALERT_TIME;
		boolean gotNag = false;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		// The nag interval is stored in minutes as a string; "0" disables nagging, and a
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		String nagtimeS = prefs.getString("nagtime", "0");
		int nagMinutes = Integer.valueOf(nagtimeS);

		long nagTime = ((long) nagMinutes) * 60 * 1000;
		long snoozeTime = prefs.getLong("snoozeUntil", 0);

		EPLog.d(TAG, "updateNextNotificationAlarm starts");
		
		if (cursor.moveToFirst()) {
			do {
				final Note note = new Note(context, cursor);
				final long alertTime = note.getAlertTime();
				
				// Any note that still has a notification showing makes the nag interval a
				// candidate.
				if (note.getNotificationId() != -1)
					gotNag = true;


				// Only strictly future alerts count here; due ones were already handled by
				// updateNotifications.
				if (	alertTime != BugMe.UNSET_ALERT_TIME && !note.getDontAlert() &&
						alertTime > now && alertTime < nextAlarm)
					nextAlarm = alertTime;

			} while (cursor.moveToNext());
		}
		
		cursor.close();

		if (gotNag && nagTime != 0) {
			// Nags fall on a grid of nagTime steps counted from the last armed alarm, or from now
			// if none was armed. Example: with a 5-minute nag (300000 ms) and an anchor 12 minutes
			// ago, 720000/300000 = 2, so nextNag = anchor + 3*300000, which is 3 minutes from now.
			long nagAnchor = sLastAlarmTime == BugMe.UNSET_ALERT_TIME ? now : sLastAlarmTime;
			long nextNag = nagAnchor + (1 + ((now - nagAnchor) / nagTime)) * nagTime;

			if (nextNag < nextAlarm)
				nextAlarm = nextNag;
		}

		//Alarms are stored as system time
		if (snoozeTime >= now && snoozeTime < nextAlarm)
			nextAlarm = snoozeTime;

		startAlarmTimer(context, nextAlarm);
		BugMe.updateWidgets(context);
	}

	/**
	 * Reads the scroll position before both providers redraw, then saves it as the old position.
	 */
	public static void updateWidgets(Context context)
	{
		int pos = Prefs.getWidgetScrollPos(context);
		{
			// Builds each provider class directly and calls onUpdate with all of that class's
			// widget ids.
			final AppWidgetManager gm = AppWidgetManager.getInstance(context);
			final int[] ids = gm.getAppWidgetIds(new ComponentName(context, BugMeAppWidgetProvider.class));

			BugMeAppWidgetProvider awp = new BugMeAppWidgetProvider();
			awp.onUpdate(context, gm, ids);
		}
		{
			final AppWidgetManager gm = AppWidgetManager.getInstance(context);
			final int[] ids = gm.getAppWidgetIds(new ComponentName(context, BugMeAppWidgetProviderLarge.class));

			BugMeAppWidgetProviderLarge awp = new BugMeAppWidgetProviderLarge();
			awp.onUpdate(context, gm, ids);
		}

		Prefs.setWidgetOldPos(context, pos);
	}

	/**
	 * The last time passed to startAlarmTimer, including Long.MAX_VALUE;
	 * updateNextNotificationAlarm uses it as the nag anchor.
	 */
	static long sLastAlarmTime = BugMe.UNSET_ALERT_TIME;
	/**
	 * Always cancels first, so passing Long.MAX_VALUE leaves no alarm pending.
	 */
	private static void startAlarmTimer(Context context, long alarmTime) {

		cancelAlarmTimer(context);
		sLastAlarmTime = alarmTime;

		if (alarmTime == BugMe.UNSET_ALERT_TIME) {
			EPLog.i(TAG, "startAlarmTimer - UNSET_ALERT_TIME");
			return;
		}
			
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent(context, AlarmReceiver.class);
		// Request code 0 and an intent for AlarmReceiver match those in cancelAlarmTimer, so both
		// refer to one PendingIntent and at most one alarm is armed.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// RTC_WAKEUP takes wall-clock milliseconds, the same clock as System.currentTimeMillis,
		// and wakes the device when it fires.
		am.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
		
		EPLog.d(TAG, "startAlarmTimer - set for " + Note.formatSmartDateTime(alarmTime)
				+ ", " + ((alarmTime - System.currentTimeMillis()) / 1000) + " seconds time");
	}

	private static void cancelAlarmTimer(Context context) {
		final Intent intent = new Intent(context, AlarmReceiver.class);
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pendingIntent != null) {

			EPLog.i(TAG, "cancelAlarmTimer - cancelling");
			
			final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    am.cancel(pendingIntent);
		}
		else
			EPLog.i(TAG, "cancelAlarmTimer - nothing to cancel");
	}

	/**
	 * Background thread that polls every 100 ms until PaperPack reports its packs available, then
	 * runs handleAlarm.
	 */
	private class AlarmsOnStartUpThread extends Thread
    {
    	/**
    	 * A weak reference, so the waiting thread does not keep the Context alive; if the Context
    	 * has been collected, no alarm handling runs.
    	 */
    	WeakReference<Context> mContextReference;

        public AlarmsOnStartUpThread(Context context)
        {
        	mContextReference = new WeakReference<Context>(context);
        }
            
        public void run()
        {
            // Wait until the paper packs are available before handling alarms
            while(!PaperPack.packsAreAvailable()) {
                try {
                    sleep(100);
                } catch (Exception e){}
            }

            if (mContextReference.get() != null)
				handleAlarm(mContextReference.get(), false);

            mContextReference.clear();
        }
    }
}
