/*
 * Creates the SQLite database behind the download and exercise records, with one table for each,
 * at schema version 1. onCreate builds both tables, and "if not exists" makes a repeated run
 * harmless. getMatchedTable turns the numeric codes 1 and 2 into those table names for callers
 * that route by code.
 */
package tv.galsania.edu.art.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_YUSI = "yusi.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_DOWNLOAD = "download_info";
    public static final int ID_DOWNLOAD = 1;

    public static final String TABLE_EXERCISE = "exercise_info";
    public static final int ID_EXERCISE = 2;

    private static final String TAG = DBHelper.class.getName();

    /**
     * Opens the database file through SQLiteOpenHelper with the default cursor factory. The file
     * is created, and onCreate runs, the first time a readable or writable database is requested.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_YUSI, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names come from the column classes, so queries built elsewhere with the same
        // constants match this schema. _ID autoincrements and the other columns carry no
        // constraints, so the table itself would accept two rows with the same key triple.
        db.execSQL("create table if not exists " + TABLE_DOWNLOAD + "(" +
                DownloadInfo.DownloadColumns._ID + " integer PRIMARY KEY AUTOINCREMENT, "
                + DownloadInfo.DownloadColumns.TVID + " char, "
                + DownloadInfo.DownloadColumns.VID + " char, "
                + DownloadInfo.DownloadColumns.URL + " char, " + DownloadInfo.DownloadColumns.CLARITY + " char, "+
                DownloadInfo.DownloadColumns.FILE_PATH + " char, "+ DownloadInfo.DownloadColumns.SOURCE_FILE_MODIFY_TIME
                + " integer, " +DownloadInfo.DownloadColumns.LAST_VISIT_TIME +" integer, "
                + DownloadInfo.DownloadColumns.STATE + " integer)");

        db.execSQL("create table if not exists " + TABLE_EXERCISE + "(" +
                ExerciseInfo.ExerciseColumns._ID + " integer PRIMARY KEY AUTOINCREMENT, "
                + ExerciseInfo.ExerciseColumns.TVID + " char, "
                + ExerciseInfo.ExerciseColumns.VID + " char, "
                + ExerciseInfo.ExerciseColumns.EXERCISE_ID + " char, "
                + ExerciseInfo.ExerciseColumns.IF_LAST_ANSWER_RIGHT + " integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Any code other than ID_DOWNLOAD or ID_EXERCISE matches no case and returns null; for
     * example, 3 gives null.
     */
    public static String getMatchedTable(int match) {
        String table = null;
        switch (match) {
            case ID_DOWNLOAD:
                table = DBHelper.TABLE_DOWNLOAD;
                break;
            case ID_EXERCISE:
                table = DBHelper.TABLE_EXERCISE;
                break;
        }
        return table;
    }
}
