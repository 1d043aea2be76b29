/*
 * Runs a top-up dialog that turns an entered amount into an Alipay or Weixin payment order, shows
 * that order's QR code and polls the order until it is paid. A click on a method sets the amount
 * on its StructCharge and may request an order. The shared mOnResultListener gets every reply,
 * loads the QR image through resetData, and queues mQueryResult on mHandler, which queries each
 * created order until one reports paid. Listeners are added in show() and removed in dismiss(),
 * which also stops polling and reports onSuccess with the paid method's query, type and amount, or
 * onCancel. The account line and balance come from the shared user detail.
 */
package tv.galsania.edu.art.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DecimalFormat;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.base.StructStatusBase.OnResultListener;
import tv.galsania.edu.art.struct.base.StructStatusBase.StructResult;
import tv.galsania.edu.art.struct.impl.StructCharge;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;

public class DialogCharge extends Dialog implements View.OnClickListener
{
	/**
	 * Flip states kept in the tag of each method's top view; a null tag counts as STATE_OFF.
	 */
	private static final int               STATE_ON         = 1;
	private static final int               STATE_OFF        = 2;
	private static final int               STATE_TURNING_ON = 3;
	private static final int               STATE_TURNING_OFF = 4;
	private ImageView                      mQrcodeAlipay;
	private ImageView                      mQrcodeWeixin;
	private TextView                       mTxtAccount;
	private TextView                       mTxtBalance;
	private TextView                       mPayMethod;
	private EditText                       mEditPrice;
	private ProgressBar                    mWaitAlipay;
	private ProgressBar                    mWaitWeixin;
	private View                           mPayByAlipay;
	private View                           mPayByWeixin;
	private View                           mTopAlipay;
	private View                           mBottomAlipay;
	private View                           mTopWeixin;
	private View                           mBottomWeixin;
	private View                           mIconWeixin;
	private OnChargeResultListener         mOnChargeResultListener;
	private int                            mAmount;
	/**
	 * Stays 0 until a query reports payment, then becomes 1 for Alipay or 2 for Weixin; dismiss()
	 * picks the callback from it.
	 */
	private int                            mSuccess;

	/**
	 * One query struct per method, each given the order id of its own StructCharge once that order
	 * is created.
	 */
	private StructQueryOrder               mStructQueryOrderAlipay = new StructQueryOrder();
	private StructQueryOrder               mStructQueryOrderWeixin = new StructQueryOrder();

	/**
	 * Shared user-detail instance from GlobalData; this dialog only adds and removes its listener
	 * around show and dismiss.
	 */
	private StructUserDetail               mStructUserDetail = GlobalData.getInstance().getUserDetail();

	private int mCurrentPay = 0;

