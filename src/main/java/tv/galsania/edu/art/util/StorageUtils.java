package tv.galsania.edu.art.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Sub-folders of the app's cache and files directories. External storage is used when it is
 * mounted (so APKs saved there can be read by the installer), otherwise internal storage. The
 * folder is created if missing and never null.
 */
public class StorageUtils {

    public static File getCacheDirectory(Context context, String subDir) {
        return getCacheDirectory(context, subDir, true);
    }

    public static File getCacheDirectory(Context context, String subDir, boolean external) {
        File root = null;
        if (external && isExternalMounted()) {
            root = context.getExternalCacheDir();
        }
        if (root == null) {
            root = context.getCacheDir();
        }
        return makeDir(new File(root, subDir));
    }

    public static File getFileDirectory(Context context, String subDir) {
        return makeDir(new File(getFilesRoot(context), subDir));
    }

    /**
     * Free space in MB on the partition that holds getFileDirectory, where the video cache lives.
     */
    public static long getDataAvailableSize(Context context) {
        StatFs stat = new StatFs(getFilesRoot(context).getAbsolutePath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
    }

    private static File getFilesRoot(Context context) {
        File root = null;
        if (isExternalMounted()) {
            root = context.getExternalFilesDir(null);
        }
        if (root == null) {
            root = context.getFilesDir();
        }
        return makeDir(root);
    }

    private static boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static File makeDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
