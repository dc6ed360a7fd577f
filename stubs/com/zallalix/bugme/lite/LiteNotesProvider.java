// Stand-in for the Lite app's notes provider (authority BugMe.Notes.AUTHORITY_LITE), another app on
// the phone: it serves the notes query and the notes' image files from its own in-memory table and
// folder. It holds only what a test's own calls put in it; the manifest does not register it.
package com.zallalix.bugme.lite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.zallalix.bugme.BugMe;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class LiteNotesProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        String[] columns = BugMe.Notes.PROJECTION;
        mDb.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, "
                + TextUtils.join(", ", Arrays.copyOfRange(columns, 1, columns.length)) + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The Lite app lists its notes by alert time, as the Pro app does.
        return mDb.query("notes", projection, selection, selectionArgs, null, null,
                TextUtils.isEmpty(sortOrder) ? "alert_time ASC" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert("notes", null, values));
    }

    /** ".../notes/images/{id}{kind}.png": a file in this provider's own folder. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getDir("lite_images", Context.MODE_PRIVATE), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
