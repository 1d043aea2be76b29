/*
 * Video cache singleton. It runs a native loopback HTTP server over the cache folder and downloads
 * episodes into that folder. cache(tvid, vid, clarity, doWhileIdle) resolves a stream URL through
 * StructUrl, then cache(..., url, playRightNow) starts a CacheTask that reads the server's
 * Last-Modified time in the background. Back on the main thread, the task compares that time with
 * the DownloadHelper record to skip, restart or replace the file. download() keeps one native
 * download active at a time, and onCallback clears it at progress 100. init must run before
 * instance(), which throws otherwise.
 */
package tv.galsania.edu.art.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import tv.galsania.edu.art.db.DownloadHelper;
import tv.galsania.edu.art.db.DownloadInfo;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructUrl;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.Log;
import tv.galsania.edu.art.util.StorageUtils;

public class CacheUtil implements CacheInterface.CacheCallback {

    /**
     * Set by init and cleared by uninit; hasInitialized and instance read it.
     */
    private static CacheUtil mInstance = null;

    private static final String TAG = CacheUtil.class.getName();

    /**
     * First port tried; start moves upward from it when the server cannot bind.
     */
    private static int PORT_BEGIN = 12879;


    private WeakReference<Context> mContext;
    private String mRoot;
    private int mPort;
    private CacheListener mCacheListener;

    /**
     * Handle from startHttpServer, where 0 means no server is running; stop skips both native stop
     * calls in that case.
     */
    private int mServerContext;

    /**
     * Destination path of the active native download, or null when idle; download sets it and
     * onCallback clears it at progress 100.
     */
    private String mCurrentPath;

    /**
     * Latest CacheTask; a new cache call cancels it, and onCallback takes the ids it reports from
     * it.
     */
    private CacheTask mCurrentTask;


    public interface CacheListener {
        public void onCachePrepared(String tvid, String vid, String clarity, String localUrl);

        public void onDownloadCompleted(String tvid, String vid, String clarity);
    }


    /**
     * The first call creates and starts the server; later calls only replace the weakly held
     * Context, so the port and root stay the same.
     */
    public static void init(Context context) {
        if (null == mInstance) {
            mInstance = new CacheUtil();
            mInstance.mContext = new WeakReference<Context>(context);
            mInstance.start();
        } else {
            mInstance.mContext = new WeakReference<Context>(context);
        }
    }

    public static void uninit() {
        if (null != mInstance) {
            mInstance.mContext.clear();
            mInstance.stop();
            mInstance = null;
        }
    }

    /**
     * Throws rather than returning null, so callers fail at once when init has not run or uninit
     * has already run.
     */
    public static CacheUtil instance() throws NullPointerException {
        if (null == mInstance) {
            throw new NullPointerException("cache uninitialized");
        } else {
            return mInstance;
        }
    }

    public static boolean hasInitialized() {
        return mInstance != null;
    }

    public void listen(CacheListener l) {
        mCacheListener = l;
    }

    public void unlisten() {
        mCacheListener = null;
    }

    /**
     * Idle means no native download is outstanding, which the idle-only cache path checks before
     * starting new work.
     */
    public boolean isIdle() {
        return mCurrentPath == null;
    }

    @Override
    public int onCallback(String fileName, int err_code, int http_code, float progress) {
        Log.v(TAG, "cache callback, file:" + fileName + "; err_code:" + err_code + ";http_code:" + http_code + ";progress:" + progress);
        if (progress == 100) {
            mCurrentPath = null;
            if (mCacheListener != null && mCurrentTask != null) {
                Log.v(TAG, "cache callback, file:" + fileName + "; err_code:" + err_code + ";http_code:" + http_code + ";progress:" + progress);
                mCacheListener.onDownloadCompleted(mCurrentTask.mTvid, mCurrentTask.mVid, mCurrentTask.mClarity);
            }
        }
        return 0;
    }

    private boolean start() {
        mPort = PORT_BEGIN;
        // The server gets the folder path without a trailing slash; the slash is added only after
        // the server starts.
        mRoot = StorageUtils.getFileDirectory(mContext.get(), CommonUtil.getVideoCacheFolderName()).getPath();
        // Runs at startup with clearDb true, so database rows whose files are gone are also
        // removed.
        checkCacheSize(true);
        do {
            mServerContext = CacheInterface.startHttpServer(mPort, mRoot);
        } while (0 == mServerContext && mPort++ - PORT_BEGIN < 10);
        mRoot += "/";
        boolean ret = false;
        if (0 != mServerContext) {
            Log.v(TAG, "port :" + mPort);
            // The downloader starts only after the server has bound a port, and the method reports
            // success only when both are running.
            ret = CacheInterface.startDownloaderService();
        }
        return 0 != mServerContext && ret;
    }

