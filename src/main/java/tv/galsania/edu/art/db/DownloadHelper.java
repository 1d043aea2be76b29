/*
 * Keeps one record per downloaded file, keyed by the tvid, vid and clarity triple, and reads and
 * writes it through the ContentResolver at DownloadInfo.CONTENT_URI. A single shared instance
 * holds the application context weakly, and each method does nothing, or returns its empty
 * default, once that context is gone. insertOneInfo first asks isHasInfo whether the triple exists
 * and then updates or inserts, and isHasInfo drops a record whose file is no longer on disk. Every
 * data method is synchronized on the one instance, so a check and the write that follows it in one
 * call don't interleave with another thread's calls here.
 */
package tv.galsania.edu.art.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DownloadHelper {
    /**
     * Held weakly so the singleton never keeps a Context alive by itself; when get() returns null,
     * each call becomes a no-op.
     */
    private WeakReference<Context> mContext;
    private static DownloadHelper helper = null;

    private DownloadHelper(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    /**
     * The first caller's application context is stored, and later calls reuse that instance
     * whatever context they pass.
     */
    public static DownloadHelper getInstance(Context context) {
        if (helper == null) {
            helper = new DownloadHelper(context.getApplicationContext());
        }
        return helper;
    }

    /**
     * Upsert on the triple: a second call for the same tvid, vid and clarity updates the existing
     * row instead of adding one. If that row's file was removed from disk, isHasInfo deletes the
     * row and a fresh one is inserted here.
     */
    public synchronized void insertOneInfo(DownloadInfo downloadInfo) {
        boolean isHasInfo = isHasInfo(downloadInfo.tvid, downloadInfo.vid, downloadInfo.clarity) != null;
        if(isHasInfo){
            updateInfo(downloadInfo);
        }else{
            Uri uri = DownloadInfo.CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(DownloadInfo.DownloadColumns.TVID, downloadInfo.tvid);
            values.put(DownloadInfo.DownloadColumns.VID, downloadInfo.vid);
            values.put(DownloadInfo.DownloadColumns.URL, downloadInfo.url);
            values.put(DownloadInfo.DownloadColumns.CLARITY,downloadInfo.clarity);
            values.put(DownloadInfo.DownloadColumns.FILE_PATH,downloadInfo.file_path);
            values.put(DownloadInfo.DownloadColumns.SOURCE_FILE_MODIFY_TIME,downloadInfo.sourceFileModifyTime);
            values.put(DownloadInfo.DownloadColumns.LAST_VISIT_TIME,downloadInfo.lastVisitTime);
            // The enum is stored by its name, such as "StateFinish", which isHasInfo and
            // DownloadInfo's cursor constructor read back with State.valueOf.
            values.put(DownloadInfo.DownloadColumns.STATE, downloadInfo.state.toString());

            if(mContext.get() != null)
                mContext.get().getContentResolver().insert(uri, values);
        }
    }

    /**
     * Rewrites every non-key field of the row that matches the triple. tvid, vid and clarity only
     * locate the row, and no row is created when none matches.
     */
    public synchronized void updateInfo(DownloadInfo info){
        Uri uri = DownloadInfo.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(DownloadInfo.DownloadColumns.STATE,info.state.toString());
        values.put(DownloadInfo.DownloadColumns.LAST_VISIT_TIME,info.lastVisitTime);
        values.put(DownloadInfo.DownloadColumns.SOURCE_FILE_MODIFY_TIME,info.sourceFileModifyTime);
        values.put(DownloadInfo.DownloadColumns.FILE_PATH,info.file_path);
        values.put(DownloadInfo.DownloadColumns.URL, info.url);

        String selection = DownloadInfo.DownloadColumns.TVID + " = ? and " + DownloadInfo.DownloadColumns.VID + " = ? and " + DownloadInfo.DownloadColumns.CLARITY +" = ?";
        String[] selectionArgs = new String[]{info.tvid, info.vid, info.clarity};

        if (mContext.get() != null)
            mContext.get().getContentResolver().update(uri, values, selection, selectionArgs);

    }

    /**
     * Sets both timestamps in one update and leaves state, path and url unchanged.
     */
    public synchronized void updateTimes(String tvid, String vid, String clarity,long lastModifyTime,long lastVisitTime){
        Uri uri = DownloadInfo.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(DownloadInfo.DownloadColumns.LAST_VISIT_TIME,lastVisitTime);
        values.put(DownloadInfo.DownloadColumns.SOURCE_FILE_MODIFY_TIME,lastModifyTime);

        String selection = DownloadInfo.DownloadColumns.TVID + " = ? and " + DownloadInfo.DownloadColumns.VID + " = ? and " + DownloadInfo.DownloadColumns.CLARITY +" = ?";
        String[] selectionArgs = new String[]{tvid, vid, clarity};

        if (mContext.get() != null)
            mContext.get().getContentResolver().update(uri, values, selection, selectionArgs);
    }
    /**
     * Stamps the current wall-clock time, in milliseconds, as the last visit.
     */
    public synchronized void updateVisitTime(String tvid, String vid, String clarity){
        Uri uri = DownloadInfo.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(DownloadInfo.DownloadColumns.LAST_VISIT_TIME,System.currentTimeMillis());

        String selection = DownloadInfo.DownloadColumns.TVID + " = ? and " + DownloadInfo.DownloadColumns.VID + " = ? and " + DownloadInfo.DownloadColumns.CLARITY +" = ?";
        String[] selectionArgs = new String[]{tvid, vid, clarity};

        if (mContext.get() != null)
            mContext.get().getContentResolver().update(uri, values, selection, selectionArgs);
    }


    public synchronized void updateModifyTime(String tvid, String vid, String clarity,long lastModifyTime){
        Uri uri = DownloadInfo.CONTENT_URI;
        ContentValues values = new ContentValues();

        values.put(DownloadInfo.DownloadColumns.SOURCE_FILE_MODIFY_TIME,lastModifyTime);

        String selection = DownloadInfo.DownloadColumns.TVID + " = ? and " + DownloadInfo.DownloadColumns.VID + " = ? and " + DownloadInfo.DownloadColumns.CLARITY +" = ?";
        String[] selectionArgs = new String[]{tvid, vid, clarity};

        if (mContext.get() != null)
            mContext.get().getContentResolver().update(uri, values, selection, selectionArgs);
    }

    /**
     * Returns {state, source modify time} for the triple, or null when there is no row, no
     * context, or the stored file path no longer exists. For example, a StateFinish row whose file
     * was removed is deleted here and null comes back, so callers treat it as never downloaded.
     * State.valueOf throws if the stored state text is not an enum name.
     */
    public synchronized Object[] isHasInfo(String tvid, String vid,String clarity){
        Object[] object = null;
        Uri uri = DownloadInfo.CONTENT_URI;
        String selection =  DownloadInfo.DownloadColumns.TVID + " = ? and " + DownloadInfo.DownloadColumns.VID + " = ? and " + DownloadInfo.DownloadColumns.CLARITY +" = ?";
        String[] selectionArgs = new String[]{tvid, vid, clarity};

        if(mContext.get() != null){
            Cursor cursor = this.mContext.get().getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cursor != null ) {
                 if(cursor.moveToFirst()){
                     object = new Object[2];
                     DownloadInfo.State state = DownloadInfo.State.valueOf(cursor.getString(cursor.getColumnIndex(DownloadInfo.DownloadColumns.STATE)));
                     String file_path = cursor.getString(cursor.getColumnIndex(DownloadInfo.DownloadColumns.FILE_PATH));
                     Long lastModified = cursor.getLong(cursor.getColumnIndex(DownloadInfo.DownloadColumns.SOURCE_FILE_MODIFY_TIME));
                     object[0] = state;
                     object[1] = lastModified;
                     // The cursor is closed here, before deleteOneInfo may change the same rows.
                     cursor.close();
                     //文件不存在，则删除数据
                     if(!new File(file_path).exists()){
                         deleteOneInfo(tvid,vid,clarity);
                         // Null is what makes insertOneInfo insert a new row.
                         object = null;
                     }

                 } else {
                     cursor.close();
                 }
            }
        }
        return object;
    }


    /**
     * Lists every record, least recently visited first, each built by DownloadInfo's cursor
     * constructor. An empty table gives an empty list.
     */
    public synchronized ArrayList<DownloadInfo> getAllByVisitTime(){
        ArrayList<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();
        Uri uri = DownloadInfo.CONTENT_URI;
        String orderBy = DownloadInfo.DownloadColumns.LAST_VISIT_TIME + " asc";
        if(mContext.get() != null){
            Cursor cursor = mContext.get().getContentResolver().query(uri,null,null,null,orderBy);
            if( cursor.moveToFirst()){
                do {
                    DownloadInfo info = new DownloadInfo(cursor);
                    downloadList.add(info);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        return downloadList;
    }

    /**
     * Removes every row with this exact triple, so any duplicates go too.
     */
    public synchronized void deleteOneInfo(String tvid, String vid,String clarity) {
        Uri uri = DownloadInfo.CONTENT_URI;
        String selection = DownloadInfo.DownloadColumns.TVID + " = ? and " + DownloadInfo.DownloadColumns.VID + " = ? and " + DownloadInfo.DownloadColumns.CLARITY + " = ?";
        String[] selectionArgs = new String[] { tvid, vid, clarity };
        if (mContext.get() != null)
            mContext.get().getContentResolver().delete(uri, selection, selectionArgs);
    }



    /**
     * Deletes all download rows, because a null selection matches everything.
     */
    public synchronized void delete() {
        Uri uri = DownloadInfo.CONTENT_URI;
        if (mContext.get() != null)
            mContext.get().getContentResolver().delete(uri, null, null);
    }

}
