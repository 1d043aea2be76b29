/*
 * A single download button that hands clicks to the hosting MainActivity and keeps its label in
 * step with download broadcasts. While the view is attached, a receiver listens for one named
 * action and reads the activity's current DownloadTask to choose between the downloading label and
 * the idle label. The view expects its Context to be a MainActivity, because both the click and
 * the receiver cast to it.
 */
package tv.galsania.edu.art.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.MainActivity;

public class ScrollerDownload extends ScrollerChild implements View.OnClickListener, View.OnFocusChangeListener{

    public ScrollerDownload(Context context) {
        this(context, null);
    }

    public ScrollerDownload(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollerDownload(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context){
        View view = inflate(context, R.layout.layout_download, this);

        initControls(view);
    }

    TextView mDownload;

    private void initControls(View view) {
        mDownload = (TextView) view.findViewById(R.id.download);
        mDownload.setOnClickListener(this);
        mDownload.setOnFocusChangeListener(this);

        // If this view already holds focus during construction, the focus moves onto the button.
        if(hasFocus()){
            mDownload.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)getContext()).download();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The receiver is registered here and unregistered in onDetachedFromWindow, so each attach
        // is paired with one detach.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.galsania.edu.art.download_enjoyart");

        getContext().registerReceiver(mDownloadReceiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(mDownloadReceiver);

        super.onDetachedFromWindow();
    }

    /**
     * Shows the downloading label only while a task exists and reports mIsDownloading; a null task
     * falls back to the idle label.
     */
    BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("tv.galsania.edu.art.download_enjoyart")){
                MainActivity.DownloadTask task = ((MainActivity)getContext()).mTask;
                mDownload.setText((task != null && task.mIsDownloading) ? R.string.download_downloading : R.string.download_enjoyart);
            }
        }
    };

    /**
     * Gaining focus plays a 150 ms scale up to 105% followed by a 150 ms scale back to 100%.
     * Losing focus needs no handling because the button is already back at normal size.
     */
    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        if(hasFocus){
            ViewCompat.animate(v).scaleX(1.05f).scaleY(1.05f).setDuration(150).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).setDuration(150).withEndAction(null).start();
                }
            }).start();
        }
    }


}
