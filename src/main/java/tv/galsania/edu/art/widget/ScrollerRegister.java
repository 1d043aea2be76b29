/*
 * Drives a phone-number registration form with three fields (phone, password, verification code),
 * a send-code button with a countdown, and a fading tip label for errors. The fields start with no
 * input type, so no keyboard opens until a field is clicked; losing focus turns them off again,
 * and the phone field then starts a server check on the number. Registering validates the fields
 * in a fixed order and sends one request. The result listener only acts on that request: success
 * finishes the host Activity with RESULT_OK, and failure shows the server message. Listeners are
 * added when the view is attached and removed when it is detached, where pending tip and countdown
 * messages are also cancelled.
 */
package tv.galsania.edu.art.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructCheckUsername;
import tv.galsania.edu.art.struct.impl.StructRecent;
import tv.galsania.edu.art.struct.impl.StructRegisterByPhone;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.struct.impl.StructVerifyCode;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.CommonMethod;
import tv.galsania.edu.art.util.GlobalData;

public class ScrollerRegister extends ScrollerChild implements View.OnClickListener {

	ImageView mQrcode;

	EditText mPhone;

	EditText mPassword;

	EditText mVerify;

	TextView mRegister;

	TextView mSendCode;

	TextView mTip;

	/**
	 * Seconds left before the send-code button is restored; set to 60 on each send and lowered by
	 * one per handler tick.
	 */
	private int mWaitSeconds;

	LoadingView mLoading;

	View mContent;
	private StructRegisterByPhone mStructRegister = new StructRegisterByPhone();

	private StructVerifyCode mStructVerifyCode = new StructVerifyCode();

	/**
	 * Only its error state is read, through isResultError() in doRegister and in the send-code
	 * branch; its results do not reach the listener below.
	 */
	private StructCheckUsername mStructCheckUsername = new StructCheckUsername();

	StructRecent mStructRecent = GlobalData.getInstance().getStructRecent();

	StructUserDetail mStructUserDetail = GlobalData.getInstance().getUserDetail();

