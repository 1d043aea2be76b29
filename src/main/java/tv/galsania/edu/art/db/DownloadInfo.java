/*
 * Describes one download record: its column names, its content URI, the fields of a row and the
 * states a download goes through. One constructor builds a record from values for insertion, and
 * the other reads one back from a cursor positioned on a row.
 */
package tv.galsania.edu.art.db;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class DownloadInfo {
    /**
     * Same authority string as ExerciseInfo, so both content URIs name the same provider.
     */
    public static final String AUTHORITY = "tv.galsania.edu.art";

    public static final class DownloadColumns implements BaseColumns {

        public static final String TVID = "tvid";
        public static final String VID = "vid";
        public static final String URL = "url";
        public static final String CLARITY = "clarity";
        public static final String FILE_PATH = "file_path";
        public static final String STATE = "state";
        public static final String SOURCE_FILE_MODIFY_TIME = "source_file_modify_time";
        public static final String LAST_VISIT_TIME = "last_visit_time";

        private DownloadColumns() {}
    }

    /**
     * Built from the authority plus DBHelper's download table name, so the URI path and the table
     * name share one constant.
     */
    public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DBHelper.TABLE_DOWNLOAD);

    public String tvid;
    public String vid;
    public String url;
    public String clarity;
    public String file_path;
    public State state;

    public long sourceFileModifyTime;
    public long lastVisitTime;

    /**
     * Parameter order puts clarity before url, unlike the field order, so swapping two string
     * arguments by mistake would still compile.
     */
    public DownloadInfo(String tvid, String vid, String clarity, String url,String path,
                        long sourceFileModifyTime,long lastVisitTime,State state) {
        this.tvid = tvid;
        this.vid = vid;
        this.url = url;
        this.clarity = clarity;
        this.file_path = path;
        this.sourceFileModifyTime = sourceFileModifyTime;
        this.lastVisitTime = lastVisitTime;
        this.state = state;
    }

    /**
     * Expects a cursor positioned on a row that has all eight columns; getColumnIndex returns -1
     * for a column that is missing. State.valueOf throws on text that is not an enum name.
     */
    public DownloadInfo(Cursor cursor) {
        tvid = cursor.getString(cursor.getColumnIndex(DownloadColumns.TVID));
        vid = cursor.getString(cursor.getColumnIndex(DownloadColumns.VID));
        url = cursor.getString(cursor.getColumnIndex(DownloadColumns.URL));
        clarity = cursor.getString(cursor.getColumnIndex(DownloadColumns.CLARITY));
        file_path = cursor.getString(cursor.getColumnIndex(DownloadColumns.FILE_PATH));
        sourceFileModifyTime = cursor.getLong(cursor.getColumnIndex(DownloadColumns.SOURCE_FILE_MODIFY_TIME));
        lastVisitTime =  cursor.getLong(cursor.getColumnIndex(DownloadColumns.LAST_VISIT_TIME));
        state = State.valueOf(cursor.getString(cursor.getColumnIndex(DownloadColumns.STATE)));
    }

    /**
     * Stored by name, so renaming a constant stops rows already saved under the old name from
     * being read.
     */
    public enum State {
        StateInit, StateDownloading, StateError, StateFinish;
    }
}
