/*
 * A TV login panel that offers two ways to sign in: scanning a QR code, or typing a phone number
 * and password. When the view is attached it shows the QR code and then asks the login-check
 * struct every 2 seconds whether the code was used. It keeps asking until a check succeeds or the
 * view is detached. Form submission checks the input locally and then sends a login request. Both
 * structs report to one shared listener, and on success it finishes the hosting Activity with
 * RESULT_OK and refreshes recent and user-detail data. A fading tip view shows errors above the
 * field concerned.
 */
package tv.galsania.edu.art.widget;

import android.app.Activity;
import android.content.Context;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructLoginFreeCheck;
import tv.galsania.edu.art.struct.impl.StructRecent;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.CommonMethod;
import tv.galsania.edu.art.util.GlobalData;

public class ScrollerLogin2 extends FrameLayout implements View.OnClickListener, View.OnFocusChangeListener {
    ImageView       mQrcode;
    EditText        mPhone;
    EditText        mPassword;
    TextView        mLogin;
    TextView        mIndicator;
    ImageView       mArrowLeft;
    ImageView       mArrowRight;
    TextView        mTip;
    View            mArrows;
    LoadingView     mLoading;
    View            mContent;
    
    /**
     * Both request structs belong to this view: the listener is added to each in
     * onAttachedToWindow and removed in onDetachedFromWindow.
     */
    StructLogin         mStructLogin        = new StructLogin();
    StructLoginFreeCheck mStructLoginCheck  = new StructLoginFreeCheck();
    /**
     * These two structs are taken from the GlobalData singleton once, at construction, and are
     * only requested again after a successful login.
     */
    StructRecent        mStructRecent       = GlobalData.getInstance().getStructRecent();
    StructUserDetail    mStructUserDetail   = GlobalData.getInstance().getUserDetail();
    
    /**
     * The Handler binds to the thread that creates the view and only schedules the QR polling
     * runnable.
     */
    private Handler     mHandler            = new Handler();
    
    public ScrollerLogin2(Context context) {
        this(context, null);
    }

    public ScrollerLogin2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollerLogin2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        // inflate attaches the layout to this FrameLayout, so every lookup below needs that ID to
        // exist in layout_login2.
        View view = inflate(context, R.layout.layout_login2, this);
        mQrcode = (ImageView) view.findViewById(R.id.qrcode);
        mPhone = (EditText) view.findViewById(R.id.login_phone);
        mPassword = (EditText) view.findViewById(R.id.login_password);
        mLogin = (TextView) view.findViewById(R.id.login);
        mIndicator = (TextView) view.findViewById(R.id.indicator);
        mArrowLeft = (ImageView) view.findViewById(R.id.arrow_left);
        mArrowRight = (ImageView) view.findViewById(R.id.arrow_right);
        mArrows = view.findViewById(R.id.arrows);
        mTip = (TextView) view.findViewById(R.id.tip);
        mLoading = (LoadingView) view.findViewById(R.id.loading);
        mContent = view.findViewById(R.id.content);
        // The tip stays VISIBLE with alpha 0, so showTip and hideTip only animate alpha and never
        // change visibility.
        mTip.setVisibility(View.VISIBLE);
        ViewCompat.setAlpha(mTip, 0);
        // With TYPE_NULL, moving focus onto a field with the D-pad does not bring up the soft
        // keyboard; onClick switches to a real input type.
        mPhone.setInputType(InputType.TYPE_NULL);
        mPassword.setInputType(InputType.TYPE_NULL);
        mPhone.setOnClickListener(this);
        mPhone.setOnFocusChangeListener(this);
        mPassword.setOnClickListener(this);
        mPassword.setOnFocusChangeListener(this);
        mPhone.addTextChangedListener(mTextWatcher);
        mPassword.addTextChangedListener(mTextWatcher);
        mLogin.setOnClickListener(this);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The returned unique ID is what the check struct sends when it asks whether this QR code
        // has been used.
        String uniqueId = HttpServer.setQrcodeLoginFree(getContext(), mQrcode);
        mStructLoginCheck.setUniqueId(uniqueId);
        mStructLogin.addOnResultListener(mOnResultListener);
        mStructLoginCheck.addOnResultListener(mOnResultListener);
        // The first poll runs 2000 ms after attach; each failed result schedules the next one, so
        // polling forms a loop.
        mHandler.postDelayed(mWeixinCheck, 2000);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        CommonMethod.recycleView(mQrcode);
        mStructLogin.removeOnResultListener(mOnResultListener);
        mStructLoginCheck.removeOnResultListener(mOnResultListener);
        // mHide is posted on mTip, not on mHandler, so it needs its own removal;
        // removeCallbacksAndMessages(null) then drops any pending poll, which ends the loop.
        mTip.removeCallbacks(mHide);
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
    
    private Runnable mWeixinCheck = new Runnable() {
        @Override
        public void run() {
            mStructLoginCheck.request();
        }
    };
    