	private ImageLoadingListener           mImageLoadingListenerAlipay = new ImageLoadingListener()
	{
		@Override
		public void onLoadingStarted (String s, View view)
		{

		}

		@Override
		public void onLoadingFailed (String s, View view, FailReason failReason)
		{
			// A failed load is not retried: the network error is shown, and the spinner stays.
			Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onLoadingComplete (String s, View view, Bitmap bitmap)
		{
			mQrcodeAlipay.setImageBitmap(bitmap);
			// The spinner is hidden and the code shown only once the bitmap has arrived.
			mWaitAlipay.setVisibility(View.INVISIBLE);
			mQrcodeAlipay.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingCancelled (String s, View view)
		{
		}
	};
	private ImageLoadingListener           mImageLoadingListenerWeixin = new ImageLoadingListener()
	{
		@Override
		public void onLoadingStarted (String s, View view)
		{

		}

		@Override
		public void onLoadingFailed (String s, View view, FailReason failReason)
		{
			Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onLoadingComplete (String s, View view, Bitmap bitmap)
		{
			mQrcodeWeixin.setImageBitmap(bitmap);
			mWaitWeixin.setVisibility(View.INVISIBLE);
			mQrcodeWeixin.setVisibility(View.VISIBLE);
			// The Weixin side also reveals an icon over its code, which resetData hid while the
			// order was loading.
			mIconWeixin.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingCancelled (String s, View view)
		{
		}
	};
	/**
	 * Holds the pending mQueryResult run; each reschedule clears it first, so at most one poll is
	 * waiting.
	 */
	private Handler                        mHandler = new Handler();
	private OnResultListener               mOnResultListener               = new OnResultListener()
	{
		@Override
		public void onResult (StructStatusBase struct, StructResult result, String reason)
		{
			if (struct == mStructPayByAlipay)
			{
				// resetData(false) only acts on the struct's state. After success it loads the QR
				// image; after an error it says the payment failed, and a click asks again.
				resetData(false);

				if (result == StructResult.Success)
				{
					// The created order's id is what the later status queries send; the first
					// query waits 5000 ms.
					mStructQueryOrderAlipay.setId (mStructPayByAlipay.mBean.data.order_id);
					mHandler.removeCallbacksAndMessages(null);
					mHandler.postDelayed(mQueryResult, 5000);
				}
			}
			else if (struct == mStructPayByWeixin)
			{
				resetData(true);

				if (result == StructResult.Success)
				{
					mStructQueryOrderWeixin.setId(mStructPayByWeixin.mBean.data.order_id);
					mHandler.removeCallbacksAndMessages(null);
					mHandler.postDelayed(mQueryResult, 5000);
				}
			}
			else if (struct == mStructQueryOrderAlipay || struct == mStructQueryOrderWeixin)
			{
				int status = 0;

				try
				{
					// A missing or non-numeric status leaves 0 and is treated as unpaid.
					status = Integer.valueOf(((StructQueryOrder)struct).mBean.data.order_status);
				}
				catch (Exception e){}

				// 4 is the only status treated as paid. Polling goes on every 2000 ms until then
				// or until dismiss() clears the handler. When both methods are polled, each reply
				// replaces the run the other queued, so one run follows per round.
				if (status == 4)
				{
					//支付成功
					mSuccess = struct == mStructQueryOrderAlipay ? 1 : 2;
					dismiss();
				}
				else
				{
					//尚未支付成功，继续查询
					mHandler.removeCallbacks(mQueryResult);
					mHandler.postDelayed(mQueryResult, 2000);
				}
			}
			else if (struct == mStructUserDetail)
			{
				// A user-detail reply, success or error, re-runs resetUserDetail, which either
				// shows the data or requests it again.
				resetUserDetail();
			}
		}
	};

	private Runnable                       mQueryResult = new Runnable()
	{
		@Override
		public void run()
		{
			// Only methods whose StructCharge holds a new order are queried, so both are queried
			// when orders exist for both.
			if (mStructPayByAlipay.isNew())
			{
				mStructQueryOrderAlipay.request();
			}

			if (mStructPayByWeixin.isNew())
			{
				mStructQueryOrderWeixin.request();
			}
		}
	};

	private StructCharge                   mStructPayByAlipay;
	private StructCharge                   mStructPayByWeixin;

	public DialogCharge(Context context)
	{
		super(context, R.style.Dialog);
		mStructPayByAlipay = new StructCharge(false);
		mStructPayByWeixin = new StructCharge(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_charge);
		setCancelable(true);

		mQrcodeAlipay = (ImageView) findViewById(R.id.code_alipay);
		mQrcodeWeixin = (ImageView) findViewById(R.id.code_weixin);
		mTxtAccount = (TextView) findViewById(R.id.account);
		mTxtBalance = (TextView) findViewById(R.id.balance);
		mEditPrice = (EditText) findViewById(R.id.price);
		mWaitAlipay = (ProgressBar) findViewById(R.id.wait_alipay);
		mWaitWeixin = (ProgressBar) findViewById(R.id.wait_weixin);
		mPayByAlipay = findViewById(R.id.pay_by_alipay);
		mPayByWeixin = findViewById(R.id.pay_by_weixin);
		mTopAlipay = findViewById(R.id.top_alipay);
		mBottomAlipay = findViewById(R.id.bottom_alipay);
		mTopWeixin = findViewById(R.id.top_weixin);
		mBottomWeixin = findViewById(R.id.bottom_weixin);
		mPayMethod = (TextView) findViewById(R.id.method);
		mIconWeixin = findViewById(R.id.icon_weixin);

		mPayByAlipay.setOnClickListener(this);
		mPayByWeixin.setOnClickListener(this);

		mTxtAccount.setText(getContext().getResources().getString(R.string.pay_account));
		mTxtBalance.setText(getContext().getResources().getString(R.string.pay_balance_label));

		int color = getContext().getResources().getColor(R.color.orange);
		String textStr = getContext().getResources().getString(R.string.pay_method_charge);
		SpannableString spannable = new SpannableString(textStr);
		// The two coloured spans use fixed character offsets (6 to 11 and 14 to 16, end exclusive)
		// into the pay_method_charge string, so rewording that string means moving them.
		spannable.setSpan(new ForegroundColorSpan(color), 6, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(color), 14, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mPayMethod.setText(spannable);
		mEditPrice.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps at most two digits after the dot. For example, "1.234" has three digits
				// after the dot at index 1, so it becomes "1.23". setText fires this watcher
				// again, and the shorter text passes.
				if (s.toString().contains(".")) {
					if (s.length() - 1 - s.toString().indexOf(".") > 2) {
						s = s.toString().subSequence(0,
								s.toString().indexOf(".") + 3);
						mEditPrice.setText(s);
						mEditPrice.setSelection(s.length());
					}
				}
				// A lone "." becomes "0." with the cursor after the dot.
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					mEditPrice.setText(s);
					mEditPrice.setSelection(2);
				}

				// A leading zero may only be followed by a dot, e.g. "05" is cut back to "0",
				// while "0.5" stays.
				if (s.toString().startsWith("0")
						&& s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						mEditPrice.setText(s.subSequence(0, 1));
						mEditPrice.setSelection(1);
						return;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mEditPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On leaving the field, text that is empty, unparsable or equal to zero, such as
				// "0.00", is replaced with "1".
				if (!hasFocus) {
					double count = 0;
					try {
						count = Double.valueOf(mEditPrice.getText().toString());
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					if (count == 0) {
						mEditPrice.setText("1");
					}
				}
			}
		});

		WindowManager.LayoutParams attr = getWindow().getAttributes();
		attr.gravity = Gravity.CENTER;
		attr.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(attr);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void show()
	{
		super.show();
		mStructPayByAlipay.addOnResultListener(mOnResultListener);
		mStructPayByWeixin.addOnResultListener(mOnResultListener);
		mStructQueryOrderAlipay.addOnResultListener(mOnResultListener);
		mStructQueryOrderWeixin.addOnResultListener (mOnResultListener);
		mStructUserDetail.addOnResultListener(mOnResultListener);
		// Fills the account line now, or requests user detail, whose reply comes back through
		// mOnResultListener.
		resetUserDetail();
		mEditPrice.requestFocus();
	}

	@Override
	public void dismiss ()
	{
		// Clearing the handler first means no queued status query is sent after the dialog closes.
		mHandler.removeCallbacksAndMessages(null);
		mStructPayByAlipay.removeOnResultListener(mOnResultListener);
		mStructPayByWeixin.removeOnResultListener(mOnResultListener);
		mStructQueryOrderAlipay.removeOnResultListener(mOnResultListener);
		mStructQueryOrderWeixin.removeOnResultListener(mOnResultListener);
		mStructUserDetail.removeOnResultListener(mOnResultListener);
		super.dismiss();

		if (mOnChargeResultListener != null)
		{
			if (mSuccess == 1)
			{
				// The amount reported is the one held by the paid method's StructCharge, not the
				// field's current text.
				mOnChargeResultListener.onSuccess(mStructQueryOrderAlipay, StatisticHelper.PayType.ByAlipay, mStructPayByAlipay.getAmount());
			}
			else if (mSuccess == 2)
			{
				mOnChargeResultListener.onSuccess(mStructQueryOrderWeixin, StatisticHelper.PayType.ByWeixin, mStructPayByWeixin.getAmount());
			}
			else
			{
				mOnChargeResultListener.onCancel();
			}
		}
	}

	private void resetUserDetail()
	{
		// User detail that is lazy or failed is requested first, and the text is filled in when
		// the reply arrives.
		if (mStructUserDetail.isLazy() || mStructUserDetail.isError())
		{
			mStructUserDetail.request();
		}
		else
		{
			String username = null;
			int loginType = DataStore.getInstance().getLoginType();
			if(loginType == 1){
				username = DataStore.getInstance().getLastUsername();
				// An 11-character username keeps its first 3 and last 4 characters, e.g.
				// "abcdefghijk" shows as "abc****hijk".
				if (username.length() == 11) {
					username = username.substring(0, 3) + "****" + username.substring(7, 11);
				}
			}else if(loginType == 2){
				username = DataStore.getInstance().getLastNickname();
			}

			mTxtAccount.setText(getContext().getResources().getString(R.string.pay_account) + username);
			// The money string is shown with at most two decimals and no trailing zeros, e.g.
			// "12.50" shows 12.5 and "7.00" shows 7.
			mTxtBalance.setText(getContext().getResources().getString(R.string.pay_balance, new DecimalFormat("#.##").format(Double.valueOf(mStructUserDetail.mBean.data.money))));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mPayByAlipay) {
			mCurrentPay = 1;
			// The amount is parsed as an integer; the layout's field takes at most six digits.
			mAmount = Integer.parseInt(mEditPrice.getText().toString());
			mStructPayByAlipay.setAmount(mAmount);
			// A click while this method's order is new or being fetched sends no new request, so
			// the existing order and its QR code are kept.
			if (!mStructPayByAlipay.isNew() && !mStructPayByAlipay.isFetching()) {
				mStructPayByAlipay.request();
			}
			// The chosen method flips to its bottom face and the other flips back to its top.
			turnOn(mTopAlipay, mBottomAlipay);
			turnOff(mTopWeixin, mBottomWeixin);
		}
		else if (v == mPayByWeixin) {
			mCurrentPay = 2;
			mAmount = Integer.parseInt(mEditPrice.getText().toString());
			mStructPayByWeixin.setAmount(mAmount);
			if (!mStructPayByWeixin.isNew() && !mStructPayByWeixin.isFetching()) {
				mStructPayByWeixin.request();
			}
			turnOff(mTopAlipay, mBottomAlipay);
			turnOn(mTopWeixin, mBottomWeixin);
		}
	}

	private void turnOn (final View top, final View bottom)
	{
		int state;
		// No tag yet means the panel has never turned and starts off.
		if (top.getTag() == null) {
			state = STATE_OFF;
		}else{
			state = (Integer) top.getTag();
		}

		// Clicks during or after turning on do nothing; a turn-off in progress is cancelled and
		// replaced.
		if (state == STATE_TURNING_ON || state == STATE_ON) {
			return;
		}
		ViewCompat.animate(top).cancel();
		ViewCompat.animate(bottom).cancel();
		top.setTag(STATE_TURNING_ON);
		top.setVisibility(View.VISIBLE);
		bottom.setVisibility(View.INVISIBLE);
		ViewCompat.setRotationY(top, 0);
		// The flip has two 150 ms halves. The top face turns edge-on to 90 degrees, then the
		// bottom face turns from -90 to 0, and only then is the state STATE_ON.
		ViewCompat.animate(top).rotationY(90).setDuration(150).withEndAction(new Runnable() {
			@Override
			public void run()
			{
				top.setVisibility(View.INVISIBLE);
				bottom.setVisibility(View.VISIBLE);
				ViewCompat.setRotationY(bottom, -90);
				ViewCompat.animate(bottom).rotationY(0).setDuration(150).withEndAction(new Runnable() {
					@Override
					public void run()
					{
						top.setTag(STATE_ON);
					}
				}).start();
			}
		}).start();
	}

	private void turnOff (final View top, final View bottom)
	{
		int state;
		if (top.getTag() == null) {
			state = STATE_OFF;
		}else{
			state = (Integer) top.getTag();
		}
		if (state == STATE_TURNING_OFF || state == STATE_OFF) {
			return;
		}

		ViewCompat.animate(top).cancel();
		ViewCompat.animate(bottom).cancel();
		top.setTag(STATE_TURNING_OFF);
		// Starts from the turned-on look, with the bottom face showing, whatever point a cancelled
		// turn-on had reached.
		top.setVisibility(View.INVISIBLE);
		bottom.setVisibility(View.VISIBLE);
		ViewCompat.setRotationY(bottom, 0);
		// Mirrors turnOn: the bottom turns to 90 degrees, then the top turns from -90 to 0, and
		// only then is the state STATE_OFF.
		ViewCompat.animate(bottom).rotationY(90).setDuration(150).withEndAction(new Runnable() {
			@Override
			public void run()
			{
				top.setVisibility(View.VISIBLE);
				bottom.setVisibility(View.INVISIBLE);
				ViewCompat.setRotationY(top, -90);
				ViewCompat.animate(top).rotationY(0).setDuration(150).withEndAction(new Runnable() {
					@Override
					public void run()
					{
						top.setTag(STATE_OFF);
					}
				}).start();
			}
		}).start();
	}

	//请求订单，或在订单已生成时加载二维码
	private void resetData(boolean isWeiXin){
		if (isWeiXin) {
			// Lazy means no order yet, so the spinner replaces the code and the order is
			// requested. Its reply calls resetData again, which then loads the QR image.
			if (mStructPayByWeixin.isLazy())
			{
				mWaitWeixin.setVisibility(View.VISIBLE);
				mQrcodeWeixin.setVisibility(View.INVISIBLE);
				mIconWeixin.setVisibility(View.INVISIBLE);
				mStructPayByWeixin.request();
			}
			else if (mStructPayByWeixin.isNew())
			{
				ImageLoader.getInstance().loadImage(mStructPayByWeixin.mBean.data.qrcode, mImageLoadingListenerWeixin);
			}
			else if (mStructPayByWeixin.isError())
			{
				Toast.makeText(getContext(), R.string.pay_fail, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (mStructPayByAlipay.isLazy()) {
				mWaitAlipay.setVisibility(View.VISIBLE);
				mQrcodeAlipay.setVisibility(View.INVISIBLE);
				mStructPayByAlipay.request();
			} else if (mStructPayByAlipay.isNew()) {
				ImageLoader.getInstance().loadImage(mStructPayByAlipay.mBean.data.qrcode, mImageLoadingListenerAlipay);
			} else if (mStructPayByAlipay.isError()) {
				Toast.makeText(getContext(), R.string.pay_fail, Toast.LENGTH_SHORT).show();
			}
		}

	}

	public void setOnChargeResultListener (OnChargeResultListener l)
	{
		mOnChargeResultListener = l;
	}

	/**
	 * Called from dismiss(): onSuccess after a paid order, onCancel for every other close,
	 * including one while an order is still unpaid.
	 */
	public interface OnChargeResultListener
	{
		void onSuccess (StructQueryOrder struct, StatisticHelper.PayType payType, int amount);
		void onCancel ();
	}
}
