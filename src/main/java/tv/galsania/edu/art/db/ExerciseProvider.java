/*
 * Exposes two SQLite tables through content URIs. Each call maps its URI to a table name through
 * the matcher and DBHelper, then runs the matching SQLiteDatabase call on that table. Writes
 * notify observers of the same URI, and query cursors register on that URI, so open cursors learn
 * of inserts, updates and deletes.
 */
package tv.galsania.edu.art.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * The provider behind content://tv.galsania.edu.art: the tables download_info and exercise_info of
 * DBHelper, one URI per table. Selections come with their values as selectionArgs.
 */
public class ExerciseProvider extends ContentProvider {

    /**
     * Only the exact table paths match. A URI with a row id appended, such as the one insert
     * returns, does not match, so getTable rejects it.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(ExerciseInfo.AUTHORITY, DBHelper.TABLE_DOWNLOAD, DBHelper.ID_DOWNLOAD);
        sMatcher.addURI(ExerciseInfo.AUTHORITY, DBHelper.TABLE_EXERCISE, DBHelper.ID_EXERCISE);
    }

    private DBHelper mDBHelper;

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        return true;
    }

    private String getTable(Uri uri) {
        // Every operation goes through here. When DBHelper finds no table for the match code, the
        // call fails with IllegalArgumentException.
        String table = DBHelper.getMatchedTable(sMatcher.match(uri));
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mDBHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        // Registers the cursor on the request URI, so the notifyChange calls in insert, update and
        // delete reach whoever holds it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets a directory (many-row) type, built from the authority and the table name.
        return "vnd.android.cursor.dir/vnd." + ExerciseInfo.AUTHORITY + "." + getTable(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDBHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure. The caller then gets null, and no change is
        // announced.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDBHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        // Observers are notified even when no row was deleted. update does the same.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDBHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
