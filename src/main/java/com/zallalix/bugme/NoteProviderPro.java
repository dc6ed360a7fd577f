/*
 * Copies every note from the lite provider's content URI into the pro one, along with each note's
 * record images. upgradeLiteToPro reads each lite row into a Note, inserts a blank note through
 * the resolver to get a new id and defaults, then overwrites its fields with an update on that id.
 * Apart from that static method the class inherits all provider behavior from NoteProvider.
 */
package com.zallalix.bugme;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class NoteProviderPro extends NoteProvider {

  /**
   * Copies every note from the lite provider into this provider. It returns false if the lite
   * query gives no cursor, an insert fails or the copy throws.
   */
  static boolean upgradeLiteToPro(Context context) {
    EPLog.i(TAG, "Upgrading lite to pro");
    int upgradeCount = 0;
    Cursor c = null;
    try {
      Uri proContentUri = BugMe.Notes.CONTENT_URI;

      c = context.getContentResolver().query(BugMe.Notes.CONTENT_URI_LITE,
                                                    BugMe.Notes.PROJECTION, null, null, null);
      // An empty cursor is not a failure: the loop is skipped and the method returns true.
      if (c == null) {
        // Nothing to do
        return false;
      }

      if (c != null && c.moveToFirst()) {
        do {
          /**
           * Bring the legacy note into an object, then push that note into the Pro database.
           */
          Note liteNote = new Note(context, c);
          // Inserting with null values makes NoteProvider.insert fill its defaults, including
          // created and modified set to now; neither is in the update below, so copied notes carry
          // the copy time.
          Uri proNoteUri = context.getContentResolver().insert(proContentUri, null);
          if (proNoteUri == null) {
            Log.e(TAG, "Failed to insert upgrade note into " + proContentUri);
            return false;
          }

          ContentValues values = new ContentValues();
          values.put("text", liteNote.getText());
          values.put("alert_time", liteNote.getAlertTime());
          values.put("repeat_extra", liteNote.getRepeatExtra());
          values.put("notification_id", liteNote.getNotificationId());
          values.put("last_alert_time", liteNote.getLastAlertTime());
          values.put("repeat_frequency", liteNote.getRepeatFrequency());
          values.put("dont_alert", liteNote.getDontAlert());
          values.put("awaiting_acknowledgement", liteNote.getAwaitingAcknowledgement());
          values.put("left_offset", liteNote.getLeftOffset());
          values.put("top_offset", liteNote.getTopOffset());
          values.put("jaunty_angle", liteNote.getJauntyAngle());
          values.put("background_name", liteNote.getBackgroundName());
          values.put("background_mask_name", liteNote.getBackgroundMaskName());
          values.put("paper_pack_id", liteNote.getPaperPackId());
          values.put("paper_id", liteNote.getPaperId());
          values.put("pen_color", liteNote.getPenColor());
          values.put("pen_width", liteNote.getPenWidth());
          values.put("typeface_name", liteNote.getTypefaceName());
          values.put("typeface_size", liteNote.getTypefaceSize());

          // Targets the new row by id, so the lite note's _id is not carried over; the old and new
          // ids go to importRecordImages below.
          context.getContentResolver().update(proNoteUri, values, null, null);
          
          // Copy over the record images
          Note.importRecordImages(context,
              "content://com.zallalix.bugme.NoteProviderLite/notes",
              "content://com.zallalix.bugme.NoteProviderPro/notes",
              liteNote.getId(), ContentUris.parseId(proNoteUri));
          // Notes copied before a later failure or exception stay in place, since each insert and
          // update is a separate resolver call.
          upgradeCount++;
        } while (c.moveToNext());

        EPLog.i(TAG, "Upgraded " + String.valueOf(upgradeCount) + " notes");

      }
    } catch (Exception e) {
      EPLog.e(TAG, "Exception upgrading lite to pro", e);
      return false;
    } finally {
      if (c != null) {
        c.close();
      }
    }
    EPLog.i(TAG, "Upgraded lite to pro");
    return true;
  }

  /**
   * NoteProvider.TAG is private, so log calls in this class use this tag; being static, it is
   * assigned during class initialization, before upgradeLiteToPro can run.
   */
  private static String TAG = "NoteProviderPro";

  public static final String LITE_FRIEND_ID = "friendId";

  public static final String LITE_SMS_RINGTONE_URI = "smsRingtoneUri";

  public static final String LITE_SMS_MODE = "smsMode";
}
