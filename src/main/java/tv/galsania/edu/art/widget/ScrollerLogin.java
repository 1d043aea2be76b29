/*
 * Shows a login page inside the paging layout: a QR code, phone and password fields, a scan-login
 * dialog button, and animated arrows with an indicator. doLogin checks the typed phone and
 * password and sends them through mStructLogin. While the scan dialog is open, mWeixinCheck polls
 * mStructLoginCheck every two seconds. Both requests report to one result listener, which on
 * success finishes the activity with RESULT_OK and requests recent and user data again, and on a
 * failed login shows a fading tip. Listeners are registered on attach; on detach they are removed,
 * along with pending callbacks and animations.
 */
package tv.galsania.edu.art.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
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

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.dialog.DialogLoginWeixin;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructLoginCheck;
import tv.galsania.edu.art.struct.impl.StructRecent;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.CommonMethod;
import tv.galsania.edu.art.util.GlobalData;

public class ScrollerLogin extends ScrollerChild implements View.OnClickListener, View.OnFocusChangeListener {
	ImageView mQrcode;
	EditText mPhone;
	EditText mPassword;
	TextView mLogin;
	TextView mLoginWeixin;
	
	TextView mIndicator;
	ImageView mArrowLeft;
	ImageView mArrowRight;
	View mArrows;
	private ObjectAnimator mAnimatorLeft;
	private ObjectAnimator mAnimatorRight;
	
	// tip
	TextView mTip;
	
	LoadingView mLoading;
	View mContent;
	
	StructLogin mStructLogin = new StructLogin();
	StructLoginCheck mStructLoginCheck = new StructLoginCheck();
	/**
	 * Both structs come from GlobalData when the view is built and are requested again after any
	 * successful login.
	 */
	StructRecent mStructRecent = GlobalData.getInstance().getStructRecent();
	StructUserDetail mStructUserDetail = GlobalData.getInstance().getUserDetail();
	
	private Handler mHandler = new Handler();
	// True while the scan login dialog shows; only then does a failed check poll again.
	private boolean mWeixinShowing;
	/**
	 * Posted two seconds after the dialog opens, and again after each failed check while the
	 * dialog shows; the result arrives in mOnResultListener.
	 */
	private Runnable mWeixinCheck = new Runnable() {
		@Override
		public void run() {
			mStructLoginCheck.request();
		}
	};
	
