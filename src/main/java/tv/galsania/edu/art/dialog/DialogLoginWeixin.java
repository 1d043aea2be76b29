/*
 * Shows a login QR code in a dialog. When the image view has no drawable at creation, QrcodeTask
 * shows a spinner, resolves a redirected URL built from the session id on a background thread,
 * loads the bitmap synchronously and then swaps the spinner for the image. The image is recycled
 * when the dialog leaves the window.
 */
package tv.galsania.edu.art.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.util.CommonMethod;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.util.HttpUtil;

public class DialogLoginWeixin extends Dialog {

	ImageView mQrcode;
	ProgressBar mWait;

	public DialogLoginWeixin(Context context) {
		super(context, R.style.Dialog);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_login_weixin);
		mQrcode = (ImageView)findViewById(R.id.qrcode);
		mWait = (ProgressBar)findViewById(R.id.wait);
		setCancelable(true);

		WindowManager.LayoutParams attr = getWindow().getAttributes();
		attr.gravity = Gravity.CENTER;
		attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
		attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(attr);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// Skips the download when an image is already set.
		if (mQrcode.getDrawable() == null)
		{
			new QrcodeTask().execute();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		// Releases the image before the superclass handles detachment.
		CommonMethod.recycleView(mQrcode);
		super.onDetachedFromWindow();
	}

	class QrcodeTask extends AsyncTask<Void, Integer, Bitmap>{

		@Override
		protected void onPreExecute() {
			mWait.setVisibility(View.VISIBLE);
			mQrcode.setVisibility(View.INVISIBLE);
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			String url = null;
			// The loop tries up to four times in all: the first call plus three retries while the
			// decrement stays positive, with no pause between them.
			int i = 3;
			// retry resolving the qrcode url a few times before giving up
			while((url = HttpUtil.redirect(CommonUtil.getLoginWeixinAndFollowUrl(
					GlobalData.getInstance().getSessionInfo().getSessionId()))) == null
					&& i-->0)
			{
			}
			// If all tries fail, no image load is attempted and the result is null.
			return url == null ? null : ImageLoader.getInstance().loadImageSync(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// On failure the spinner stays visible and the image stays hidden.
			if (result != null)
			{
				mWait.setVisibility(View.INVISIBLE);
				mQrcode.setVisibility(View.VISIBLE);
				mQrcode.setImageBitmap(result);
			}
		}
	}
}
