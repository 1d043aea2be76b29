/*
 * Records, for each tvid, vid and exercise id, whether the last answer to that exercise was right,
 * as an integer written through the ContentResolver at ExerciseInfo.CONTENT_URI. A single instance
 * keeps the application context weakly, and each operation does nothing or returns its default
 * when that context is gone. Writes go through insertOneInfo, which checks isHasInfo and then
 * updates or inserts, so these calls keep one row per triple. Reads return either a whole map for
 * a tvid and vid or a yes/no for one exercise. saveExercise stores a whole map by repeating the
 * single upsert.
 */
package tv.galsania.edu.art.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExerciseHelper {

    /**
     * Held weakly so this singleton never keeps a Context from being collected; when get() returns
     * null, each call becomes a no-op.
     */
    private WeakReference<Context> mContext;
    private static ExerciseHelper helper = null;

    private ExerciseHelper(Context context) {
        this.mContext = new WeakReference<Context>(context);
    }

    /**
     * Stores the first caller's application context, and later calls return the same object
     * whatever context they pass.
     */
    public static ExerciseHelper getInstance(Context context) {
        if (helper == null) {
            helper = new ExerciseHelper(context.getApplicationContext());
        }
        return helper;
    }

    /**
     * Upserts from an ExerciseInfo, whose answer_right its constructor has already set to 1 or 0.
     */
    public synchronized void insertOneInfo(ExerciseInfo info) {
        boolean isHasInfo = isHasInfo(info.tvid, info.vid, info.exercise_id);
        if(isHasInfo){
            updateInfo(info);
        }else{
            Uri uri = ExerciseInfo.CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(ExerciseInfo.ExerciseColumns.TVID, info.tvid);
            values.put(ExerciseInfo.ExerciseColumns.VID, info.vid);
            values.put(ExerciseInfo.ExerciseColumns.EXERCISE_ID, info.exercise_id);
            values.put(ExerciseInfo.ExerciseColumns.IF_LAST_ANSWER_RIGHT,info.answer_right);

            if(mContext.get() != null)
                mContext.get().getContentResolver().insert(uri, values);
        }
    }
    /**
     * The same upsert from loose values. answer_right is written as given, and isExerciseRight
     * treats any value above zero as right.
     */
    public synchronized void insertOneInfo(String tvid, String vid,String exercise_id,int answer_right) {
        boolean isHasInfo = isHasInfo(tvid, vid, exercise_id);
        if(isHasInfo){
            updateInfo(tvid, vid, exercise_id,answer_right);
        }else{
            Uri uri = ExerciseInfo.CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(ExerciseInfo.ExerciseColumns.TVID, tvid);
            values.put(ExerciseInfo.ExerciseColumns.VID, vid);
            values.put(ExerciseInfo.ExerciseColumns.EXERCISE_ID, exercise_id);
            values.put(ExerciseInfo.ExerciseColumns.IF_LAST_ANSWER_RIGHT,answer_right);

            if(mContext.get() != null)
                mContext.get().getContentResolver().insert(uri, values);
        }
    }
    /**
     * Only the answer column changes; the triple locates the row, and nothing happens when no row
     * matches.
     */
    public synchronized void updateInfo(ExerciseInfo exerciseInfo){
        Uri uri = ExerciseInfo.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(ExerciseInfo.ExerciseColumns.IF_LAST_ANSWER_RIGHT, exerciseInfo.answer_right);

        String selection =  ExerciseInfo.ExerciseColumns.TVID + " = ? and " + ExerciseInfo.ExerciseColumns.VID + " = ? and " +
                ExerciseInfo.ExerciseColumns.EXERCISE_ID + " = ?";
        String[] selectionArgs = new String[]{exerciseInfo.tvid, exerciseInfo.vid, exerciseInfo.exercise_id};

        if (mContext.get() != null)
            mContext.get().getContentResolver().update(uri, values, selection, selectionArgs);
    }

    public synchronized void updateInfo(String tvid, String vid,String exercise_id,int answer_right){
        Uri uri = ExerciseInfo.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(ExerciseInfo.ExerciseColumns.IF_LAST_ANSWER_RIGHT, answer_right);

        String selection =  ExerciseInfo.ExerciseColumns.TVID + " = ? and " + ExerciseInfo.ExerciseColumns.VID + " = ? and " +
                ExerciseInfo.ExerciseColumns.EXERCISE_ID + " = ?";
        String[] selectionArgs = new String[]{tvid, vid, exercise_id};

        if (mContext.get() != null)
            mContext.get().getContentResolver().update(uri, values, selection, selectionArgs);
    }

    /**
     * True once the query returns at least one row for the triple; false when there is no context
     * or no match.
     */
    public synchronized boolean isHasInfo(String tvid, String vid,String exercise_id){
        boolean isHas = false;
        Uri uri = ExerciseInfo.CONTENT_URI;
        String selection =  ExerciseInfo.ExerciseColumns.TVID + " = ? and " + ExerciseInfo.ExerciseColumns.VID + " = ? and " +
                ExerciseInfo.ExerciseColumns.EXERCISE_ID + " = ?";
        String[] selectionArgs = new String[]{tvid, vid,exercise_id};
        if(mContext.get() != null){
            Cursor cursor = this.mContext.get().getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cursor != null ) {
                if(cursor.moveToFirst()){
                    isHas = true;
                }
            }
            if(cursor != null)
                cursor.close();
        }
        return isHas;
    }


    /**
     * Builds a map from exercise id to the stored answer value for one tvid and vid. If two rows
     * shared an exercise id, the later row in the cursor would overwrite the earlier one in the
     * map. No match gives an empty map.
     */
    public synchronized Map<String, Integer> getExerciseHistory(String tvid,String vid){
        Uri uri = ExerciseInfo.CONTENT_URI;
        String selection =  ExerciseInfo.ExerciseColumns.TVID + " = ? and " + ExerciseInfo.ExerciseColumns.VID + " = ? ";
        String[] selectionArgs = new String[]{tvid, vid};
        Map<String, Integer> mapHistory =  new HashMap<String, Integer>();
        if(mContext.get() != null){
            Cursor cursor = this.mContext.get().getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cursor != null ) {
                if(cursor.moveToFirst()){
                    do {
                        String id = cursor.getString(cursor.getColumnIndex(ExerciseInfo.ExerciseColumns.EXERCISE_ID));
                        int answerRight = cursor.getInt(cursor.getColumnIndex(ExerciseInfo.ExerciseColumns.IF_LAST_ANSWER_RIGHT));
                        mapHistory.put(id,answerRight);
                    }while (cursor.moveToNext());
                }
            }
            if(cursor != null)
                cursor.close();
        }
        return mapHistory;
    }

    /**
     * Not synchronized itself; each entry goes through the synchronized insertOneInfo, so the map
     * is written one row at a time rather than as a unit. Each value is unboxed to int, so a null
     * value throws NullPointerException.
     */
    public void saveExercise(String tvid, String vid,Map<String, Integer> exerciseHistory) {
        Iterator<Map.Entry<String, Integer>> iter = exerciseHistory.entrySet().iterator();
        while (iter.hasNext()){
            Map.Entry<String, Integer> entry = iter.next();
            insertOneInfo(tvid, vid, entry.getKey(), entry.getValue());
        }
    }

    /**
     * True only when a row exists and its value is exactly 0. With no row the result is false, so
     * "not wrong" does not mean "answered right".
     */
    public boolean isExerciseWrong(String tvid, String vid,String id) {
        boolean isWrong = false;
        Uri uri = ExerciseInfo.CONTENT_URI;
        String selection =  ExerciseInfo.ExerciseColumns.TVID + " = ? and " + ExerciseInfo.ExerciseColumns.VID + " = ? and " + ExerciseInfo.ExerciseColumns.EXERCISE_ID + " = ?";
        String[] selectionArgs = new String[]{tvid, vid,id};
        if(mContext.get() != null){
            Cursor cursor = this.mContext.get().getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cursor != null ) {
                if(cursor.moveToFirst()){
                   int right = cursor.getInt(cursor.getColumnIndex(ExerciseInfo.ExerciseColumns.IF_LAST_ANSWER_RIGHT));
                   isWrong = right == 0;
                   cursor.close();
                } else {
                   cursor.close();
                }
            }
        }
        return isWrong;
    }

    /**
     * True when the stored value is above zero, such as 1. A missing row gives false here, as it
     * does in isExerciseWrong, so an unanswered exercise counts as neither right nor wrong.
     */
    public boolean isExerciseRight(String tvid, String vid,String id) {
        boolean isRight = false;
        Uri uri = ExerciseInfo.CONTENT_URI;
        String selection =  ExerciseInfo.ExerciseColumns.TVID + " = ? and " + ExerciseInfo.ExerciseColumns.VID + " = ? and " + ExerciseInfo.ExerciseColumns.EXERCISE_ID + " = ?";
        String[] selectionArgs = new String[]{tvid, vid,id};
        if(mContext.get() != null){
            Cursor cursor = this.mContext.get().getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cursor != null ) {
                if(cursor.moveToFirst()){
                   int right = cursor.getInt(cursor.getColumnIndex(ExerciseInfo.ExerciseColumns.IF_LAST_ANSWER_RIGHT));
                   isRight = right > 0;
                   cursor.close();
                } else {
                   cursor.close();
                }
            }
        }
        return isRight;
    }
}