    /**
     * One listener serves both structs, and it tells them apart by reference identity.
     */
    private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String reason) {
            if (struct == mStructLogin) {
                // The context must be an Activity, or the cast throws ClassCastException.
                if (result == StructStatusBase.StructResult.Success) {
                    ((Activity) getContext()).setResult(Activity.RESULT_OK);
                    ((Activity) getContext()).finish();
                    mStructRecent.request();
                    mStructUserDetail.request();
                } else {
                    // On failure it undoes doLogin's loading state, shows the server's reason
                    // above the phone field and moves focus to the login button so the user can
                    // retry.
                    mLoading.setHidden();
                    mContent.setVisibility(View.VISIBLE);
                    showTip(mPhone, reason);
                    mLogin.requestFocus();
                }
            } else if (struct == mStructLoginCheck) {
                if (result == StructStatusBase.StructResult.Success) {
                    ((Activity) getContext()).setResult(Activity.RESULT_OK);
                    ((Activity) getContext()).finish();
                    // The QR path records its statistic on success; the keyboard path records it
                    // in doLogin when the request is sent.
                    StatisticHelper.onLogin(getContext(), StatisticHelper.LoginRegisterType.BySwipe);
                    mStructRecent.request();
                    mStructUserDetail.request();
                } else {
                    // Any result other than Success schedules another check 2 seconds later.
                    mHandler.postDelayed(mWeixinCheck, 2000);
                }
            }
        }
    };
    
    private Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hideTip();
        }
    };
    
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit in either field fades out the current tip.
            hideTip();
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
        @Override
        public void afterTextChanged(Editable s) {}
    };
    
    private TextView.OnEditorActionListener mOnEditActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME Next on the phone field moves focus to the password field, and IME Done on the
            // password field submits. Returning false still lets default IME handling run.
            if (v == mPhone && actionId == EditorInfo.IME_ACTION_NEXT) {
                mPassword.requestFocus();
            } else if (v == mPassword && actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin();
            }
            return false;
        }
    };
    
    @Override
    public void onClick(View v) {
        if (v == mLogin) {
            doLogin();
        } else if (v == mPhone) {
            // Clicking turns input back on for the phone field and opens the keyboard.
            mPhone.setInputType(InputType.TYPE_CLASS_PHONE);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mPhone, 0);
            CharSequence text = mPhone.getText();
            if (text instanceof Spannable) {
                Spannable spanText = (Spannable) text;
                // The cursor moves to the end so typing appends: with "138" already entered, the
                // selection is set to 3.
                Selection.setSelection(spanText, text.length());
            }
        } else if (v == mPassword) {
            // The password variation masks what is typed while the keyboard is open.
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mPassword, 0);

            CharSequence text = mPassword.getText();
            if (text instanceof Spannable) {
                Spannable spanText = (Spannable) text;
                Selection.setSelection(spanText, text.length());
            }
        }
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On losing focus the field returns to TYPE_NULL, and password masking is applied again so
        // the password stays hidden after its input type changes.
        if (!hasFocus) {
            ((EditText) v).setInputType(InputType.TYPE_NULL);
            mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
    
    private void showTip(View view, int resId) {
        showTip(view, getResources().getString(resId));
    }
    
    private void showTip(View view, String error) {
        ViewCompat.setAlpha(mTip, 0.0f);
        // The tip sits just above the given field: a field top of 200 and a tip height of 40 put
        // it at 160. The alpha reset to 0 above makes it fade in from fully transparent.
        ViewCompat.setTranslationY(mTip, view.getTop() - mTip.getMeasuredHeight());
        mTip.setText(error);
        ViewCompat.animate(mTip).alpha(1.0f).setDuration(500).start();
        // The tip fades out after 5 s unless an edit hides it first.
        mTip.postDelayed(mHide, 5000);
    }
    
    private void hideTip() {
        ViewCompat.animate(mTip).alpha(0.0f).setDuration(500).start();
    }
    
    private void doLogin() {
        String phone = mPhone.getText().toString();
        String password = mPassword.getText().toString();
        // Checks run in order, and the first failure shows its tip and focuses its field. The
        // phone must be exactly 11 characters, so "1380013800" (10) is rejected. The password must
        // be 6 to 16 characters inclusive, so "12345" is rejected.
        if (phone.isEmpty()) {
            showTip(mPhone, R.string.login_tip_empty_phone);
            mPhone.requestFocus();
        } else if (phone.length() != 11) {
            showTip(mPhone, R.string.login_tip_wrong_phone);
            mPhone.requestFocus();
        } else if (password.isEmpty()) {
            showTip(mPassword, R.string.login_tip_empty_password);
            mPassword.requestFocus();
        } else if ((password.length() < 6) || (password.length() > 16)) {
            showTip(mPassword, R.string.login_tip_wrong_password);
            mPassword.requestFocus();
        } else {
            // With valid input the request is sent, and the form is hidden behind the loader until
            // the listener reports back.
            mStructLogin.setLoginInfo(phone, password);
            mStructLogin.request();
            mLoading.setLoading(R.string.login_logining);
            mContent.setVisibility(View.INVISIBLE);
            StatisticHelper.onLogin(getContext(), StatisticHelper.LoginRegisterType.ByKeybord);
        }
    }
    

}
