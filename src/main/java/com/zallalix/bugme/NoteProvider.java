/*
 * Serves one SQLite table of notes, plus image files kept in app-private directories, through the
 * content provider interface. A DatabaseHelper creates or upgrades the table the first time the
 * database is opened. query, insert, update and delete resolve the URI with sUriMatcher, work on
 * that table, and call notifyChange after note changes so cursors registered by query see them.
 * insert fills absent text, timing, alert, angle and typeface columns with defaults before
 * writing. Image URIs bypass the database: fileForRecordImageUri maps them to files, which
 * openFile opens and delete removes, while a static flag set on table creation tells
 * upgradeLiteToProIfRequired whether to copy notes in from the other provider.
 */
package com.zallalix.bugme;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Subclassed by NoteProviderLite and NoteProviderPro; every instance shares the static matcher,
 * projection map and newly-created flag.
 */
public class NoteProvider extends ContentProvider {

  private static final String TAG = "NoteProvider";

  /**
   * One file name for every subclass; upgradeLiteToProIfRequired resolves it with getDatabasePath
   * to check whether the database already exists.
   */
  protected static final String DATABASE_NAME = "bugme.db";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open,
   * so each increase needs a matching block there and the same columns in the onCreate schema.
   */
  private static final int DATABASE_VERSION = 5;
  private static final String NOTES_TABLE_NAME = "notes";

  /**
   * Identity map from client column names to table columns, handed to SQLiteQueryBuilder in query
   * so requested columns are resolved through it; a new column must be added here as well as to
   * the schema.
   */
  private static HashMap<String, String> sNotesProjectionMap;

  /**
   * Codes returned by sUriMatcher: NOTES for the whole table, NOTE_ID for one numeric row id,
   * IMAGE for a file under notes/images.
   */
  private static final int NOTES = 1;
  private static final int NOTE_ID = 2;
  private static final int IMAGE = 3;
  private static final UriMatcher sUriMatcher;
  /**
   * Static, so it is shared across the process and outlives any helper; set whenever the helper's
   * onCreate builds the table and cleared only by finishedUpdate.
   */
  private static boolean sDatabaseNewlyCreated = false;

  /** 
   * This class helps open, create, and upgrade the database file. 
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context) {
      // Constructing the helper does not open the database; the first getReadableDatabase or
      // getWritableDatabase call does, and that is when onCreate or onUpgrade runs.
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Also set when onUpgrade rebuilds the table for a version below 2, because that path calls
      // this method.
      sDatabaseNewlyCreated = true;
      
      // These columns must match the projection map and the columns onUpgrade adds, so a fresh
      // database and an upgraded one end with the same set.
      db.execSQL("CREATE TABLE " + NOTES_TABLE_NAME + " (" 
        + "_id INTEGER PRIMARY KEY," 
        + "text TEXT," 
        + "created INTEGER," 
        + "modified INTEGER," 
        + "alert_time INTEGER," 
        + "repeat_extra INTEGER," 
        + "notification_id INTEGER," 
        + "last_alert_time INTEGER," 
        + "repeat_frequency INTEGER," 
        + "dont_alert BOOLEAN," 
        + "awaiting_acknowledgement BOOLEAN," 
        + "left_offset INTEGER," 
        + "top_offset INTEGER," 
        + "jaunty_angle INTEGER," 
        + "background_name STRING," 
        + "background_mask_name STRING," 
        + "paper_pack_id STRING," 
        + "paper_id STRING," 
        + "pen_color INTEGER," 
        + "pen_width INTEGER," 
        + " typeface_name STRING," 
        + "typeface_size FLOAT" 
        + ");");
        
    }
    
    public static boolean databaseNewlyCreated() {
      return sDatabaseNewlyCreated;
    }
    
    public static void finishedUpdate() {
      sDatabaseNewlyCreated = false;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // The blocks are independent checks, not an else chain: from version 3 both this block and
      // the version-4 block run, adding the typeface columns and then the background and pen
      // columns, while from version 4 only this block runs.
      if (oldVersion < 5) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", adding font sizing");
        db.execSQL("alter table " + NOTES_TABLE_NAME + " add column typeface_name STRING;");
        db.execSQL("alter table " + NOTES_TABLE_NAME + " add column typeface_size FLOAT;");
      }
      
      if (oldVersion < 4) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", adding background bitmap handling");
        db.execSQL("alter table " + NOTES_TABLE_NAME + " add column jaunty_angle INTEGER;");
        db.execSQL("alter table " + NOTES_TABLE_NAME + " add column background_name STRING;");
        db.execSQL("alter table " + NOTES_TABLE_NAME + " add column background_mask_name STRING;");
        db.execSQL("alter table " + NOTES_TABLE_NAME + " add column paper_pack_id STRING;");
        db.execSQL("alter table " + NOTES_TABLE_NAME + " add column paper_id STRING;");
        db.execSQL("alter table " + NOTES_TABLE_NAME + " add column pen_color INTEGER;");
        db.execSQL("alter table " + NOTES_TABLE_NAME + " add column pen_width INTEGER;");      
      }
      
      if (oldVersion < 3) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", adding OFFSET cols");
        if (oldVersion < 3) {
          db.execSQL("alter table " + NOTES_TABLE_NAME + " add column left_offset INTEGER;");
          db.execSQL("alter table " + NOTES_TABLE_NAME + " add column top_offset INTEGER;");      
        }
      }
      if (oldVersion < 2) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
            + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS notes");
        onCreate(db);
      }
   }
  }

  @Override
  public boolean onCreate() {
    // Only builds the helper; the database is opened on the first query or write, so
    // DatabaseHelper.onCreate has not run yet when this returns true.
    mOpenHelper = new DatabaseHelper(getContext());
    return true;
  }
  
  /**
   * Because the flag is reset only by finishedUpdate, calling this twice before finishedUpdate
   * runs the copy twice whenever the first call found a newly created database.
   */
  public static boolean upgradeLiteToProIfRequired(Context context) {
    File proDbFile = context.getDatabasePath(DATABASE_NAME);
    // Only upgrade when the Pro database is missing or has just been created.
    if (proDbFile.exists() && DatabaseHelper.databaseNewlyCreated() == false) {
      return false;
    }
    return NoteProviderPro.upgradeLiteToPro(context);
  }
  