    private void stop() {
        if (0 != mServerContext) {
            CacheInterface.stopHttpServer(mServerContext);
            CacheInterface.stopDownloaderService();
        }
    }

    private void download(String tvid, String vid, String url, String clarity) {
        // Stops the previous native download before starting this one, so only one destination
        // path is active.
        if (mCurrentPath != null) {
            CacheInterface.cancelHttpDownloadfile(mCurrentPath);
        }
        Log.v(TAG, "download");
        String destPath = getSavePath(tvid, vid, clarity);
        CacheInterface.httpDownloadfile(url, destPath, this);
        // Set after the native call so that isIdle reports busy until onCallback sees progress
        // 100.
        mCurrentPath = destPath;
    }

    private String getSavePath(String tvid, String vid, String clarity) {
        // Gives one file per episode, part and clarity: tvid "12", vid "3" and clarity "hd" map to
        // mRoot + "12_3_hd".
        return mRoot + tvid + "_" + vid + "_" + clarity;
    }

    public String getLocalUrl(String url) {
        // Puts the loopback address, the bound mPort and the videoplay?uri= path in front of the
        // url, so the player fetches through the local server.
        String result = "http://127.0.0.1:" + mPort + "/videoplay?uri=" + url;
        Log.v(TAG, "url:" + result);
        return result;
    }

