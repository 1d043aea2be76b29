/*
 * Checks a server for a newer build of the app, then downloads and installs it. A request made
 * through StructUpdate reports back to a result listener, which compares the server's version with
 * the installed version code. If the cache holds a file saved for a version at least as new, the
 * listener offers to install it; otherwise it shows the release notes with an option to download.
 * The download runs on a worker thread that writes into the cache directory and posts progress,
 * finish and failure messages to a handler. On finish the handler records the version and file
 * name in the "update" preferences and launches the package installer.
 */
package tv.galsania.edu.art.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructUpdate;
import tv.galsania.edu.art.util.StorageUtils;

/**
 * Entry points are initiativeUpdate for a check the user asked for, and passiveUpdate for a
 * delayed automatic check; every later step is reached through the handler or a listener.
 */
public class UpdateManager {
    /**
     * The four constants are message codes for mHandler, so worker threads never touch views
     * directly.
     */
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOAD_FAIL = 3;
    private static final int UPDATE_TASK = 4;
    private ProgressBar mProgress;
    private Activity mContext;
    private Dialog mDownloadDialog;
    private String mSavePath;
    private StructUpdate mStructUpdate;
    /**
     * Shared between the download thread and the handler. The thread writes it and the handler
     * reads it for the dialog bar and the notification.
     */
    private float progress;
    /**
     * Set by the download dialog's cancel button and read by the download loop on each pass;
     * downloadApk resets it before each new download.
     */
    private boolean cancelUpdate = false;
    private NotificationManager notificationManager;
    /**
     * Becomes true only when the user sends the download to the background; the progress
     * notification is posted only after that.
     */
    private boolean showNotify = false;
    private String mFilename;
    /**
     * Records whether the current check was user-triggered, so the "no update" toast appears only
     * then.
     */
    private boolean initiativeUpdate;