  /**
   * Clears the newly-created flag, so later calls to upgradeLiteToProIfRequired return false while
   * the database file exists.
   */
  public static void finishedUpdate() {
    DatabaseHelper.finishedUpdate();
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

    switch (sUriMatcher.match(uri)) {
      case NOTES:
        qb.setTables(NOTES_TABLE_NAME);
        qb.setProjectionMap(sNotesProjectionMap);
        break;

      case NOTE_ID:
        qb.setTables(NOTES_TABLE_NAME);
        qb.setProjectionMap(sNotesProjectionMap);
        // For notes/42 the path segments are notes and 42, so get(1) is 42; the # pattern in the
        // matcher admits only digits in that position.
        qb.appendWhere("_id=" + uri.getPathSegments().get(1));
        break;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // If no sort order is specified use the default
    String orderBy;
    // Notes without an alert hold Long.MAX_VALUE from insert, so the default order lists timed
    // notes first, soonest alert leading, with ties shown newest-created first.
    if (TextUtils.isEmpty(sortOrder)) {
      orderBy = "alert_time ASC, created DESC";
    } else {
      orderBy = sortOrder;
    }

    // Get the database and run the query
    SQLiteDatabase db = mOpenHelper.getReadableDatabase();
    // groupBy and having are null; SQLiteQueryBuilder ANDs the caller's selection with the id
    // clause appended above.
    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

    // Tell the cursor what uri to watch, so it knows when its source data changes
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public String getType(Uri uri) {
    // IMAGE URIs get no type here and throw like unknown ones.
    switch (sUriMatcher.match(uri)) {
      case NOTES:
        return "vnd.android.cursor.dir/vnd.zallalix.bugme.note";

      case NOTE_ID:
        return "vnd.android.cursor.item/vnd.zallalix.bugme.note";

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {
    // Validate the requested uri
    if (sUriMatcher.match(uri) != NOTES) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // Works on a copy, so the defaults below go into this provider's own object rather than the
    // caller's; null gives an all-default note.
    ContentValues values;
    if (initialValues != null) {
      values = new ContentValues(initialValues);
    } else {
      values = new ContentValues();
    }

    // Make sure that the fields are all set

    Long now = Long.valueOf(System.currentTimeMillis());

    // One timestamp serves both created and modified, so a new note has them equal unless the
    // caller supplies either.
    if (values.containsKey("created") == false) {
      values.put("created", now);
    }

    if (values.containsKey("modified") == false) {
      values.put("modified", now);
    }

    // Long.MAX_VALUE marks a note with no alert and also places it last in the default query
    // order.
    if (values.containsKey("alert_time") == false) {
      values.put("alert_time", Long.valueOf(Long.MAX_VALUE));
    }

    // -1 is the default for both repeat_extra and notification_id.
    if (values.containsKey("repeat_extra") == false) {
      values.put("repeat_extra", -1);
    }

    if (values.containsKey("notification_id") == false) {
      values.put("notification_id", Integer.valueOf(-1));
    }

    if (values.containsKey("last_alert_time") == false) {
      values.put("last_alert_time", Long.valueOf(Long.MAX_VALUE));
    }

    if (values.containsKey("repeat_frequency") == false) {
      values.put("repeat_frequency", BugMe.REPEAT_NEVER);
    }

    if (values.containsKey("dont_alert") == false) {
      values.put("dont_alert", Boolean.FALSE);
    }

    if (values.containsKey("awaiting_acknowledgement") == false) {
      values.put("awaiting_acknowledgement", Boolean.FALSE);
    }

    if (values.containsKey("text") == false) {
      values.put("text", "");
    }

    // Example: at 1000 ms, 1000 * 5 = 5000, 5000 % 14 = 2, and 2 - 7 gives -5; the millisecond
    // count is positive, so the remainder stays within 0 to 13.
    if (values.containsKey("jaunty_angle") == false) {
      // Pseudo-random tilt between -7 and 6
      values.put("jaunty_angle", (int) (((System.currentTimeMillis() * 5) % 14L) - 7L));
    }

    // Typeface defaults are read from NotificationSettings on each insert, so a changed setting
    // affects only notes inserted afterwards without their own typeface values.
    if (values.containsKey("typeface_name") == false) {
      String typefaceName =
          NotificationSettings.getDefaultTypefaceName(getContext());
      values.put("typeface_name", typefaceName);
    }

    if (values.containsKey("typeface_size") == false) {
      float typefaceSize =
          NotificationSettings.getDefaultTypefaceSize(getContext());
      values.put("typeface_size", typefaceSize);
    }
    
    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    // text is the column SQLiteDatabase.insert fills with NULL when values are empty; insert
    // returns -1 on failure, which falls through to the SQLException.
    long rowId = db.insert(NOTES_TABLE_NAME, "text", values);
    if (rowId > 0) {
      // The returned URI is built from BugMe.Notes.CONTENT_URI plus the new row id, not from the
      // incoming uri, and observers of that note URI are notified.
      Uri noteUri = ContentUris.withAppendedId(BugMe.Notes.CONTENT_URI, rowId);
      EPLog.d(TAG, String.format("inserting row with url %s", noteUri.toString()));
      getContext().getContentResolver().notifyChange(noteUri, null);
      return noteUri;
    }

    throw new SQLException("Failed to insert row into " + uri);
  }

  /**
   * For notes/images/a.png the first segment, notes, picks the directory from getDir, which the
   * platform names with an app_ prefix under the app's data directory, and the last segment,
   * a.png, names the file; middle segments are ignored. A last segment such as .. that resolves
   * outside the directory throws IllegalArgumentException.
   */
  static public File fileForRecordImageUri(Context context, Uri uri) {
    List<String> pathSegments = uri.getPathSegments();
    // The first path segment names the directory; getDir creates it, private, if it does not
    // already exist.
    File subDir = context.getDir(pathSegments.get(0), Context.MODE_PRIVATE);
    File path = new File(subDir, uri.getLastPathSegment());
    if (!isInsideDirectory(subDir, path)) {
      throw new IllegalArgumentException("Invalid file URI " + uri);
    }
    return path;
  }

  /**
   * Canonical paths resolve .. and symbolic links before comparing; the appended separator makes
   * both the directory itself and a sibling such as app_notes2 beside app_notes fail. An
   * IOException counts as outside.
   */
  private static boolean isInsideDirectory(File dir, File file) {
    try {
      String dirPath = dir.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      return filePath.startsWith(dirPath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    int count = 0;
    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    switch (sUriMatcher.match(uri)) {
      case NOTES:
        count = db.delete(NOTES_TABLE_NAME, where, whereArgs);
        break;

      // The id clause comes first and the caller's where is wrapped in parentheses, so an OR
      // inside it cannot reach other rows: notes/7 with where a=1 OR b=2 becomes _id=7 AND (a=1 OR
      // b=2).
      case NOTE_ID:
        String noteId = uri.getPathSegments().get(1);
        count = db.delete(NOTES_TABLE_NAME, "_id"
            + "="
            + noteId
            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        break;

      // Returns 1 only when the file existed and was removed, and 0 for a missing file or a failed
      // delete; no row is touched.
      case IMAGE:
        File path = fileForRecordImageUri(getContext(), uri);
        boolean success = true;
        if (path.exists()) {
          if (path.delete() == false) {
            EPLog.d(TAG, "delete() - failed to delete content file "+path.getPath());
            success = false;
          }
        } else {
          success = false;
          EPLog.d(TAG, "delete() - asked to delete missing content file "+path.getPath());
        }
        // Bail here, as we don't want to notify any note changes as a result of this.
        return success ? 1 : 0;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    EPLog.d(TAG, String.format("deleting row with url %s", uri.toString()));
    // The notification goes to the given URI, which for NOTES covers the whole table.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }
  
  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    int count = 0;
    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    switch (sUriMatcher.match(uri)) {
      case NOTES:
        // A NOTES update applies the caller's where to all rows, so a null where updates every
        // note.
        count = db.update(NOTES_TABLE_NAME, values, where, whereArgs);
        break;

      case NOTE_ID:
        String noteId = uri.getPathSegments().get(1);
        count = db.update(NOTES_TABLE_NAME, values, "_id"
            + "="
            + noteId
            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        break;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // Observers are notified even when count is 0.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    List<String> pathSegments = uri.getPathSegments();
    ParcelFileDescriptor pf = null;
    // The last segment is tested first: a URI ending in that fixed name goes to PaperPack with its
    // first segment, and any other URI is treated as an image file without being checked against
    // sUriMatcher.
    String lastPathSegment = pathSegments.get(pathSegments.size()-1);
    if (lastPathSegment.equals("enumerate pape packs")) {
      pf = PaperPack.enumeratePaperPacks(getContext(), pathSegments.get(0));      
    } else {
      File path = fileForRecordImageUri(getContext(), uri);
      int imode = 0;
      // Modes map onto ParcelFileDescriptor flags; for rw the write and read bits combine into
      // MODE_READ_WRITE, and because rw neither equals w nor contains t, the file is not
      // truncated.
      if (mode.contains("w")) {
        imode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
        // "w" and "wt" replace the content, as ParcelFileDescriptor.parseMode reads them.
        if (mode.equals("w") || mode.contains("t"))
          imode |= ParcelFileDescriptor.MODE_TRUNCATE;
        // A missing file is created only for write modes; if creation fails the error is printed
        // and open below raises FileNotFoundException, as it does for a read-only request on a
        // missing file.
        if (path.exists() == false) {
          try {
            path.createNewFile();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      if (mode.contains("r"))
        imode |= ParcelFileDescriptor.MODE_READ_ONLY;
      // + adds only MODE_APPEND; the read and write bits come solely from r and w.
      if (mode.contains("+"))
        imode |= ParcelFileDescriptor.MODE_APPEND;
      try {
        pf = ParcelFileDescriptor.open(path, imode);
      } catch (FileNotFoundException e) {
        throw e;
      }
    }
    return pf;
  }

  /**
   * Set in onCreate before any other provider method runs; every database access goes through it.
   */
  private DatabaseHelper mOpenHelper;

  static {
    // All three patterns use one fixed authority, so only URIs with that authority match; anything
    // else gets NO_MATCH and throws in the default cases.
    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    sUriMatcher.addURI("com.zallalix.bugme.NoteProviderPro", "notes", NOTES);
    sUriMatcher.addURI("com.zallalix.bugme.NoteProviderPro", "notes/#", NOTE_ID);
    sUriMatcher.addURI("com.zallalix.bugme.NoteProviderPro", "notes/images/*", IMAGE);

    // Keep these keys in step with the CREATE TABLE columns and the onUpgrade additions.
    sNotesProjectionMap = new HashMap<String, String>();
    sNotesProjectionMap.put("_id", "_id");
    sNotesProjectionMap.put("text", "text");
    sNotesProjectionMap.put("created", "created");
    sNotesProjectionMap.put("modified", "modified");
    sNotesProjectionMap.put("alert_time", "alert_time");
    sNotesProjectionMap.put("repeat_extra", "repeat_extra");
    sNotesProjectionMap.put("notification_id", "notification_id");
    sNotesProjectionMap.put("last_alert_time", "last_alert_time");
    sNotesProjectionMap.put("repeat_frequency", "repeat_frequency");
    sNotesProjectionMap.put("dont_alert", "dont_alert");
    sNotesProjectionMap.put("awaiting_acknowledgement", "awaiting_acknowledgement");
    sNotesProjectionMap.put("left_offset", "left_offset");
    sNotesProjectionMap.put("top_offset", "top_offset");
    sNotesProjectionMap.put("jaunty_angle", "jaunty_angle");
    sNotesProjectionMap.put("background_name", "background_name");
    sNotesProjectionMap
        .put("background_mask_name", "background_mask_name");
    sNotesProjectionMap.put("paper_pack_id", "paper_pack_id");
    sNotesProjectionMap.put("paper_id", "paper_id");
    sNotesProjectionMap.put("pen_color", "pen_color");
    sNotesProjectionMap.put("pen_width", "pen_width");
    sNotesProjectionMap.put("typeface_name", "typeface_name");
    sNotesProjectionMap.put("typeface_size", "typeface_size");
  }
}
