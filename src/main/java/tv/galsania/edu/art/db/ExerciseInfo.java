/*
 * Holds one exercise record together with the column names and content URI used to read and write
 * it. The last answer is kept as 1 for right and 0 for wrong.
 */
package tv.galsania.edu.art.db;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class ExerciseInfo {

    public static final String AUTHORITY = "tv.galsania.edu.art";

    public static final class ExerciseColumns implements BaseColumns {

        public static final String TVID = "tvid";
        public static final String VID = "vid";
        public static final String EXERCISE_ID = "exercise_id";
        public static final String IF_LAST_ANSWER_RIGHT = "if_last_answer_right";

        private ExerciseColumns() {}
    }

    /**
     * Built from the authority and DBHelper's exercise table name, so it matches the table that
     * onCreate creates.
     */
    public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DBHelper.TABLE_EXERCISE);

    public String tvid;
    public String vid;
    public String exercise_id;
    public int answer_right;

    /**
     * Converts the boolean to the 1 or 0 stored in the answer column; for example, true becomes 1.
     */
    public ExerciseInfo(String tvid, String vid,String exercise_id,boolean answer_right) {
        this.tvid = tvid;
        this.vid = vid;
        this.exercise_id = exercise_id;
        this.answer_right = answer_right ? 1 : 0;
    }

    /**
     * Reads the answer column as a plain int, so a value other than 0 or 1 written through the int
     * overloads passes through unchanged.
     */
    public ExerciseInfo(Cursor cursor) {
        tvid = cursor.getString(cursor.getColumnIndex(ExerciseColumns.TVID));
        vid = cursor.getString(cursor.getColumnIndex(ExerciseColumns.VID));
        exercise_id = cursor.getString(cursor.getColumnIndex(ExerciseColumns.EXERCISE_ID));
        answer_right = cursor.getInt(cursor.getColumnIndex(ExerciseColumns.IF_LAST_ANSWER_RIGHT));
    }

}