    public UpdateManager(Activity context) {
        this.mContext = context;
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every downloaded APK and every cached install candidate is looked up under this path.
        mSavePath = StorageUtils.getCacheDirectory(mContext, "tmp", true).getAbsolutePath();
        mStructUpdate = new StructUpdate();
        mStructUpdate.addOnResultListener(mOnResultListener);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the manager, so
     * these cases run there and not on the download thread.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    mProgress.setProgress((int) progress);
                    if (showNotify) {
                        showNotify((int) progress);
                    }
                    break;
                case DOWNLOAD_FINISH:
                    clearNotify();
                    saveApkInfo();
                    installApk(mFilename);
                    break;
                case DOWNLOAD_FAIL:
                    showFailure();
                    break;
                case UPDATE_TASK:
                    // Reached from passiveUpdate after its delay, so the automatic check starts on
                    // the handler's thread and shows no toast.
                    checkUpdate(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Failed results are ignored, so a failed check shows nothing.
     */
    private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {

        @Override
        public void onResult(StructStatusBase struct,
                             StructStatusBase.StructResult result, String message) {
            if (result == StructStatusBase.StructResult.Success) {
                int currVersion = getVersionCode(mContext);
                // mFilename must be set here because the download, saveApkInfo and installApk all
                // use it. For example, a ver_name of "2.1" gives the app name followed by
                // "_2.1.apk".
                mFilename = mContext.getString(R.string.app_name) + "_" + mStructUpdate.mBean.data.ver_name + ".apk";
                if (Integer.valueOf(mStructUpdate.mBean.data.version) > currVersion) {
                    // A cached APK takes precedence. When checkLastUpdate offers it, the
                    // release-notes dialog is skipped.
                    if (!checkLastUpdate()) {
                        showNoticeDialog();
                    }
                } else {
                    if (initiativeUpdate) {
                        Toast.makeText(mContext, R.string.update_no_avaliable, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Removes every notification from this manager when the object is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        notificationManager.cancelAll();
        super.finalize();
    }

    /**
     * Stores what checkLastUpdate later reads, so a finished but uninstalled download can be
     * offered again without downloading it once more.
     */
    private void saveApkInfo() {
        SharedPreferences preferences = mContext.getSharedPreferences("update", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("version", Integer.valueOf(mStructUpdate.mBean.data.version));
        editor.putString("filename", mFilename);
        editor.apply();
    }

    /**
     * The notification id here differs from the one in showFailure, so a failure notice and the
     * progress notification are separate entries; clearNotify removes both.
     */
    private void showNotify(int progress) {
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_update);
        contentView.setProgressBar(R.id.progress, 100, progress, false);
        contentView.setTextViewText(R.id.textview, mContext.getResources().getString(R.string.update_title) + String.valueOf(progress) + "%");
        contentView.setTextColor(R.id.textview, Color.WHITE);
        Notification noti;
        // Devices before Honeycomb lack Notification.Builder, so the older constructor is used
        // there, with FLAG_NO_CLEAR to match setAutoCancel(false).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            noti = new Notification.Builder(mContext).setSmallIcon(R.drawable.ic_launcher)
                    .setContent(contentView)
                    .setAutoCancel(false)
                    .getNotification();
        } else {
            noti = new Notification(R.drawable.ic_launcher, "", System.currentTimeMillis());
            noti.contentView = contentView;
            noti.flags = Notification.FLAG_NO_CLEAR;
        }
        notificationManager.notify(R.layout.notification_update, noti);
    }

    /**
     * The bar stays at the last progress value reached, so the notice shows how far the download
     * got before it failed.
     */
    private void showFailure() {
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_update);
        contentView.setProgressBar(R.id.progress, 100, (int) progress, false);
        contentView.setTextViewText(R.id.textview, mContext.getResources().getString(R.string.update_failure));
        contentView.setTextColor(R.id.textview, Color.RED);
        Notification noti;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            noti = new Notification.Builder(mContext).setSmallIcon(R.drawable.ic_launcher)
                    .setContent(contentView)
                    .setAutoCancel(false)
                    .getNotification();
        } else {
            noti = new Notification(R.drawable.ic_launcher, "", System.currentTimeMillis());
            noti.contentView = contentView;
            noti.flags = Notification.FLAG_NO_CLEAR;
        }
        notificationManager.notify(R.string.app_name, noti);
    }

    private void clearNotify() {
        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If a request is already in flight, no second request is made, but the flag is still
     * overwritten. The pending result is therefore treated by the latest caller's mode.
     */
    private void checkUpdate(boolean initiativeUpdate) {
        this.initiativeUpdate = initiativeUpdate;
        if (!mStructUpdate.isFetching()) {
            mStructUpdate.request();
        }
    }

    /**
     * Returns 0 when the package lookup fails, so any server version above 0 counts as newer.
     */
    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    private void showNoticeDialog() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_update, null);
        TextView content = (TextView) view.findViewById(R.id.content);
        ImageView ok = (ImageView) view.findViewById(R.id.ok);
        ImageView cancel = (ImageView) view.findViewById(R.id.cancel);

        content.setText(mStructUpdate.mBean.data.ver_desc);

        final Dialog dialog = new Dialog(mContext, R.style.UpdateDialog);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                showDownloadDialog();
            }
        });
        // In a forced update the cancel button is hidden and the dialog cannot be cancelled, so OK
        // is the only way out.
        if (!isForceVersion()) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            cancel.setVisibility(View.GONE);
        }