	public ScrollerLogin(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public ScrollerLogin(Context context) {
		this(context, null);
	}
	
	public ScrollerLogin(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private void init(Context context) {
		View view = inflate(context, R.layout.layout_login, this);
		mQrcode = (ImageView) view.findViewById(R.id.qrcode);
		mPhone = (EditText) view.findViewById(R.id.login_phone);
		mPassword = (EditText) view.findViewById(R.id.login_password);
		mLogin = (TextView) view.findViewById(R.id.login);
		mLoginWeixin = (TextView) view.findViewById(R.id.login_weixin);
		mIndicator = (TextView) view.findViewById(R.id.indicator);
		mArrowLeft = (ImageView) view.findViewById(R.id.arrow_left);
		mArrowRight = (ImageView) view.findViewById(R.id.arrow_right);
		mArrows = view.findViewById(R.id.arrows);
		mTip = (TextView) view.findViewById(R.id.tip);
		mLoading = (LoadingView) view.findViewById(R.id.loading);
		mContent = view.findViewById(R.id.content);
		
		// The tip stays VISIBLE and is shown or hidden only through its alpha, starting
		// transparent.
		mTip.setVisibility(View.VISIBLE);
		ViewCompat.setAlpha(mTip, 0);
		mAnimatorRight = initRightAnimator();
		mAnimatorLeft = initLeftAnimator();
		
		// TYPE_NULL keeps the keyboard away while focus just passes over the fields. onClick sets
		// a real input type, and onFocusChange restores TYPE_NULL when focus leaves.
		mPhone.setInputType(InputType.TYPE_NULL);
		mPassword.setInputType(InputType.TYPE_NULL);
		mPhone.setOnClickListener(this);
		mPhone.setOnFocusChangeListener(this);
		mPassword.setOnClickListener(this);
		mPassword.setOnFocusChangeListener(this);
		mPhone.addTextChangedListener(mTextWatcher);
		mPassword.addTextChangedListener(mTextWatcher);
		mPhone.setOnEditorActionListener(mOnEditActionListener);
		mPassword.setOnEditorActionListener(mOnEditActionListener);
		mLogin.setOnClickListener(this);
		mLoginWeixin.setOnClickListener(this);
	}
	
	@Override
	protected int initPageWidth() {
		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Page width is the display width less gap_huge.
		return manager.getDefaultDisplay().getWidth()-getResources().getDimensionPixelOffset(R.dimen.gap_huge);
	}
	
	@Override
	protected int getPageScrollWidth() {
		// The scroll step is the page width less the measured arrow area and gap_huge, so it needs
		// mArrows measured first. Example: page 1800, arrows 120, gap 60 gives 1620.
		return getPageWidth() - mArrows.getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.gap_huge);
	}
	
	@Override
	protected void onPageShown(boolean show) {
		// Shown gives the right arrow with the register text; hidden gives the left arrow with the
		// login text.
		if(show) {
			startAnimatorRight();
		} else {
			startAnimatorLeft();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The right-arrow state is the starting state, before any onPageShown call.
		startAnimatorRight();
		HttpServer.setQrcodeLogin(getContext(), mQrcode);
		mStructLogin.addOnResultListener(mOnResultListener);
		mStructLoginCheck.addOnResultListener(mOnResultListener);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Detach undoes attach. The infinite animators stop, the QR image goes to recycleView, the
		// listeners are removed, and the hide runnable and any queued poll are cleared.
		mAnimatorLeft.cancel();
		mAnimatorRight.cancel();
		CommonMethod.recycleView(mQrcode);
		mStructLogin.removeOnResultListener(mOnResultListener);
		mStructLoginCheck.removeOnResultListener(mOnResultListener);
		mTip.removeCallbacks(mHide);
		mHandler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}
	
	private void startAnimatorRight() {
		mIndicator.setText(R.string.login_register);
		mArrowRight.setVisibility(View.VISIBLE);
		mArrowLeft.setVisibility(View.GONE);
		// The other animator is cancelled first so only one arrow moves.
		mAnimatorLeft.cancel();
		mAnimatorRight.start();
	}
	
	private void startAnimatorLeft() {
		mIndicator.setText(R.string.login);
		mArrowRight.setVisibility(View.GONE);
		mArrowLeft.setVisibility(View.VISIBLE);
		mAnimatorRight.cancel();
		mAnimatorLeft.start();
	}
	
	private ObjectAnimator initRightAnimator() {
		PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("translationX", 0, 
				getResources().getDimensionPixelOffset(R.dimen.gap_mid));
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mArrowRight, pvh);
		// REVERSE with INFINITE moves the arrow out by gap_mid and back until cancelled.
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		return animator;
	}
	
	private ObjectAnimator initLeftAnimator() {
		PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("translationX", 0, 
				-getResources().getDimensionPixelOffset(R.dimen.gap_mid));
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mArrowLeft, pvh);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		return animator;
	}
	