	/**
	 * Shared by all three request objects, but only the register request is handled; results from
	 * the code and username requests fall through without effect.
	 */
	private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {

		@Override
		public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String msg) {
			if (struct == mStructRegister) {
				if (result == StructStatusBase.StructResult.Success) {
					((Activity) ScrollerRegister.this.getContext()).setResult(Activity.RESULT_OK);
					((Activity) ScrollerRegister.this.getContext()).finish();
					// After the Activity is finished, the recent and user-detail data are
					// requested again.
					mStructRecent.request();
					mStructUserDetail.request();
				}
				else {
					// Reverses the loading state set in doRegister, so the user can correct the
					// input shown under the tip.
					mLoading.setHidden();
					mContent.setVisibility(View.VISIBLE);
					showTip(mPhone, msg);
				}
			}
		}
	};

	public ScrollerRegister(Context context) {
		this(context, null);
	}

	public ScrollerRegister(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollerRegister(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		View root = inflate(getContext(), R.layout.layout_register, this);

		mQrcode = (ImageView) root.findViewById(R.id.qrcode);
		mPhone = (EditText) root.findViewById(R.id.register_phone);
		mPassword = (EditText) root.findViewById(R.id.register_password);
		mVerify = (EditText) root.findViewById(R.id.code);
		mRegister = (TextView) root.findViewById(R.id.register);
		mSendCode = (TextView) root.findViewById(R.id.send_code);

		mLoading = (LoadingView) root.findViewById(R.id.loading);
		mContent = root.findViewById(R.id.content);

		mTip = (TextView) root.findViewById(R.id.tip);
		// The tip stays VISIBLE at alpha 0, so it keeps its measured height; showTip reads that
		// height to place it.
		mTip.setVisibility(View.VISIBLE);
		ViewCompat.setAlpha(mTip, 0);

		// TYPE_NULL keeps the soft keyboard closed on focus; onClick sets the real input type when
		// a field is tapped.
		mPhone.setInputType(InputType.TYPE_NULL);
		mPassword.setInputType(InputType.TYPE_NULL);
		mVerify.setInputType(InputType.TYPE_NULL);

		mPhone.setOnClickListener(this);
		mPassword.setOnClickListener(this);
		mVerify.setOnClickListener(this);

		mPhone.setOnFocusChangeListener(mOnFocusChangeListener);
		mPassword.setOnFocusChangeListener(mOnFocusChangeListener);
		mVerify.setOnFocusChangeListener(mOnFocusChangeListener);

		mPhone.addTextChangedListener(mTextWatcher);
		mPassword.addTextChangedListener(mTextWatcher);
		mVerify.addTextChangedListener(mTextWatcher);

		mRegister.setOnClickListener(this);
		mSendCode.setOnClickListener(this);
	}

	@Override
	protected int initPageWidth() {
		// Screen width minus a gap and the arrows width gives this page's width in pixels.
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth() - getResources().getDimensionPixelOffset(R.dimen.gap_huge)
				- getResources().getDimensionPixelOffset(R.dimen.login_arrows_width);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Loads the registration QR code image when attached; onDetachedFromWindow recycles it.
		HttpServer.setQrcodeRegister(getContext(), mQrcode);
		mStructRegister.addOnResultListener(mOnResultListener);
		mStructVerifyCode.addOnResultListener(mOnResultListener);
		mStructCheckUsername.addOnResultListener(mOnResultListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		CommonMethod.recycleView(mQrcode);
		mStructRegister.removeOnResultListener(mOnResultListener);
		mStructVerifyCode.removeOnResultListener(mOnResultListener);
		mStructCheckUsername.removeOnResultListener(mOnResultListener);

		// Pending hide callbacks are removed before detaching so no tip animation runs on a
		// detached view; so is the send-code countdown's next tick.
		mTip.removeCallbacks(mHide);
		mHandler.removeMessages(0);

		super.onDetachedFromWindow();
	}

	private void showTip(View view, int id) {
		showTip(view, getResources().getString(id));
	}

	/**
	 * Moves the tip so that its bottom lines up with the top of the given field, then fades it in
	 * over 500 ms.
	 */
	private void showTip(View view, String str) {
		ViewCompat.setAlpha(mTip, 0);
		ViewCompat.setTranslationY(mTip, view.getTop() - mTip.getMeasuredHeight());
		mTip.setText(str);
		ViewCompat.animate(mTip).alpha(1).setDuration(500).start();

		// Each call queues its own hide after 5 s, and typing in any field hides the tip sooner
		// through mTextWatcher.
		mTip.postDelayed(mHide, 5000);
	}

	private void hideTip() {
		ViewCompat.animate(mTip).alpha(0).setDuration(500).start();
	}

	private Runnable mHide = new Runnable() {

		@Override
		public void run() {
			hideTip();
		}
	};

	/**
	 * Any edit in the three fields fades out the tip, so a message never stays up over corrected
	 * input.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			hideTip();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@SuppressWarnings("unused")
	private TextView.OnEditorActionListener mOnEditActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (v == mPhone && actionId == EditorInfo.IME_ACTION_NEXT) {
				mPassword.requestFocus();
			}
			else if (v == mPassword && actionId == EditorInfo.IME_ACTION_NEXT) {
				mVerify.requestFocus();
			}
			else if (v == mVerify && actionId == EditorInfo.IME_ACTION_DONE) {
				// 注册
				doRegister();
			}
			// Returning false lets the default editor-action handling still run after the focus
			// change.
			return false;
		}
	};

	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The check runs on each blur of the phone field, even with empty or short text;
			// doRegister later reads its result.
			if (v == mPhone && !hasFocus) {
				// 验证手机号是否已被注册
				String phone = mPhone.getText().toString();
				mStructCheckUsername.setPhone(phone);
				mStructCheckUsername.request();
			}
			// Turning the input type back to TYPE_NULL closes text input; the password mask is set
			// again afterwards so the password field stays hidden.
			if (!hasFocus && v instanceof EditText) {
				((EditText) v).setInputType(InputType.TYPE_NULL);
				mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		}
	};

	/**
	 * Checks run in order and stop at the first failure, which shows a tip and focuses that field.
	 * Example: phone "1380013800" has 10 characters, so it fails the length check, and the
	 * password is not checked.
	 */
	private void doRegister() {
		// 注册
		String phone = mPhone.getText().toString();
		String password = mPassword.getText().toString();
		String verify = mVerify.getText().toString();

		if (phone.isEmpty()) {
			// 手机号不能为空
			showTip(mPhone, R.string.login_tip_empty_phone);
			mPhone.requestFocus();
		}
		else if (phone.length() != 11) {
			// 输入的手机号有误！
			showTip(mPhone, R.string.login_tip_wrong_phone);
			mPhone.requestFocus();
		}
		else if (mStructCheckUsername.isResultError()) {
			// 手机号已被注册
			showTip(mPhone, R.string.login_tip_exist_phone);
			mPhone.requestFocus();
		}
		else if (password.isEmpty()) {
			// 密码不能为空
			showTip(mPassword, R.string.login_tip_empty_password);
			mPassword.requestFocus();
		}
		else if (password.length() < 6 || password.length() > 16) {
			// 密码长度必须为6-16位
			showTip(mPassword, R.string.login_tip_wrong_password);
			mPassword.requestFocus();
		}
		else if (verify.isEmpty()) {
			// 验证码不能为空
			showTip(mVerify, R.string.login_tip_empty_code);
			mVerify.requestFocus();
		}
		else {
			// 注册
			mStructRegister.setRegisterInfo(phone, password, verify);
			mStructRegister.request();
			// The loading view stays until the listener hides it on failure; on success the
			// Activity finishes instead.
			mLoading.setLoading(R.string.login_registering);
			StatisticHelper.onRegister(getContext(), StatisticHelper.LoginRegisterType.ByKeybord);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mRegister) {
			doRegister();
		}
		else if (v == mSendCode) {
			String phone = mPhone.getText().toString();
			if (phone.isEmpty()) {
				showTip(mPhone, R.string.login_tip_empty_phone);
				mPhone.requestFocus();
			}
			else if (phone.length() != 11 || phone.charAt(0) != '1') {
				showTip(mPhone, R.string.login_tip_wrong_phone);
				mPhone.requestFocus();
			}
			else {
				// 发送验证码
				if (mStructCheckUsername.isResultError()) {
					// 手机号已被注册
					showTip(mPhone, R.string.login_tip_exist_phone);
				}
				else {
					mStructVerifyCode.setPhone(phone);
					mStructVerifyCode.request();
					// With 60, the first tick at once shows 59, and the label counts down to 0
					// over about a minute before resetting.
					mWaitSeconds = 60;
					mHandler.sendEmptyMessage(0);
					mVerify.requestFocus();
					// The button stays unfocusable for the whole countdown; the final tick makes
					// it focusable again.
					mSendCode.setFocusable(false);
					Toast.makeText(getContext(), R.string.login_code_sent, Toast.LENGTH_SHORT).show();
					StatisticHelper.onSendVerifyCode(getContext(), StatisticHelper.LoginRegisterType.ByKeybord);
				}
			}
		}
		else if (v == mPhone) {
			// Turns on phone-number input for this field only, opens the keyboard, and puts the
			// cursor at the end of the current text.
			mPhone.setInputType(InputType.TYPE_CLASS_PHONE);
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mPhone, 0);
			CharSequence text = mPhone.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
		}
		else if (v == mPassword) {
			mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mPassword, 0);
			CharSequence text = mPassword.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
		}
		else if (v == mVerify) {
			// Only a variation flag is set here, without a class flag.
			mVerify.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mVerify, 0);
			CharSequence text = mVerify.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
		}
	}

	/**
	 * Message 0 is the only one handled; each tick posts the next one a second later until the
	 * count reaches zero.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (mWaitSeconds > 0) {
					--mWaitSeconds;
					mSendCode.setText(getContext().getString(R.string.login_send_again, mWaitSeconds));
					mHandler.sendEmptyMessageDelayed(0, 1000);
				}
				else {
					// Restores the normal send-code label once the count is used up.
					mSendCode.setText(getContext().getString(R.string.login_send_code));
					mSendCode.setFocusable(true);
				}
			}
		};
	};
}
