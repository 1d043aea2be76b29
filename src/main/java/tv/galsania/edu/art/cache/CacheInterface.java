/*
 * Native bindings for a local HTTP server that serves files from a root folder and for a
 * downloader that reports per-file progress through CacheCallback; both libraries load the first
 * time the class is used.
 */
package tv.galsania.edu.art.cache;

public class CacheInterface {
    //启动本地服务器,返回执行句柄,0代表失败
    public static native int startHttpServer(int port, String root);

    //停止本地服务器,传入本地服务器句柄
    public static native void stopHttpServer(int http_ctx);

    //启动下载服务
    public static native boolean startDownloaderService();

    //停止下载服务
    public static native void stopDownloaderService();

    //开始下载
    public static native int httpDownloadfile(String url,String localFilePath,CacheCallback cb);

    //取消下载
    public static native int cancelHttpDownloadfile(String filePath);

    /**
     * Called from native code during a download; CacheUtil counts progress 100 as finished and
     * always returns 0.
     */
    public static interface CacheCallback {
        public int onCallback(String fileName , int err_code , int http_code,
              float progress);
    }

    static {
        System.loadLibrary("stlport_shared");
        System.loadLibrary("cache");
    }
}
