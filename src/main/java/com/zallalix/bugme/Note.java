/*
 * Wraps one row of the notes table, read through a Cursor the caller has already positioned, and
 * manages that note's alarm: rolling the alert time forward by its repeat rule, posting and
 * cancelling its status-bar notification, snoozing, and opening a preview popup. Setters only
 * stage column changes in the shared values map; nothing reaches the database until commit() sends
 * them all in a single update. Alarm getters return a staged value first and otherwise read the
 * cursor, so staged changes are visible before they are saved. Static helpers map each note's
 * scribble, photo and thumbnail to PNG files through content URIs, and build the date, time and
 * repeat labels shown in lists, widgets and previews.
 */
package com.zallalix.bugme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.zallalix.bugme2.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class Note  {
    private static final String TAG = "Note";
    /**
     * Both references are weak, so every use calls get(); if the context or cursor has been
     * collected, get() returns null and the call on it throws.
     */
    private WeakReference<Context> mContextReference;
    private WeakReference<Cursor> mCursorReference;

    // Cache fields
    private int mRepeatFrequency = -1;
    /**
     * -1 means "not staged"; getAlertTime then reads the cursor on every call. Once setAlertTime
     * runs, reads return the staged value even before commit.
     */
    private long mAlertTime = -1;
    /**
     * -2 is the "not loaded" sentinel because -1 is a real stored value meaning no notification is
     * posted (see cancelNotification).
     */
    private int mNotificationId = -2;
    private int mRepeatExtra = -1;
    private long mLastAlertTime = -1;
    /**
     * Three states: -1 not yet read from the cursor, 0 false, 1 true.
     */
    private int mAwaitingAcknowledgement = -1;
    
    private Uri mUri;
    
    /**
     * Pending column changes keyed by notes-table column name. Each setter overwrites its own key,
     * so only the last value per column is written when commit runs.
     */
    ContentValues values;

    /**
     * The cursor must already sit on this note's row, because init reads the id column straight
     * away.
     */
    Note(Context context, Cursor cursor) {
        init(context, cursor);
    }
    
    /**
     * The context must be an Activity because of the cast. managedQuery ties the cursor's lifetime
     * to that activity, and moveToFirst positions it on the single matching row, which must exist
     * for init's id read.
     */
    Note(Context context, Uri uri) {
        Activity activity = (Activity)context;
        Cursor cursor = activity.managedQuery(uri, BugMe.Notes.PROJECTION, null, null, null);
        cursor.moveToFirst();
        init(context, cursor);
    }

    /**
     * Builds the note's URI from its row id, e.g. id 42 gives CONTENT_URI/42. This URI is later
     * used for updates, notification intents and the popup.
     */
    private void init(Context context, Cursor cursor) {
        mContextReference = new WeakReference<Context>(context);
        mCursorReference = new WeakReference<Cursor>(cursor);
        values = new ContentValues();
        
        int noteId = mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_ID);
        mUri = ContentUris.withAppendedId(BugMe.Notes.CONTENT_URI, noteId);
    }

    public Uri getUri() {
        return mUri;
    }
    
    /* Values are committed as a group with this commit */
    public void commit() {
        EPLog.d(TAG, String.format("commit() - alert time is %d last alert time = %d awaiting acknowledgement = %d", getAlertTime(), getLastAlertTime(), getAwaitingAcknowledgement() ? 1 : 0));
        if(values.size() > 0)
            mContextReference.get().getContentResolver().update(mUri, values, null, null);
    }
    
    
    /* Requery the record and adopt the data for managed cursors */
    public void requery() {
        mCursorReference.get().requery();
        mCursorReference.get().moveToFirst();
    }

    public void updateAfterAlerted(long now) {
        // Called when an alert about this record is initiated
        // Set this notes last_alert_time and awaiting_acknowledgement fields
        // Update the alert_time field to be consistent with repeat settings
        // and the current time i.e. advance it to after 'now' but maintain
        // the same repeat cadence.

        // Set awaiting_acknowledgement
        // Save the old alert time
        setAwaitingAcknowledgement(true);
        // Saved before the loop because advanceAlertSpecToNextRepeat overwrites mAlertTime.
        long lastalerttime = getAlertTime();

        // Update the next alert time. If it repeats, roll it forward to the next time
        // consistent with its repeat setting
        //
        int repeatfreq = getRepeatFrequency();
        if(repeatfreq != BugMe.REPEAT_NEVER) {
            // A do-while always advances at least once. Example: hourly repeat, alert 09:00, now
            // 11:30 → 10:00, 11:00, 12:00, and the loop stops at 12:00. The final setLastAlertTime
            // then replaces the last_alert_time entry that setAwaitingAcknowledgement staged,
            // because values keeps one entry per key.
            do {
                advanceAlertSpecToNextRepeat();
            } while(getAlertTime() < now);
        }
        else {
            // Forever is forever. Never fire again.
            setAlertTime(Long.MAX_VALUE, BugMe.REPEAT_NEVER, false);
        }

        // Record the alert time that just fired as the last alert time.
        setLastAlertTime(lastalerttime);
    }

    /**
     * Loads the flag from the cursor once and caches it. getAlertTime, by contrast, rereads the
     * cursor every time until a value is staged.
     */
    public boolean getAwaitingAcknowledgement() {
        boolean result;
        if(mAwaitingAcknowledgement != -1)
            result = mAwaitingAcknowledgement != 0;
        else {
            mAwaitingAcknowledgement = mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_AWAITING_ACKNOWLEDGEMENT);
            result = (mAwaitingAcknowledgement != 0);
        }

        return(result);
    }

    /**
     * Also stages last_alert_time with its current value, so both columns are written in the same
     * update.
     */
    public void setAwaitingAcknowledgement(boolean flag) {
        if(flag)
            mAwaitingAcknowledgement = 1;
        else
            mAwaitingAcknowledgement = 0;
            
        EPLog.d(TAG, String.format("setting awaitingAcknowledgement() to %d", mAwaitingAcknowledgement));
        values.put("last_alert_time", getLastAlertTime());
        values.put("awaiting_acknowledgement", mAwaitingAcknowledgement);
    }
    
    /**
     * Cancelling stages notification_id -1 and the modified stamp is staged too; as with every
     * setter here, a later commit is needed to save them.
     */
    public void acknowledge() {
        // This alert was acknowledged. Reset everything. 

        // Disable the notification so we don't see it again
        cancelNotification();
        values.put("modified", System.currentTimeMillis());
        setAwaitingAcknowledgement(false);
    }

    /**
     * snoozedelay holds whole minutes as text, defaulting to "5". Long.valueOf throws on
     * non-numeric text. Example: "10" gives now + 600000 ms.
     */
    public void snooze() {

        // We schedule a snooze alarm
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContextReference.get().getApplicationContext());
        String snoozedelay = prefs.getString("snoozedelay", "5");
        long minutes = Long.valueOf(snoozedelay);

        // Reposts the notification silently under a new id. That id is only staged here and
        // reaches the database on a later commit.
        showNotification(true, true /* snoozing */, false); // The same notification BUT silenced
        BugMe.setSnoozeTime(mContextReference.get(), (System.currentTimeMillis() + (60l * minutes * 1000l)));
        BugMe.updateNextNotificationAlarm(mContextReference.get());
    }


    /**
     * Long.MAX_VALUE is the "no alarm" value. A user who clears the alarm also loses the repeat,
     * but an app-initiated MAX_VALUE keeps whatever frequency was passed.
     */
    public void setAlertTime(long alerttime, int newrepeatfrequency, boolean userSet) {
    	// If "user set" as opposed to app initiated, reset repeating if setting never
    	mAlertTime = alerttime;
    	if(alerttime == Long.MAX_VALUE) {
    		if(userSet)
    			newrepeatfrequency = BugMe.REPEAT_NEVER;
    	}
        values.put("alert_time", alerttime);
        values.put("repeat_frequency", newrepeatfrequency);
        // Only a user's choice sets the day or week a monthly repeat keeps to; a repeat that rolls
        // on keeps it, even where a shorter month held it back.
        if(alerttime != Long.MAX_VALUE && userSet) {
	        // Updating repeat cadence? Keep the extra bits up to date...
	        if(newrepeatfrequency == BugMe.REPEAT_MONTHLY_RELATIVE) {
	            // Example: an alert set by the user on the third Tuesday of a month stores
	            // repeat_extra 3. A plain monthly alert set on the 31st stores 31.
	            Calendar calendar = Calendar.getInstance();
	            calendar.setTimeInMillis(alerttime);
	            int week = weekOfMonth(calendar);
	            setRepeatExtra(week);
	        }
	        else if(newrepeatfrequency == BugMe.REPEAT_MONTHLY) {
	            Calendar calendar = Calendar.getInstance();
	            calendar.setTimeInMillis(alerttime);
	            int day = calendar.get(Calendar.DAY_OF_MONTH);
	            setRepeatExtra(day);
	        }
        }
        // Only a user change counts as an edit: it stamps modified, clears the pending
        // acknowledgement and removes any posted notification. Repeat roll-forwards skip all
        // three.
        if(userSet) {
	        values.put("modified", System.currentTimeMillis());
	        setAwaitingAcknowledgement(false);
            cancelNotification();
        }
    }
    
    public void setRepeatExtra(int repeatExtra) {
        mRepeatExtra = repeatExtra;
        values.put("repeat_extra", mRepeatExtra);
    }
    
    public void setLastAlertTime(long lastalerttime) {
    	mLastAlertTime = lastalerttime;
        values.put("last_alert_time", mLastAlertTime);
    }
    
    public void setNotificationId(int notificationid) {
        mNotificationId = notificationid;
        values.put("notification_id", mNotificationId);
    }

    /**
     * Caches the cursor value after the first read. -1 means no notification is currently posted.
     */
    public int getNotificationId() {
        if(mNotificationId != -2)
            return mNotificationId;
        mNotificationId = mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_NOTIFICATION_ID);
        return mNotificationId;
    }

    /**
     * These alarm getters use the staged value when there is one (a field not equal to -1) and
     * otherwise read the cursor column without caching it.
     */
    public long getAlertTime() {
        if(mAlertTime != -1)
            return mAlertTime;
        return mCursorReference.get().getLong(BugMe.Notes.COLUMN_INDEX_ALERT_TIME);
    }

    public long getLastAlertTime() {
        if(mLastAlertTime != -1)
            return mLastAlertTime;
        return mCursorReference.get().getLong(BugMe.Notes.COLUMN_INDEX_LAST_ALERT_TIME);
    }

    public int getRepeatFrequency() {
        if(mRepeatFrequency != -1)
            return mRepeatFrequency;
        return mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_REPEAT_FREQUENCY);
    }

    public int getRepeatExtra() {
        if(mRepeatExtra != -1)
            return mRepeatExtra;
        return mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_REPEAT_EXTRA);
    }

    /**
     * The remaining row getters read the cursor directly each time and are not affected by staged
     * values.
     */
    public boolean getDontAlert() {
        return mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_DONT_ALERT) != 0;
    }

    public String getText() {
        return mCursorReference.get().getString(BugMe.Notes.COLUMN_INDEX_NOTE);
    }

    public int getNoteId() {
        return mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_ID);
    }

    /**
     * The image file name comes from the provider authority, the row's _id and the basename.
     * BitmapFactory.decodeFile returns null when the file is missing or unreadable, so callers
     * must handle null.
     */
    public static Bitmap getThumbnail(Context context, Cursor cursor) {
        return getRecordImage(context, "content://com.zallalix.bugme.NoteProviderPro/notes", cursor, "thumbnail");
    }

    Bitmap getThumbnail() {
        return getThumbnail(mContextReference.get(), mCursorReference.get());
    }

    int getLeftOffset() {
        return mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_LEFT_OFFSET);
    }

    int getTopOffset() {
        return mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_TOP_OFFSET);
    }

    int getJauntyAngle() {
        return mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_JAUNTY_ANGLE);
    }

    String getBackgroundName() {
        return mCursorReference.get().getString(BugMe.Notes.COLUMN_INDEX_BACKGROUND_NAME);
    }

    String getBackgroundMaskName() {
        return mCursorReference.get().getString(BugMe.Notes.COLUMN_INDEX_BACKGROUND_MASK_NAME);
    }

    String getPaperPackId() {
        return mCursorReference.get().getString(BugMe.Notes.COLUMN_INDEX_PAPER_PACK_ID);
    }

    String getPaperId() {
        return mCursorReference.get().getString(BugMe.Notes.COLUMN_INDEX_PAPER_ID);
    }

    int getPenColor() {
        return mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_PEN_COLOR);
    }

    int getId() {
        return mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_ID);
    }

    int getPenWidth() {
        return mCursorReference.get().getInt(BugMe.Notes.COLUMN_INDEX_PEN_WIDTH);
    }

    /**
     * A null bitmap makes setRecordImage delete the file, so this removes all three image files
     * for the row the cursor is on.
     */
    public void deleteRecordImages() {
        setRecordImage(mContextReference.get(), "content://com.zallalix.bugme.NoteProviderPro/notes", mCursorReference.get(), "scribble", null);
        setRecordImage(mContextReference.get(), "content://com.zallalix.bugme.NoteProviderPro/notes", mCursorReference.get(), "photo", null);
        setRecordImage(mContextReference.get(), "content://com.zallalix.bugme.NoteProviderPro/notes", mCursorReference.get(), "thumbnail", null);
    }

    public static void setScribble(Context context, Cursor cursor, Bitmap bmp) {
        setRecordImage(context, "content://com.zallalix.bugme.NoteProviderPro/notes", cursor, "scribble", bmp);
    }

    public static void setThumbnail(Context context, Cursor cursor, Bitmap bmp) {
        setRecordImage(context, "content://com.zallalix.bugme.NoteProviderPro/notes", cursor, "thumbnail", bmp);
    }

    public static void setBackgroundPhoto(Context context, Cursor cursor, Bitmap bmp) {
        setRecordImage(context, "content://com.zallalix.bugme.NoteProviderPro/notes", cursor, "photo", bmp);
    }

    /**
     * Loads assets/fonts/<name>. An empty name, "default", an unreadable column or a failed asset
     * load all fall back to Typeface.DEFAULT. The outer catch also covers a null column value,
     * whose length() call would throw.
     */
    Typeface getTypeface(Context context) {
        Typeface tf = null;

        try {
            String fontname = mCursorReference.get().getString(BugMe.Notes.COLUMN_INDEX_TYPEFACE_NAME);
            if(fontname.length() > 0 && !fontname.equals("default")) {
                try {
                    tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontname);
                }
                catch(Exception ouch) {
                    EPLog.e(TAG, "Failed to make font " + fontname);
                }
            }
        }
        catch(Exception ouch2) {

        }

        if(tf == null)
            tf = Typeface.DEFAULT;

        return(tf);
    }

    /**
     * Returns the stored name, or "default" when the column is empty or cannot be read.
     */
    public String getTypefaceName() {
        try {
            String fontname = mCursorReference.get().getString(BugMe.Notes.COLUMN_INDEX_TYPEFACE_NAME);
            if(fontname.length() > 0)
                return fontname;
        }
        catch(Exception ouch) {

        }
        return("default");
    }

    /**
     * Zero, negative or unreadable sizes fall back to NotificationSettings.DEFAULT_TYPEFACE_SIZE.
     */
    public float getTypefaceSize() {
        try {
            float typefaceSize = mCursorReference.get().getFloat(BugMe.Notes.COLUMN_INDEX_TYPEFACE_SIZE);
            if(typefaceSize > 0)
                return typefaceSize;
        }
        catch(Exception ouch) {

        }
        return(NotificationSettings.DEFAULT_TYPEFACE_SIZE);
    }

    /**
     * The cursor must contain an "_id" column and be positioned on a row.
     */
    public static String uriForRecordImage(String authorityUriString, Cursor cursor, String basename) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        
        return uriForRecordImage(authorityUriString, id, basename);
    }
    
    /**
     * There is no separator between the id and the basename. Example: id 7 with "photo" gives
     * <authority>/images/7photo.png.
     */
    public static String uriForRecordImage(String authorityUriString, long id, String basename) {
        return authorityUriString + "/images/" + String.valueOf(id) + basename + ".png";
    }

    /**
     * NoteProvider resolves the content URI to a local file. A null bitmap deletes that file;
     * otherwise the bitmap is written as PNG, where the quality value 100 has no effect because
     * PNG is lossless. Write errors are printed, not thrown.
     */
    public static void setRecordImage(Context context, String authorityUriString, Cursor cursor, String basename, Bitmap bmp) {
        File imageFile;
        imageFile = NoteProvider.fileForRecordImageUri(context, Uri.parse(uriForRecordImage(authorityUriString, cursor, basename)));
        if(bmp == null)
            imageFile.delete();
        else {
            try {
                OutputStream os = new FileOutputStream(imageFile);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no image file exists for this row and basename.
     */
    public static Bitmap getRecordImage(Context context, String authorityUriString, Cursor cursor, String basename) {
        File imageFile;
        imageFile = NoteProvider.fileForRecordImageUri(context, Uri.parse(uriForRecordImage(authorityUriString, cursor, basename)));
        Bitmap image = BitmapFactory.decodeFile(imageFile.getPath());
        return(image);
    }
    
    /**
     * Copies all three images of record id in one provider to record toId in another, through the
     * content resolver rather than direct file access.
     */
    public static void importRecordImages(Context context, String fromAuthorityUri, String toAuthorityUri, long id, long toId) {
        importRecordImage(context, fromAuthorityUri, toAuthorityUri, id, toId, "scribble");
        importRecordImage(context, fromAuthorityUri, toAuthorityUri, id, toId, "photo");
        importRecordImage(context, fromAuthorityUri, toAuthorityUri, id, toId, "thumbnail");
    }
    
    /**
     * openInputStream throws FileNotFoundException for an absent image, and the catch turns that
     * into a skip. Bytes are copied in 1000-byte chunks until read returns -1.
     */
    public static void importRecordImage(Context context, String fromAuthorityUri, String toAuthorityUri, long id, long toId, String basename) {
        String importPath = uriForRecordImage(fromAuthorityUri, id, basename);
        String exportPath = uriForRecordImage(toAuthorityUri, toId, basename);
        Uri importUri = Uri.parse(importPath);
        Uri exportUri = Uri.parse(exportPath);
        try {
            InputStream is = context.getContentResolver().openInputStream(importUri);
            if(is != null) {
                OutputStream os = context.getContentResolver().openOutputStream(exportUri);
                // Transfer bytes from in to out
                byte[] buf = new byte[1000];
                int len;
                while ((len = is.read(buf)) > 0) {
                    os.write(buf, 0, len);
                }
                is.close();
                os.close();
            }
        }
        catch(Exception ouch) {
            ouch.printStackTrace();
        }
    }

    static Bitmap getScribble(Context context, Cursor cursor) {
        return getRecordImage(context, "content://com.zallalix.bugme.NoteProviderPro/notes", cursor, "scribble");
    }
    
    static Bitmap getBackgroundPhoto(Context context, Cursor cursor) {
        return getRecordImage(context, "content://com.zallalix.bugme.NoteProviderPro/notes", cursor, "photo");
    }

    Bitmap getBackgroundPhoto() {
        return getBackgroundPhoto(mContextReference.get(), mCursorReference.get());
    }

    /**
     * Falls back to the app icon when no thumbnail file exists.
     */
    Bitmap getNotificationIcon() {
        Bitmap thumb = getThumbnail();
        Resources res = mContextReference.get().getResources();
        if(thumb == null)
            thumb = BitmapFactory.decodeResource(res, R.drawable.icon);
        return(thumb);
    }

    /**
     * repeat reuses the stored notification id, so notify replaces the existing entry in place.
     * silencingSnooze cancels the old entry, takes a new id, drops the sound and suppresses the
     * popup. delaypopup shows the popup after a one-second delay.
     */
    public void showNotification(boolean repeat, boolean silencingSnooze, boolean delaypopup) {

        EPLog.i(TAG, "showNotification");
        CharSequence noteText = getText();
        // Empty or missing note text falls back to a fixed title so the ticker is never blank.
        if(noteText == null || noteText.length() == 0)
            noteText = "BugMe! Alert";

        int icon = R.drawable.icon;
        CharSequence tickerText = noteText;
        long when = getAlertTime();

        Notification notification = new Notification(icon, tickerText, when);
        notification.tickerText = tickerText;
        
        int ledcolor = Prefs.getRgbForColourChoice(mContextReference.get());

        // A colour of 0 means no LED colour is chosen, so lights are only configured for a
        // non-zero choice; they flash 200 ms on and 200 ms off.
        if(ledcolor != 0) {
            notification.ledOnMS = 200;
            notification.ledOffMS = 200;
            notification.ledARGB = ledcolor;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContextReference.get());
        String uri = prefs.getString("ringtone", null);
        boolean popup = prefs.getBoolean("popup", true);

        // Only play the ringtone if we're not currently snoozing...

        if(uri != null && uri.length() > 1 && !silencingSnooze) {
            Uri ringtone = Uri.parse(uri);
            EPLog.i(TAG, "showNotification using uri " + uri);
            notification.sound = ringtone;

        } else {

            if(uri == null || uri.length() < 1)
                EPLog.i(TAG, "showNotification - no ringtone");
            if(silencingSnooze)
                EPLog.i(TAG, "showNotification - silencingSnooze");
                notification.sound = null;
        }

        // The custom layout shows the thumbnail, the alert time as a short locale date-time, and
        // the note text.
        RemoteViews contentView = new RemoteViews(mContextReference.get().getPackageName(), R.layout.custom_notification_layout);
        contentView.setImageViewBitmap(R.id.image, getNotificationIcon());
        String timeDateLabel = formatDumbDate(when);
        contentView.setTextViewText(R.id.notification_alert_time, timeDateLabel);
        contentView.setTextViewText(R.id.notification_alert_text, noteText);
        notification.contentView = contentView;

        // Tapping the notification opens an edit action for this note's URI.
        Intent notificationIntent = new Intent(Intent.ACTION_EDIT, mUri);
        PendingIntent contentIntent = PendingIntent.getActivity(mContextReference.get(), 0, notificationIntent, 0);

        notification.contentIntent = contentIntent;

        int notificationid;
        // The old notification is cancelled before a new id is taken, so the silenced repost does
        // not sit beside the audible one.
        if(silencingSnooze)
            cancelNotification();

        if(!repeat || silencingSnooze) {
            // The new id is the current time truncated to int, which makes it differ from earlier
            // ids in practice.
            notificationid = (int)System.currentTimeMillis();
            setNotificationId(notificationid);
        } else {
            notificationid = getNotificationId();
        }

        NotificationManager nm = (NotificationManager)mContextReference.get().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationid, notification);

        if(popup && !silencingSnooze) {
            if(delaypopup)
                showPopupLater();
            else
                showPopup();
        }
    }

    /**
     * The task sleeps one second on a background thread, then onPostExecute calls showPopup on the
     * main thread. It holds a strong reference to this Note until then.
     */
    private  void showPopupLater() {
        showPopupTask shower = new showPopupTask(this);
        shower.execute();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-Activity context.
     */
    private void showPopup() {
        EPLog.i(TAG, "showPopup");
	    Intent intent = new Intent(mContextReference.get(), NotePreview.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(mUri);
	    mContextReference.get().startActivity(intent);
    }

    public static class showPopupTask extends AsyncTask<Void, Void, Integer> {

        private Note mNote;

        public showPopupTask(Note note) {
            mNote = note;
        }

        protected void onPreExecute() {
        }

        protected Integer doInBackground(Void... params) {

            SystemClock.sleep(1000);

            return(1);
        }

        protected void onPostExecute(Integer result) {
            mNote.showPopup();
        }
    }

    /**
     * The order matters: the image paths are built from the cursor's _id, so the images must be
     * deleted before releaseManagedCursor closes the cursor, and the row is removed last. The
     * context must be an Activity because the constructor casts it.
     */
    public static void deleteNote(Context context, Uri uri) {
        Note n = new Note(context, uri);
        n.cancelNotification();

        // Special thumbnail png if one has been generated/exported
        n.deletePngforSend();

        // Scribble, photo and thumbnail images
        n.deleteRecordImages();
        
        // Stop managing and close the cursor
        n.releaseManagedCursor();
        
        // Now remove the note itself...
        context.getContentResolver().delete(uri, null, null);
    }
    
    /**
     * Casts the context to Activity, so this throws for any other context. The null check only
     * covers a context that has been collected.
     */
    public void releaseManagedCursor() {
        Activity activity = (Activity)mContextReference.get();
        if(activity != null) {
            activity.stopManagingCursor(mCursorReference.get());
            mCursorReference.get().close();
        }
    }

    /**
     * After cancelling, the id is staged as -1, so a second call does nothing.
     */
    public void cancelNotification() {
        int notificationId = getNotificationId();
        if(notificationId != -1) {
            NotificationManager nm = (NotificationManager)mContextReference.get().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(notificationId);
            setNotificationId(-1);
        }
    }

    /**
     * createPngForSend also creates the BugMe directory as a side effect. It returns null when
     * external storage is not mounted, and in that case nothing is deleted.
     */
    public void deletePngforSend() {
        File pngforsend = createPngForSend();
        if(pngforsend != null) {
            try {
                pngforsend.delete();
            }
            catch(Exception ouch) {
            }
        }
    }
    
    /**
     * The path is <external storage>/BugMe/BugMe<id>.png, where id is the last segment of the note
     * URI. mkdir's result is ignored, so an existing directory is fine.
     */
    public File createPngForSend() {
        File thumbpng = null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File (sdCard.getAbsolutePath() + "/BugMe");
            dir.mkdir();
            thumbpng = new File(dir, "BugMe" + mUri.getLastPathSegment() + ".png");
        }
        return(thumbpng);
    }

    /**
     * Clears the builder first. A set alarm shows its short date-time; with no alarm but a pending
     * acknowledgement, the time that last fired is shown; otherwise the label stays empty.
     */
    public void getWidgetTimeDateLabel(StringBuilder label) {
        label.setLength(0);
        long alertTime = getAlertTime();
        if(alertTime != Long.MAX_VALUE) {
            if(getDontAlert()) {
                label.append(formatShortDateTime(alertTime));
            }
            else {
                label.append(formatShortDateTime(alertTime));
            }
        }
        else if(getAwaitingAcknowledgement()) {
            label.append(formatShortDateTime(getLastAlertTime()));
        }
    }

    /**
     * Same choice as the widget label but with today/tomorrow/yesterday wording. "Was Due:" marks
     * a fired, unacknowledged alarm, and "No Alarm" is added only on request.
     */
    public void getTimeDateLabel(StringBuilder label, boolean includeNoAlarm) {
        label.setLength(0);
        long alertTime = getAlertTime();
        if(alertTime != Long.MAX_VALUE) {
            if(getDontAlert()) {
                label.append(formatSmartDateTime(alertTime));
            }
            else {
                label.append(formatSmartDateTime(alertTime));
            }
        }
        else if(getAwaitingAcknowledgement()) {
            label.append("Was Due: " + formatSmartDateTime(getLastAlertTime()));
        }
        else {
            if(includeNoAlarm)
                label.append("No Alarm");
        }
    }
    
    /**
     * A note still counts as alarmed after it has fired, until it is acknowledged.
     */
    public boolean isAlarmed() {
        return(getAlertTime() != Long.MAX_VALUE || getAwaitingAcknowledgement());
    }

    /**
     * A fired but unacknowledged alarm shows "Overdue"; a note with no alarm gets an empty label.
     */
    public void getPreviewTimeDateLabel(StringBuilder label) {
        label.setLength(0);
        long alertTime = getAlertTime();
        if(alertTime != Long.MAX_VALUE) {
            label.append(formatPreviewDateTime(alertTime));
        }
        else if(getAwaitingAcknowledgement()) {
            label.append("Overdue");
        }
        else {
            label.append("");
        }
    }
    
    public void getTimeLabel(StringBuilder label, boolean includeNotSet) {
        label.setLength(0);
        long alertTime = getAlertTime();
        if(alertTime != Long.MAX_VALUE) {
            label.append(formatSmartTime(alertTime));
        }
        else {
            if(includeNotSet)
                label.append("Time");
        }
    }

    public void getDateLabel(StringBuilder label, boolean includeNotSet) {
        label.setLength(0);
        long alertTime = getAlertTime();
        if(alertTime != Long.MAX_VALUE) {
            label.append(formatSmartDate(alertTime, false));
        }
        else {
            if(includeNotSet)
                label.append("Date");
        }
    }

    /**
     * The repeat frequency indexes s_repeatFormatsArray directly, so it must be a valid index. The
     * alert time's Calendar is passed as a format argument, and monthly repeats add an ordinal
     * day.
     */
    public void getRepeatLabel(StringBuilder label, boolean includeNotSet) {
        label.setLength(0);
        if(getAlertTime() != Long.MAX_VALUE || includeNotSet) {
            int repeatfreq = getRepeatFrequency();
            Calendar aCalendar = Calendar.getInstance();
            aCalendar.setTimeInMillis(getAlertTime());
            String arrayElement = BugMe.s_repeatFormatsArray[repeatfreq];
            String result;
            switch(getRepeatFrequency()) {
                case BugMe.REPEAT_NEVER:
                    if(includeNotSet)
                        result = arrayElement;
                    else
                        result = "";
                    break;
                case BugMe.REPEAT_MONTHLY_RELATIVE:
                    result = String.format(arrayElement, numWithSuffix(getRepeatExtra()), aCalendar);
                    break;
                case BugMe.REPEAT_MONTHLY:
                    int day = aCalendar.get(Calendar.DAY_OF_MONTH);
                    result = String.format(arrayElement, numWithSuffix(day));
                    break;
                default:
                    result = String.format(arrayElement, aCalendar);
                    break;
            }
            label.append(result);
        }
    }

    /**
     * Examples: 1 → 1st, 22 → 22nd, 13 → 13th, 112 → 112th, 23 → 23rd.
     */
    public static String numWithSuffix(int n) {
        String format;
        // 11th, 12th and 13th take "th" whatever their last digit
        int lastTwo = n % 100;
        if(lastTwo >= 11 && lastTwo <= 13)
            format = "%dth";
        else {
            switch(n % 10) {
                case 1:  format = "%dst"; break;
                case 2:  format = "%dnd"; break;
                case 3:  format = "%drd"; break;
                default: format = "%dth"; break;
            }
        }
        return(String.format(format, n));
    }

    /**
     * Uses the locale's short date and time; the no-alarm value gives an empty string.
     */
    public static String formatDumbDate(long alertTime) {
        String result;
        if(alertTime == Long.MAX_VALUE)
            result = "";
        else {
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            result = formatter.format(alertTime);
        }
        return(result);
    }

    /**
     * Today shows only the time, a different year shows only the year, and any other day shows day
     * and abbreviated month, e.g. "5 Mar" from %te %tb.
     */
    public static String formatShortDateTime(long alertTime) {
        String result;
        if(alertTime == Long.MAX_VALUE)
            result = "";
        else {
            Calendar aCalendar = Calendar.getInstance();
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.set(Calendar.DATE, tomorrow.get(Calendar.DATE)+1);
            Calendar yesterday = Calendar.getInstance();
            yesterday.set(Calendar.DATE, aCalendar.get(Calendar.DATE)-1);

            Calendar then = Calendar.getInstance();
            then.setTime(new Date(alertTime));

            String dayLabel;
            if(aCalendar.get(Calendar.DATE) == then.get(Calendar.DATE)
                    && aCalendar.get(Calendar.MONTH) == then.get(Calendar.MONTH)
                    && aCalendar.get(Calendar.YEAR) == then.get(Calendar.YEAR))
                dayLabel = null;
            else if(aCalendar.get(Calendar.YEAR) != then.get(Calendar.YEAR))
                dayLabel = String.valueOf(then.get(Calendar.YEAR));
            else if(aCalendar.get(Calendar.MONTH) != then.get(Calendar.MONTH))
                dayLabel = String.format("%te %tb", then, then);
            else
                dayLabel = String.format("%te %tb", then, then);

            // Today: show the time only
            if(dayLabel == null)
                dayLabel = formatSmartTime(alertTime);
            result = dayLabel;
        }
        return(result);
    }

    public static String formatSmartDateTime(long alertTime) {
        String result;
        if(alertTime == Long.MAX_VALUE)
            result = "";
        else {
            result = formatSmartDate(alertTime, false) + ", " + formatSmartTime(alertTime);
        }
        return(result);
    }

    /**
     * Tomorrow and yesterday are built by setting DATE ±1; a lenient Calendar carries this over
     * month ends, e.g. 31 Jan + 1 becomes 1 Feb. Other days use the SHORT date format, or FULL
     * when includeyear is set; relative days with includeyear get ", " plus the LONG date.
     */
    public static String formatSmartDate(long alertTime, boolean includeyear) {
        String result;
        Calendar aCalendar = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.set(Calendar.DATE, tomorrow.get(Calendar.DATE)+1);
        Calendar yesterday = Calendar.getInstance();
        yesterday.set(Calendar.DATE, aCalendar.get(Calendar.DATE)-1);

        Calendar then = Calendar.getInstance();
        then.setTime(new Date(alertTime));

        String dayLabel;
        if(aCalendar.get(Calendar.DATE) == then.get(Calendar.DATE)
            && aCalendar.get(Calendar.MONTH) == then.get(Calendar.MONTH)
            && aCalendar.get(Calendar.YEAR) == then.get(Calendar.YEAR))
            dayLabel = "Today";
        else if(tomorrow.get(Calendar.DATE) == then.get(Calendar.DATE)
            && tomorrow.get(Calendar.MONTH) == then.get(Calendar.MONTH)
            && tomorrow.get(Calendar.YEAR) == then.get(Calendar.YEAR))
            dayLabel = "Tomorrow";
        else if(yesterday.get(Calendar.DATE) == then.get(Calendar.DATE)
            && yesterday.get(Calendar.MONTH) == then.get(Calendar.MONTH)
            && yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR))
            dayLabel = "Yesterday";
        else
            dayLabel = null;

        DateFormat dateFormatter;
        if(dayLabel == null) {
            if(includeyear)
                dateFormatter = DateFormat.getDateInstance(DateFormat.FULL);
            else
                dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

            result = dateFormatter.format(alertTime);

        } else {
            if(includeyear) {
                dateFormatter = DateFormat.getDateInstance(DateFormat.LONG);
                result = dayLabel + ", " + dateFormatter.format(alertTime);
            }
            else
                result = dayLabel;
        }
        return(result);
    }

    /**
     * Today gives the time, yesterday gives "Overdue", and every other day, including tomorrow and
     * older dates, gives the short date.
     */
    public static String formatPreviewDateTime(long alertTime) {
        String result;
        if(alertTime == Long.MAX_VALUE)
            result = "";
        else {
            Calendar aCalendar = Calendar.getInstance();
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.set(Calendar.DATE, tomorrow.get(Calendar.DATE)+1);
            Calendar yesterday = Calendar.getInstance();
            yesterday.set(Calendar.DATE, aCalendar.get(Calendar.DATE)-1);

            Calendar then = Calendar.getInstance();
            then.setTime(new Date(alertTime));

            if(aCalendar.get(Calendar.DATE) == then.get(Calendar.DATE)
                    && aCalendar.get(Calendar.MONTH) == then.get(Calendar.MONTH)
                    && aCalendar.get(Calendar.YEAR) == then.get(Calendar.YEAR))
                result = formatSmartTime(alertTime);
            else if(yesterday.get(Calendar.DATE) == then.get(Calendar.DATE)
                    && yesterday.get(Calendar.MONTH) == then.get(Calendar.MONTH)
                    && yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR))
                result = "Overdue";

            else {
                DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
                result = dateFormatter.format(alertTime);
            }
        }
        return(result);
    }

    public static String formatSmartTime(long alertTime) {
        DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        return(timeFormatter.format(alertTime));
    }

    /**
     * Only seconds are zeroed; milliseconds are kept, e.g. 10:15:42.380 → 10:15:00.380.
     */
    public static long currentWholeMinute() {
        Calendar nowCal = Calendar.getInstance();
        nowCal.set(Calendar.SECOND, 0);
        return(nowCal.getTimeInMillis());
    }

    /**
     * The chosen list index is passed unchanged to setAlarmChoice, so the order of
     * s_quickTimeLiteralsArray must match the QUICK_ constants.
     */
    public void showAlarmPicker() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContextReference.get());
        builder.setTitle("Pick alarm time");

        builder.setItems(BugMe.s_quickTimeLiteralsArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                setAlarmChoice(item);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Changes newCal in place. Example for top of the hour: 10:47 → minutes set to 0 (10:00) → +1
     * hour → 11:00. Tomorrow morning is the next day at 09:00 with the current seconds kept.
     * Unknown items give no alarm.
     */
    public static long getQuickTime(int item, Calendar newCal) {
        long newtime;
        switch(item) {
            case BugMe.QUICK_NO_ALARM:
                newtime = Long.MAX_VALUE;
                break;
            case BugMe.QUICK_CUSTOM:  // Now
                newtime = newCal.getTimeInMillis();
                break;
            case BugMe.QUICK_FIVE_MINUTES:
                newCal.add(Calendar.MINUTE, 5);
                newtime = newCal.getTimeInMillis();
                break;
            case BugMe.QUICK_TEN_MINUTES:
                newCal.add(Calendar.MINUTE, 10);
                newtime = newCal.getTimeInMillis();
                break;
            case BugMe.QUICK_FIFTEEN_MINUTES:
                newCal.add(Calendar.MINUTE, 15);
                newtime = newCal.getTimeInMillis();
                break;
            case BugMe.QUICK_THIRTY_MINUTES:
                newCal.add(Calendar.MINUTE, 30);
                newtime = newCal.getTimeInMillis();
                break;
            case BugMe.QUICK_TOP_OF_THE_HOUR:
                newCal.set(Calendar.MINUTE, 0);
                newCal.add(Calendar.HOUR_OF_DAY, 1);   // Get on the hour
                newtime = newCal.getTimeInMillis();
                break;
            case BugMe.QUICK_ONE_HOUR:
                newCal.add(Calendar.HOUR_OF_DAY, 1);
                newtime = newCal.getTimeInMillis();
                break;

            case BugMe.QUICK_TOMORROW_MORNING:
                newCal.add(Calendar.DATE, 1);
                newCal.set(Calendar.HOUR_OF_DAY, 9);
                newCal.set(Calendar.MINUTE, 0);
                newtime = newCal.getTimeInMillis();
                break;

            case BugMe.QUICK_TOMORROW:
                newCal.add(Calendar.DATE, 1);
                newtime = newCal.getTimeInMillis();
                break;

            case BugMe.QUICK_NEXT_WEEK:
                newCal.add(Calendar.DATE, 7);
                newtime = newCal.getTimeInMillis();
                break;

            default:
                newtime = Long.MAX_VALUE;
                break;
        }
        return(newtime);
    }

    /**
     * For a custom choice, newTime keeps the current alert time, so nothing is saved here and the
     * picker activity makes the change. Any other choice that differs is saved as a non-repeating
     * user change, committed, and the next alarm is rescheduled.
     */
    private void setAlarmChoice(int item) {
        long newTime = getAlertTime();
        Calendar newCal = Calendar.getInstance();
        newCal.set(Calendar.SECOND, 0);
        if(item == BugMe.QUICK_CUSTOM) {
            // Let the user pick a custom time
            Intent intent = new Intent(mContextReference.get(), CustomTimePicker.class);
            intent.setData(mUri);
            mContextReference.get().startActivity(intent);
        } else {
            newTime = getQuickTime(item, newCal);
        }

        if(newTime != getAlertTime()) {
            setAlertTime(newTime, BugMe.REPEAT_NEVER, true);
            commit();   // save changes
            BugMe.updateNextNotificationAlarm(mContextReference.get());
        }
    }

    /**
     * Counts the dates from the 1st up to and including the given date that fall on the same
     * weekday. Example: if the 1st is a Tuesday, Tuesday the 15th counts dates 1, 8 and 15, giving
     * 3. The last pass sets the date back to its original value, so the caller's calendar keeps
     * its date.
     */
    public static int weekOfMonth(Calendar aCalendar) {
        int daynumber = aCalendar.get(Calendar.DAY_OF_WEEK);
        int date = aCalendar.get(Calendar.DATE);
        int month = aCalendar.get(Calendar.MONTH);
        int count = 0;
        for(int idate = 1; idate <= date; idate++) {
            aCalendar.set(Calendar.DATE, idate);
            int dayOfWeek = aCalendar.get(Calendar.DAY_OF_WEEK);
            if(dayOfWeek == daynumber) {
                count++;
            }
        }
        return(count);
    }

    /**
     * Walks forward from the 1st. Setting a date past the month's end makes a lenient Calendar
     * roll into the next month, which changes MONTH and stops the loop. The result is the
     * weeknumber-th match, or the last match when the month has fewer, e.g. a 5th Friday request
     * in a four-Friday month gives the 4th. The copy made from the 1st keeps the time of day.
     */
    private static Calendar setNthDayOfMonth(int daynumber, int weeknumber, Calendar aCalendar) {
        aCalendar.set(Calendar.DATE, 1);
        Date thisDate = aCalendar.getTime();
        Calendar oldCalendar = Calendar.getInstance();
        oldCalendar.setTime(thisDate);

        int count = 0;
        int thisMonthDate = 0;
        int month = aCalendar.get(Calendar.MONTH);
        int thisMonth = month;
        int date = 1;
        while(count < weeknumber && month == thisMonth) {
            aCalendar.set(Calendar.DATE, date);
            month = aCalendar.get(Calendar.MONTH);
            if(month == thisMonth) {
                int dayOfWeek = aCalendar.get(Calendar.DAY_OF_WEEK);
                if(dayOfWeek == daynumber) {
                    count++;
                    thisMonthDate = date;
                }
            }
            date++;
        }
        oldCalendar.set(Calendar.DATE, thisMonthDate);
        return(oldCalendar);
    }

    /**
     * The roll-forward is staged through setAlertTime with userSet false, so the repeat frequency
     * and repeat_extra stay as they are.
     */
    public void advanceAlertSpecToNextRepeat() {
        Calendar newCal = Calendar.getInstance();
        newCal.setTimeInMillis(getAlertTime());

        switch(getRepeatFrequency()) {
            case BugMe.REPEAT_NEVER:
                return;
            case BugMe.REPEAT_HOURLY:
                newCal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case BugMe.REPEAT_DAILY:
                newCal.add(Calendar.DATE, 1);
                break;
            case BugMe.REPEAT_EACH_WEEKDAY:
                int days = 1;
                // Friday +3 and Saturday +2 both land on Monday. Every other day, including
                // Sunday, moves forward one day.
                if(newCal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                    days = 3;
                else if(newCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                    days = 2;
                newCal.add(Calendar.DATE, days);
                break;
            case BugMe.REPEAT_WEEKLY:
                newCal.add(Calendar.DATE, 7);
                break;
            // Day 1, plus two months, minus one day gives the last day of next month. For example,
            // Jan 31 goes to Jan 1, then Mar 1, then Feb 28 (in a non-leap year), so lastDay is 28
            // and the target 31 is clamped to 28. repeat_extra keeps 31 for the months after.
            case BugMe.REPEAT_MONTHLY:
                // Move to start of month
                newCal.set(Calendar.DAY_OF_MONTH, 1);
                // Go forward two months
                newCal.add(Calendar.MONTH, 2);
                // Get day before first of month which is last day of previous month
                newCal.add(Calendar.DATE, -1);
                // query for the last day of target month
                int lastDay = newCal.get(Calendar.DAY_OF_MONTH);
                // And finally roll back to requested day
                // (if there isn't one, get the last day of the month
                int targetday = getRepeatExtra();
                if(targetday > lastDay)
                    targetday = lastDay;
                newCal.set(Calendar.DAY_OF_MONTH, targetday);
                break;
            case BugMe.REPEAT_MONTHLY_RELATIVE:
                // The weekday is read before the month is added; then the repeat_extra-th
                // occurrence of that weekday is found in the new month. Example: the 3rd Tuesday
                // of January moves to the 3rd Tuesday of February.
                int daynumber = newCal.get(Calendar.DAY_OF_WEEK);
                int weeknumber = getRepeatExtra();
                newCal.add(Calendar.MONTH, 1);  // advance a month
                newCal = setNthDayOfMonth(daynumber, weeknumber, newCal);
                break;
        }
        
        setAlertTime(newCal.getTimeInMillis(), getRepeatFrequency(), false);
    }

}
