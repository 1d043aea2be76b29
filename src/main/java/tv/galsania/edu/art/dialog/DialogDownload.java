package tv.galsania.edu.art.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.HttpUtil;
import tv.galsania.edu.art.util.StorageUtils;

/**
 * Offers the enjoyart app, as the home page's download page does: clicking the button downloads
 * the APK and opens the installer. The download goes on if the dialog is closed.
 */
public class DialogDownload extends Dialog implements View.OnClickListener {

    private TextView mDownload;
    private DownloadTask mTask;

    public DialogDownload(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_download);
        setCancelable(true);
        mDownload = (TextView) findViewById(R.id.download);
        mDownload.setOnClickListener(this);
        mDownload.requestFocus();

        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attr);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void onClick(View v) {
        if (mTask == null) {
            mTask = new DownloadTask();
            mTask.execute();
            mDownload.setText(R.string.download_downloading);
        }
    }

    private class DownloadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            File dir = StorageUtils.getCacheDirectory(getContext(), CommonUtil.getTempFolderName());
            File file = new File(dir, "enjoyart.apk");
            if (file.exists())
                file.delete();
            try {
                String urlString = HttpUtil.redirect(CommonUtil.getDownloadArtUrl());
                InputStream is = new URL(urlString).openConnection().getInputStream();
                OutputStream os = new FileOutputStream(file);
                byte[] bs = new byte[1024];
                int len;
                while ((len = is.read(bs)) != -1) {
                    os.write(bs, 0, len);
                }
                os.close();
                is.close();
                return file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String filePath) {
            mTask = null;
            mDownload.setText(R.string.download_enjoyart);
            if (filePath != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
                getContext().startActivity(intent);
            }
        }
    }
}