	@Override
	public void onClick(View v) {
		if(v == mLogin) {
			doLogin();
		} else if(v == mLoginWeixin) {
			DialogLoginWeixin dialog = new DialogLoginWeixin(getContext());
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Closing the dialog stops the polling, also after a check still in flight.
					mWeixinShowing = false;
					mHandler.removeCallbacks(mWeixinCheck);
				}
			});
			dialog.show();
			mWeixinShowing = true;
			// The first check runs two seconds after the dialog shows; each failure schedules the
			// next while mWeixinShowing is set.
			mHandler.postDelayed(mWeixinCheck, 2000);
		} else if(v == mPhone) {
			// A phone input type is set only on click, so the keyboard opens on click and not on
			// focus.
			mPhone.setInputType(InputType.TYPE_CLASS_PHONE);
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mPhone, 0);
			// set cursor to the end
			CharSequence text = mPhone.getText();
			if(text instanceof Spannable) {
				Spannable spanText = (Spannable)text;
				Selection.setSelection(spanText, text.length());
			}
		} else if(v == mPassword) {
			mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mPassword, 0);
			// set cursor to the end
			CharSequence text = mPassword.getText();
			if(text instanceof Spannable) {
				Spannable spanText = (Spannable)text;
				Selection.setSelection(spanText, text.length());
			}
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The view is one of the two fields, the only views given this listener. It returns to
		// TYPE_NULL, and the password transformation is set again so the password stays masked.
		if(!hasFocus) {
			((EditText)v).setInputType(InputType.TYPE_NULL);
			mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}
	
	private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
		@Override
		public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String message) {
			// Both structs report here; comparing the struct tells a password login from a scan
			// check.
			if(struct == mStructLogin) {
				if(result == StructStatusBase.StructResult.Success) {
					((Activity)getContext()).setResult(Activity.RESULT_OK);
					((Activity)getContext()).finish();
					mStructRecent.request();
					mStructUserDetail.request();
				} else {
					// A failed login undoes doLogin's loading state, shows the returned message
					// above the phone field and moves focus to the button.
					mLoading.setHidden();
					mContent.setVisibility(View.VISIBLE);
					showTip(mPhone, message);
					mLogin.requestFocus();
				}
			} else if(struct == mStructLoginCheck) {
				if(result == StructStatusBase.StructResult.Success) {
					((Activity)getContext()).setResult(Activity.RESULT_OK);
					((Activity)getContext()).finish();
					// The scan path records its login statistic here, while the password path
					// records one when doLogin sends the request.
					StatisticHelper.onLogin(getContext(), StatisticHelper.LoginRegisterType.BySwipe);
					mStructRecent.request();
					mStructUserDetail.request();
				} else if(mWeixinShowing) {
					mHandler.postDelayed(mWeixinCheck, 2000);
				}
			}
		}
	};
	
	private void showTip(View view, int resid) {
		showTip(view, getResources().getString(resid));
	}
	
	private void showTip(View view, String message) {
		// The tip restarts from transparent and is placed so its bottom meets the top of the given
		// view. Example: view top 300 and tip height 40 give translationY 260. mHide fades it five
		// seconds later.
		ViewCompat.setAlpha(mTip, 0);
		ViewCompat.setTranslationY(mTip, view.getTop() - mTip.getMeasuredHeight());
		mTip.setText(message);
		ViewCompat.animate(mTip).alpha(1).setDuration(500).start();
		mTip.postDelayed(mHide, 5000);
	}
	
	private Runnable mHide = new Runnable() {
		@Override
		public void run() {
			hideTip();
		}
	};
	
	private void hideTip() {
		ViewCompat.animate(mTip).alpha(0).setDuration(500).start();
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any edit in either field fades the tip out.
			hideTip();
		}
		@Override public void afterTextChanged(Editable s) {}
	};
	
	private TextView.OnEditorActionListener mOnEditActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Next on the phone field moves to the password field, and Done on the password field
			// logs in. Returning false leaves the field's default action handling to run too.
			if(v == mPhone && actionId == EditorInfo.IME_ACTION_NEXT) {
				mPassword.requestFocus();
			} else if(v == mPassword && actionId == EditorInfo.IME_ACTION_DONE) {
				doLogin();
			}
			return false;
		}
	};
	
	private void doLogin() {
		String phone = mPhone.getText().toString();
		String password = mPassword.getText().toString();
		// Checks run in order and stop at the first failure, showing a tip and focusing that
		// field. The phone must be exactly 11 characters and the password 6 to 16. Example: a
		// 5-character password gets the wrong-password tip.
		if(phone.isEmpty()) {
			showTip(mPhone, R.string.login_tip_empty_phone);
			mPhone.requestFocus();
		} else if(phone.length() != 11) {
			showTip(mPhone, R.string.login_tip_wrong_phone);
			mPhone.requestFocus();
		} else if(password.isEmpty()) {
			showTip(mPassword, R.string.login_tip_empty_password);
			mPassword.requestFocus();
		} else if(password.length() < 6 || password.length() > 16) {
			showTip(mPassword, R.string.login_tip_wrong_password);
			mPassword.requestFocus();
		} else {
			// Valid input sends the request and hides the form behind the loading view until the
			// result listener answers.
			mStructLogin.setLoginInfo(phone, password);
			mStructLogin.request();
			mLoading.setLoading(R.string.login_logining);
			mContent.setVisibility(View.INVISIBLE);
			StatisticHelper.onLogin(getContext(), StatisticHelper.LoginRegisterType.ByKeybord);
		}
	}
}