        dialog.show();
    }

    /**
     * An empty ver_force_version means the update is not forced. Otherwise, with a value of "12",
     * an installed version 12 is forced and an installed version 13 is not.
     */
    private boolean isForceVersion() {
        return !"".equals(mStructUpdate.mBean.data.ver_force_version) &&
                Integer.valueOf(mStructUpdate.mBean.data.ver_force_version) >= getVersionCode(mContext);
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(mContext);
        } else {
            builder = new AlertDialog.Builder(mContext, R.style.UpdateDialog);
        }
        builder.setTitle(R.string.update_title_downloading);
        builder.setCancelable(false);

        View v = LayoutInflater.from(mContext).inflate(R.layout.update_view, null);
        // mProgress must be assigned before downloadApk starts, because both the thread and the
        // handler use it.
        mProgress = (ProgressBar) v.findViewById(R.id.progress);

        builder.setView(v);

        // A forced update gets no buttons, and the dialog cannot be cancelled, so it stays up
        // until the download thread dismisses it.
        if (!isForceVersion()) {
            builder.setPositiveButton(R.string.update_background, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showNotify = true;
                }
            });
            builder.setNegativeButton(R.string.update_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancelUpdate = true;
                }
            });
        }

        mDownloadDialog = builder.create();
        mDownloadDialog.show();

        downloadApk();
    }

    private void downloadApk() {
        cancelUpdate = false;
        new downloadApkThread().start();
    }

    /**
     * Streams ver_path into mSavePath/mFilename in 1 KB chunks, replacing any earlier file of that
     * name.
     */
    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                URL url = new URL(mStructUpdate.mBean.data.ver_path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    conn.connect();
                    int length = conn.getContentLength();
                    is = conn.getInputStream();

                    File file = new File(mSavePath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File apkFile = new File(mSavePath, mFilename);
                    if (apkFile.exists())
                        apkFile.delete();
                    apkFile.createNewFile();
                    fos = new FileOutputStream(apkFile);

                    int count = 0;
                    byte buf[] = new byte[1024];

                    // Posted before the first read so the bar shows a starting value at once.
                    mHandler.sendEmptyMessage(DOWNLOAD);
                    do {
                        int numread = is.read(buf);
                        count += numread;
                        // Updates are throttled to moves of more than half a percent. With a bar
                        // max of 100 and a length of 1,000,000, a count of 5,120 gives 0.512
                        // against a stored 0, so one message is sent.
                        if ((float) count / length * 100 - progress > 0.5) {
                            progress = (float) count / length * mProgress.getMax();
                            mHandler.sendEmptyMessage(DOWNLOAD);
                        }
                        // read returns -1 at end of stream, so this is where a complete download
                        // hands off to saveApkInfo and installApk.
                        if (numread <= 0) {
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);
                    if (showNotify)
                        clearNotify();
                } finally {
                    if (fos != null)
                        fos.close();
                    if (is != null)
                        is.close();
                    if (conn != null)
                        conn.disconnect();
                }
            } catch (MalformedURLException e) {
                mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                e.printStackTrace();
            } catch (Exception e) {
                mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                e.printStackTrace();
            }

            mDownloadDialog.dismiss();
        }
    }

    /**
     * Creating the parent directory does not create the file, so a missing APK makes this return
     * without any message.
     */
    private void installApk(String fileName) {
        File apkfile = new File(mSavePath, fileName);
        apkfile.getParentFile().mkdirs();
        if (!apkfile.exists()) {
            return;
        }

        Runtime runtime = Runtime.getRuntime();
        String command1 = "chmod -R 755 " + apkfile.getParentFile().getAbsolutePath();
        try {
            runtime.exec(command1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        mContext.startActivity(i);
        // The activity is finished after the installer is launched, so the user is left in the
        // installer.
        mContext.finish();
    }

    /**
     * Returns true only when it has shown the cached-install dialog. The stored version defaults
     * to 1 and the file name to null, so a first run never matches. For example, a stored 15 with
     * server 15 offers the cached file, while server 16 returns false.
     */
    private boolean checkLastUpdate() {
        boolean updated = false;
        SharedPreferences preferences = mContext.getSharedPreferences("update", Activity.MODE_PRIVATE);
        int lastVersion = preferences.getInt("version", 1);
        String lastName = preferences.getString("filename", null);
        int newVersion = Integer.valueOf(mStructUpdate.mBean.data.version);
        if (newVersion <= lastVersion && lastName != null) {
            File file = new File(mSavePath, lastName);
            if (file.exists() && file.isFile()) {
                installLastApk(lastName);
                updated = true;
            }
        }
        return updated;
    }

    private void installLastApk(final String lastName) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(mContext);
        } else {
            builder = new AlertDialog.Builder(mContext, R.style.UpdateDialog);
        }
        builder.setTitle(R.string.update_title_new_avaliable);
        builder.setMessage(R.string.update_message_last_apk);
        builder.setCancelable(false);
        // "Later" is offered only for an unforced version; "Now" is always present.
        if (!isForceVersion()) {
            builder.setPositiveButton(R.string.update_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                installApk(lastName);
            }
        });
        builder.create().show();
    }

    public void initiativeUpdate() {
        checkUpdate(true);
    }

    /**
     * Waits 3 seconds on a separate thread, then routes the check through the handler with
     * initiativeUpdate false, so finding no update stays silent.
     */
    public void passiveUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(UPDATE_TASK);
            }
        }).start();
    }
}