    /**
     * Asynchronous: the download starts only once StructUrl reports Success, and any other result
     * is dropped silently.
     */
    public void cache(final String tvid, final String vid, final String clarity, boolean doWhileIdle) {
        Log.v(TAG, "cache tvid:" + tvid + ", vid:" + vid + ", clarity:" + clarity);

        final StructUrl structUrl = new StructUrl(tvid, vid);
        structUrl.addOnResultListener(new StructStatusBase.OnResultListener() {
            @Override
            public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String reason) {
                if (result == StructStatusBase.StructResult.Success) {
                    // pair[0] is passed as the clarity and pair[1] as the URL, with StructUrl's
                    // own episode and part ids. playRightNow is false, so the visit time is not
                    // updated.
                    String[] pair = structUrl.getUrl(clarity);
                    // With doWhileIdle set, idleness is checked when the URL arrives, not when
                    // cache was called.
                    if (!doWhileIdle || CacheUtil.instance().isIdle()) {
                        CacheUtil.instance().cache(structUrl.mEpisodeId, structUrl.mPartId, pair[0], pair[1], false);
                    }
                }
            }
        });
        structUrl.request();

    }

    public void cache(String tvid, String vid, String clarity, String url, boolean playRightNow) {
        Log.v(TAG, "cache tvid:" + tvid + ", vid:" + vid + ", clarity:" + clarity + ", url:" + url);
        if (mCurrentTask != null) {
            // Cancelling the older task only stops its Last-Modified check; a native download it
            // already started keeps running until download() cancels it.
            mCurrentTask.cancel(true);
        }
        mCurrentTask = new CacheTask(tvid, vid, clarity, url);
        mCurrentTask.execute(playRightNow);
        // Runs on the calling thread right after execute, so trimming can overlap with the task's
        // network check.
        checkCacheSize();
    }

    private boolean checkCacheSize(boolean clearDb) {
        StatFs stat = new StatFs(mRoot);
        Log.v(TAG, "root:" + mRoot);
        Log.v(TAG, "available blocks:" + stat.getAvailableBlocks());
        Log.v(TAG, "total blocks:" + stat.getBlockCount());

        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        // blockSize is a long, so the product is computed in 64 bits and cannot overflow int.
        long size = blockSize * availableBlocks;

        long cacheSize = getFolderSize(new File(mRoot));
        // Integer division makes this true once the cache is at least five times the free space.
        // Example: cache 600 and free 100 give (700 / 5) * 3 = 420 bytes to keep, so 180 bytes are
        // freed.
        if (size > 0 && (cacheSize / size) > 4) {
            return clearSize(cacheSize - (cacheSize + size) / 5 * 3, clearDb);
        } else if (cacheSize > 0x4000 * 0x10000) {
            return clearSize(cacheSize - 858993456L, clearDb);
        }

        return true;

    }

    private boolean checkCacheSize() {
        return checkCacheSize(false);
    }

    /**
     * Deletes files in the order getAllByVisitTime returns them. It returns true only after
     * strictly more than size bytes are freed, and false if the list runs out first.
     */
    private boolean clearSize(long size, boolean clearDb) {
        long reduced = 0;
        boolean cleared = false;
        ArrayList<DownloadInfo> array = DownloadHelper.getInstance(mContext.get()).getAllByVisitTime();
        for (DownloadInfo info : array) {
            File file = new File(info.file_path);
            if (!file.exists()) {
                // A row whose file is missing is deleted only when clearDb is set; otherwise it is
                // skipped and kept.
                if (clearDb) {
                    DownloadHelper.getInstance(mContext.get()).deleteOneInfo(info.tvid, info.vid, info.clarity);
                }
                continue;
            }
            long singleSize = file.length();
            // The size is read before deleting, and it is counted and its row removed only if the
            // delete succeeds.
            if (file.delete()) {
                reduced += singleSize;
                DownloadHelper.getInstance(mContext.get()).deleteOneInfo(info.tvid, info.vid, info.clarity);
            }

            if (reduced > size) {
                cleared = true;
                break;
            }

        }
        return cleared;
    }

    /**
     * Recurses into subfolders and adds up file lengths; folder entries themselves add nothing.
     */
    private static long getFolderSize(File dir) {
        long size = 0;
        File[] flist = dir.listFiles();
        for (File each : flist) {
            if (each.isDirectory()) {
                size += getFolderSize(each);
            } else {
                size += each.length();
            }
        }
        return size;
    }


    /**
     * The background step only fetches the URL's Last-Modified time; the main-thread step decides
     * whether to download, based on the database record.
     */
    class CacheTask extends AsyncTask<Boolean, Void, Long> {

        private final String mTvid;
        private final String mVid;
        private final String mUrl;
        private final String mClarity;
        private boolean mPlayRightNow;

        public CacheTask(String tvid, String vid, String clarity, String url) {
            mTvid = tvid;
            mVid = vid;
            mClarity = clarity;
            mUrl = url;
        }


        @Override
        protected Long doInBackground(Boolean... params) {
            // Called with no argument, the task reports time 0 and leaves mPlayRightNow false.
            if (params.length == 0) {
                return 0l;
            } else {
                // A null argument counts as false.
                mPlayRightNow = params[0] != null && params[0];
                try {
                    URL url = new URL(mUrl);
                    URLConnection urlConnection = url.openConnection();
                    // URLConnection.getLastModified returns 0 when the header is missing, and this
                    // method also returns 0 on failure, so all such cases compare as time 0.
                    long lastModified = urlConnection.getLastModified();
                    if (urlConnection instanceof HttpURLConnection)
                        ((HttpURLConnection) urlConnection).disconnect();
                    return lastModified;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return 0l;
            }
        }

        @Override
        protected void onPostExecute(Long lastModifiedTime) {
            // A task replaced by a newer cache call does nothing here, even if it already finished
            // its network step.
            if (!this.isCancelled()) {
                Object[] result = DownloadHelper.getInstance(mContext.get()).isHasInfo(mTvid, mVid, mClarity);
                String filePath = getSavePath(mTvid, mVid, mClarity);

                if (result != null) {
                    DownloadInfo.State state = (DownloadInfo.State) result[0];
                    // result[0] holds the state and result[1] the stored Last-Modified time,
                    // unboxed here for the comparisons below.
                    long lastModified = (Long) result[1];
                    // Example: stored time 1000 and server time 1000 with StateFinish means the
                    // file is kept. The same time with any other state downloads again to the same
                    // path. Server time 2000 deletes the file, stores 2000 and downloads again.
                    if (state == DownloadInfo.State.StateFinish && lastModified == lastModifiedTime) {
                        // already cached
                    } else if (lastModified == lastModifiedTime) {
                        download(mTvid, mVid, mUrl, mClarity);
                    } else {
                        new File(filePath).delete();
                        DownloadHelper.getInstance(mContext.get()).updateModifyTime(mTvid, mVid, mClarity, lastModifiedTime);
                        download(mTvid, mVid, mUrl, mClarity);
                    }
                } else {
                    // A new record starts in StateInit, with the server time and the current time
                    // as visit time, before the download begins.
                    DownloadInfo info = new DownloadInfo(mTvid, mVid, mClarity, mUrl, filePath, lastModifiedTime, System.currentTimeMillis(), DownloadInfo.State.StateInit);
                    DownloadHelper.getInstance(mContext.get()).insertOneInfo(info);
                    download(mTvid, mVid, mUrl, mClarity);
                }

                // The visit time, which sets clearSize's deletion order, is refreshed only for
                // play-now requests while a listener is set and the Context is still alive.
                if (mCacheListener != null && mContext.get() != null && mPlayRightNow) {
                    DownloadHelper.getInstance(mContext.get()).updateVisitTime(mTvid, mVid, mClarity);
                }

            }
        }
    }
}
