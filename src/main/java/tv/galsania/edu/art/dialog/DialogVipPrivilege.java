/*
 * Shows a dialog whose only content is an image loaded from a URL with Universal Image Loader. The
 * constructor keeps the URL. onCreate inflates the layout, centres the window around its content
 * and starts the load. The listener field then puts the loaded bitmap into the view, or shows a
 * network-error toast when the load fails.
 */
package tv.galsania.edu.art.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import tv.galsania.edu.art.R;

/**
 * 功能描述：vip特权显示dialog
 */
public class DialogVipPrivilege extends Dialog {
    /**
     * Image address given at construction; when null, onCreate starts no load at all.
     */
    private String url;
    ImageView imageView;

    public DialogVipPrivilege(Context context, String url) {
        super(context, R.style.Dialog);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vip_privilege_image);
        imageView = (ImageView) findViewById(R.id.vip_privilege_bg);
        // The window is centred, sized to its content and given a transparent background, so only
        // the inflated layout is visible.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, imageView, imageLoadingListener);
        }
    }

    /**
     * Set by a field initializer, which runs during construction, so it already exists when
     * onCreate passes it to displayImage; only the failure and completion callbacks act.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // A failed load is not retried: the network error is shown.
            Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
        }

        // Puts the decoded bitmap on the view the loader hands back.
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ((ImageView) view).setImageBitmap(loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };
}
