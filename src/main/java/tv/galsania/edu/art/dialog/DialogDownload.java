package tv.galsania.edu.art.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.MainActivity;

/**
 * Offers the enjoyart app as the home page's download page does: the button starts MainActivity's
 * download task, which opens the installer when the APK is in, and closes the dialog.
 */
public class DialogDownload extends Dialog implements View.OnClickListener {

    public DialogDownload(Context context) {
        // R.style.Dialog gives the window its look; the content comes from layout_download.
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_download);
        findViewById(R.id.download).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The task runs on after dismiss(), so closing the dialog does not cancel the download.
        new MainActivity.DownloadTask(getContext()).execute();
        dismiss();
    }
}
