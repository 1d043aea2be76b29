/*
 * Shows a VIP purchase dialog that loads the VIP plans and turns each plan into one radio button.
 * For the selected plan it builds one Alipay and one WeChat QR request. When a QR image loads, a
 * handler polls that payment's order every few seconds until the order reports status "4". It then
 * loads the user detail, posts it on the EventBus and dismisses the dialog. Changing the plan
 * discards both QR requests and any pending poll, then builds new ones. A flip animation swaps
 * each payment's top and bottom views, and the top view's tag holds the flip state.
 */
package tv.galsania.edu.art.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructGetQRCode;
import tv.galsania.edu.art.struct.impl.StructQueryVipOrder;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.struct.impl.StructVipList;
import tv.galsania.edu.art.util.UnitTransitionUtil;

/**
 * Acts as click listener for the payment and privilege views and as result listener for every
 * request struct it owns, so onResult tells the requests apart by reference.
 */
public class DialogOpenVip extends Dialog implements View.OnClickListener, StructStatusBase.OnResultListener {

    private Context mContext;
    private static final int PAY_BY_ALIPAY = 1;
    private static final int PAY_BY_WEIXIN = 2;
    private static int mCurrentPay = 0;
    /**
     * Flip states read and written only through the top view's tag in turnOn and turnOff; a null
     * tag counts as STATE_OFF.
     */
    private static final int STATE_ON=1;
    private static final int STATE_OFF=2;
    private static final int STATE_TURNING_ON=3;
    private static final int STATE_TURNING_OFF=4;
    private CheckedTextView mPrivilegeDetails;
    private ImageView mQrcodeAlipay;
    private ImageView mQrcodeWeixin;
    private ProgressBar mWaitAlipay;
    private ProgressBar mWaitWeixin;
    private View mIconWeixin;
    private int mSuccess;
    /**
     * 支付宝/微信二维码
     */
    private StructGetQRCode mStructPayByAlipay;
    private StructGetQRCode mStructPayByWeixin;
    /**
     * 是否支付成功
     */
    private StructQueryVipOrder mStructQueryOrderAlipay = new StructQueryVipOrder();
    private StructQueryVipOrder mStructQueryOrderWeixin = new StructQueryVipOrder();
    /**
     * Requested only after an order query reports status "4"; any result it gives ends the dialog.
     */
    StructUserDetail structUserDetail = new StructUserDetail();
    /**
     * Loaded as soon as the dialog is created; its list supplies both the radio button titles and
     * the plan IDs sent with each QR request.
     */
    private StructVipList vipList = new StructVipList();
    /**
     * Runs the order poll; removeCallbacksAndMessages(null) on it cancels every pending poll at
     * once.
     */
    Handler handler = new Handler();

    private RadioGroup mRadioGroup;
    private View mPayByAlipay;
    private View mPayByWeixin;

    /**
     * Each payment has a top/bottom pair; turnOn flips it to the bottom view and turnOff back to
     * the top.
     */
    private View mTopAlipay;
    private View mBottomAlipay;
    private View mTopWeixin;
    private View mBottomWeixin;
    public DialogOpenVip(Context context) {
        super(context, R.style.Dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_openvip);
        init();
        setListener();
        // Sizes the window to its content and centres it; the zero-colour drawable makes the
        // window background fully transparent.
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attr);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
    private void init() {
        // Registers for results before the VIP list request starts, so its reply reaches onResult.
        vipList.addOnResultListener(this);
        structUserDetail.addOnResultListener(this);
        vipList.request();
        mIconWeixin = findViewById(R.id.icon_weixin);
        mWaitAlipay = (ProgressBar) findViewById(R.id.wait_alipay);
        mWaitWeixin = (ProgressBar) findViewById(R.id.wait_weixin);
        mQrcodeAlipay = (ImageView) findViewById(R.id.code_alipay);
        mQrcodeWeixin = (ImageView) findViewById(R.id.code_weixin);
        mRadioGroup = (RadioGroup) findViewById(R.id.open_vip_tc_layout);
        mPayByAlipay = findViewById(R.id.pay_by_alipay);
        mPayByWeixin = findViewById(R.id.pay_by_weixin);
        mTopAlipay = findViewById(R.id.top_alipay);
        mBottomAlipay = findViewById(R.id.bottom_alipay);
        mTopWeixin = findViewById(R.id.top_weixin);
        mBottomWeixin = findViewById(R.id.bottom_weixin);
        mPrivilegeDetails =(CheckedTextView)findViewById(R.id.vip_tq_desc);
    }

    private void setListener() {
        mStructQueryOrderAlipay.addOnResultListener(this);
        mStructQueryOrderWeixin.addOnResultListener(this);
        mPayByAlipay.setOnClickListener(this);
        mPayByWeixin.setOnClickListener(this);
        mPrivilegeDetails.setOnClickListener(this);
        // Moving focus onto the privilege text clears the plan selection, and leaving it re-checks
        // the first plan when a selection is still reported.
        mPrivilegeDetails.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Passing the checked id to getChildAt works because setVipList gives each
                    // button its list index as its id.
                    if (mRadioGroup.getCheckedRadioButtonId()!=-1) {
                        ((RadioButton)mRadioGroup.getChildAt(mRadioGroup.getCheckedRadioButtonId())).setChecked(false);
                    }
                }else{
                    if (mRadioGroup.getCheckedRadioButtonId()!=-1) {
                        ((RadioButton) mRadioGroup.getChildAt(0)).setChecked(true);
                    }
                }
            }
        });
    }

    private ImageLoadingListener mImageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // A failed load is not retried: the network error is shown, and the spinner stays.
            Toast.makeText(mContext, mContext.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The target view tells which payment's code loaded, since one listener serves both
            // image views.
            if (view == mQrcodeAlipay) {
                mQrcodeAlipay.setImageBitmap(loadedImage);
                mWaitAlipay.setVisibility(View.INVISIBLE);
                mQrcodeAlipay.setVisibility(View.VISIBLE);
                if (mStructPayByAlipay.mBean != null) {
                    // The order id from the QR response is the id the matching query struct polls
                    // with.
                    mStructQueryOrderAlipay.setId(mStructPayByAlipay.mBean.datas.order_id);
                }
                // Clearing first keeps a single poll pending, so the code that loaded last
                // restarts the 3000 ms wait.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(mQueryResult, 3000);
            } else if (view == mQrcodeWeixin) {
                mQrcodeWeixin.setImageBitmap(loadedImage);
                mWaitWeixin.setVisibility(View.INVISIBLE);
                mQrcodeWeixin.setVisibility(View.VISIBLE);
                mIconWeixin.setVisibility(View.VISIBLE);
                if (mStructPayByWeixin.mBean != null) {
                    mStructQueryOrderWeixin.setId(mStructPayByWeixin.mBean.datas.order_id);
                }
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(mQueryResult, 3000);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * Queries only payments whose QR struct is in the new state; both structs exist by then,
     * because they are created when the VIP list loads.
     */
    private Runnable mQueryResult = new Runnable() {
        @Override
        public void run() {
            if (mStructPayByAlipay.isNew()) {
                mStructQueryOrderAlipay.request();
            }
            if (mStructPayByWeixin.isNew()) {
                mStructQueryOrderWeixin.request();
            }
        }
    };

    /**
     * EventBus event carrying the loaded user detail after a paid order.
     */
    public static class PayResultEvens {
        public StructUserDetail structUserDetail;

        PayResultEvens(StructUserDetail structUserDetail) {
            this.structUserDetail = structUserDetail;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_by_alipay:
                // Requests only when the code is neither loaded nor loading, so repeated clicks
                // send no duplicate request; before the list loads the struct is null and only the
                // flip runs.
                if (mStructPayByAlipay!=null&&!mStructPayByAlipay.isNew()&&!mStructPayByAlipay.isFetching()) {
                    mStructPayByAlipay.request();
                }
                mCurrentPay = PAY_BY_ALIPAY;
                // Only one payment is flipped on at a time: opening one closes the other.
                turnOn(mTopAlipay,mBottomAlipay);
                turnOff(mTopWeixin,mBottomWeixin);
                break;
            case R.id.pay_by_weixin:
                if (mStructPayByWeixin!=null&&!mStructPayByWeixin.isNew()&&!mStructPayByWeixin.isFetching()) {
                    mStructPayByWeixin.request();
                }
                mCurrentPay = PAY_BY_ALIPAY;
                turnOff(mTopAlipay,mBottomAlipay);
                turnOn(mTopWeixin,mBottomWeixin);
				break;
            case R.id.vip_tq_desc:
                // The privileges picture comes with the VIP list.
                if (vipList.isNew()) {
                    new DialogVipPrivilege(mContext,vipList.mBean.pic).show();
                }
                break;
            default:
                break;
        }
    }

    // The top view's tag holds the flip state of the top/bottom pair
    private void turnOn(final View top, final View bottom){
        // A null tag means the pair has never flipped, so it starts as off.
        int state=STATE_OFF;
        if(top.getTag()==null){
            state=STATE_OFF;
        }else{
            state=(int)top.getTag();
        }
        // Already on or turning on returns at once, so repeated calls start no second animation.
        if(state==STATE_TURNING_ON||state==STATE_ON){
           return;
        }
        // Cancelling both animations stops a half-done turnOff, whose end action would otherwise
        // tag the pair off after this one starts.
        ViewCompat.animate(top).cancel();
        ViewCompat.animate(bottom).cancel();
        top.setTag(STATE_TURNING_ON);
        top.setVisibility(View.VISIBLE);
        bottom.setVisibility(View.INVISIBLE);
        ViewCompat.setRotationY(top, 0);
        // First half: the top turns edge-on over 150 ms; the bottom then turns from -90 to 0 in
        // another 150 ms, so a full flip takes 300 ms before the tag becomes STATE_ON.
        ViewCompat.animate(top).rotationY(90)
                .setDuration(150).withEndAction(new Runnable() {


            @Override
            public void run() {
                top.setVisibility(View.INVISIBLE);
                bottom.setVisibility(View.VISIBLE);
                ViewCompat.setRotationY(bottom, -90);
                ViewCompat.animate(bottom).rotationY(0)
                        .setDuration(150).withEndAction(new Runnable() {


                    @Override
                    public void run() {
                        top.setTag(STATE_ON);
                    }
                }).start();
            }
        }).start();
    }

    /**
     * Mirror of turnOn: the bottom turns edge-on, then the top turns back from -90 to 0, and the
     * tag ends as STATE_OFF.
     */
    private void turnOff(final View top,final  View bottom){
        int state=STATE_OFF;
        if(top.getTag()==null){
            state=STATE_OFF;
        }else{
            state=(int)top.getTag();
        }
        // Already off, a null tag included, or already turning off returns without animating.
        if(state==STATE_TURNING_OFF||state==STATE_OFF){
            return;
        }
        ViewCompat.animate(top).cancel();
        ViewCompat.animate(bottom).cancel();
        top.setTag(STATE_TURNING_OFF);
        top.setVisibility(View.INVISIBLE);
        bottom.setVisibility(View.VISIBLE);
        ViewCompat.setRotationY(bottom, 0);
        ViewCompat.animate(bottom).rotationY(90)
                .setDuration(150).withEndAction(new Runnable() {


            @Override
            public void run() {
                top.setVisibility(View.VISIBLE);
                bottom.setVisibility(View.INVISIBLE);
                ViewCompat.setRotationY(top, -90);
                ViewCompat.animate(top).rotationY(0)
                        .setDuration(150).withEndAction(new Runnable() {


                    @Override
                    public void run() {
                        top.setTag(STATE_OFF);
                    }
                }).start();
            }
        }).start();
    }
    /**
     * Routes each struct's result by reference: the plan list builds buttons and QR requests, QR
     * results load images, order queries drive the poll, and the user detail ends the dialog.
     */
    @Override
    public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String reason) {
        if (struct == vipList && result == StructStatusBase.StructResult.Success) {
            setVipList();
            // The first button is checked before it is added, so the group reports id 0 here; -1
            // also falls back to the first plan.
            int id = mRadioGroup.getCheckedRadioButtonId();
            if (id == -1) {
                id = 0;
            }
            // The second argument is true for the WeChat request and false for the Alipay one.
            // These are built here because the check-change listener was attached after the first
            // button was checked, so resetInfo did not run for it.
            mStructPayByWeixin = new StructGetQRCode(vipList.mBean.list.get(id).ID, true);
            mStructPayByWeixin.addOnResultListener(this);
            mStructPayByAlipay = new StructGetQRCode(vipList.mBean.list.get(id).ID, false);
            mStructPayByAlipay.addOnResultListener(this);
        }else if(struct == mStructPayByAlipay && result == StructStatusBase.StructResult.Success) {
            // The loaded image goes into mQrcodeAlipay, and onLoadingComplete then starts the
            // order poll for it.
            ImageLoader.getInstance().displayImage(mStructPayByAlipay.mBean.datas.qrcode, mQrcodeAlipay, mImageLoadingListener);

        } else if(struct == mStructPayByWeixin && result == StructStatusBase.StructResult.Success) {
            // resetData(true) acts on the WeChat struct's state before its image is shown.
            resetData(true);
            ImageLoader.getInstance().displayImage(mStructPayByWeixin.mBean.datas.qrcode, mQrcodeWeixin, mImageLoadingListener);
        } else if (struct == mStructQueryOrderAlipay) {
            // Each tick may query both orders: a reply replaces the tick the other reply queued,
            // so one tick follows per round.
            handler.removeCallbacks(mQueryResult);
            // A failed query and an unpaid status both retry after 2000 ms; only status "4" stops
            // polling and fetches the user detail.
            if (result != StructStatusBase.StructResult.Success) {
                handler.postDelayed(mQueryResult, 2000);
            } else {
                if (mStructQueryOrderAlipay.mBean.data.order_status.equals("4")) {
                    structUserDetail.request();
                } else {
                    handler.postDelayed(mQueryResult, 2000);
                }
            }
        } else if (struct == mStructQueryOrderWeixin) {
            handler.removeCallbacks(mQueryResult);
            if (result != StructStatusBase.StructResult.Success) {
                handler.postDelayed(mQueryResult, 2000);
            } else {
                if (mStructQueryOrderWeixin.mBean.data.order_status.equals("4")) {
                    structUserDetail.request();
                } else {
                    handler.postDelayed(mQueryResult, 2000);
                }
            }
        } else if (struct == structUserDetail) {
            // Any result for structUserDetail shows the success toast and dismisses the dialog;
            // only a loaded user detail is posted, as the event's readers read its data.
            Toast.makeText(mContext, mContext.getString(R.string.open_vip_success), Toast.LENGTH_SHORT).show();
            if (result == StructStatusBase.StructResult.Success) {
                EventBus.getDefault().post(new PayResultEvens(structUserDetail));
            }
            dismiss();

        }

    }

    /**
     * Adds one radio button per plan, with the list index as both position and id, so an id from
     * the group indexes vipList.mBean.list directly.
     */
    private void setVipList() {
        int i;
        for (i = 0; i < vipList.mBean.list.size(); i++) {
            RadioButton radioButton = new RadioButton(mContext);
            // Only the first button is checked and focused, before the check-change listener
            // exists, so this check does not trigger resetInfo.
            if (i == 0) {
                radioButton.setChecked(true);
                radioButton.requestFocus();
            }
            radioButton.setBackgroundResource(R.drawable.bg_opvip_button);
            // Width is 200 passed through UnitTransitionUtil.dip2px; height comes from the
            // gap_huge dimension.
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(UnitTransitionUtil.dip2px(mContext, 200), mContext.getResources().getDimensionPixelSize(R.dimen.gap_huge));
            // setMargins takes raw pixels, so the 12 px top gap is not scaled by density.
            layoutParams.setMargins(0, 12, 0, 0);
            layoutParams.gravity = Gravity.CENTER;
            radioButton.setLayoutParams(layoutParams);
            radioButton.setTextColor(Color.BLACK);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.text_min));
            radioButton.setFocusable(true);
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setText(vipList.mBean.list.get(i).title);
            radioButton.setId(i);
            mRadioGroup.addView(radioButton);
        }
        // Each later change of plan throws away both QR requests and pending polls for the old
        // plan.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                resetInfo();
            }
        });
        for (i = 0; i < mRadioGroup.getChildCount(); i++) {
            // Focusing a button checks it, so moving focus alone changes the plan and runs
            // resetInfo.
            mRadioGroup.getChildAt(i).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        ((RadioButton) mRadioGroup.getFocusedChild()).setChecked(true);
                    }
                    if (!hasFocus) {
                        // The button that last lost focus becomes the left-focus target of the
                        // Alipay view, so moving left from it returns to that plan.
                        mPayByAlipay.setNextFocusLeftId(v.getId());
                    }
                }
            });
        }
    }

    /**
     * Returns both payments to their unflipped, loading state, so a fresh click requests codes for
     * the newly checked plan.
     */
    private void resetInfo() {

        turnOff(mTopWeixin,mBottomWeixin);
        turnOff(mTopAlipay,mBottomAlipay);
        mWaitAlipay.setVisibility(View.VISIBLE);
        mQrcodeAlipay.setVisibility(View.INVISIBLE);
        mWaitWeixin.setVisibility(View.VISIBLE);
        mQrcodeWeixin.setVisibility(View.INVISIBLE);
        mIconWeixin.setVisibility(View.INVISIBLE);
        // Cancels any pending poll so old orders stop being queried.
        handler.removeCallbacksAndMessages(null);
        int id = mRadioGroup.getCheckedRadioButtonId();
        if (id == -1) {
            id =0;
        }
        // The new structs replace the old ones without removing this listener from them.
        mStructPayByWeixin = new StructGetQRCode(vipList.mBean.list.get(id).ID, true);
        mStructPayByWeixin.addOnResultListener(this);
        mStructPayByAlipay = new StructGetQRCode(vipList.mBean.list.get(id).ID, false);
        mStructPayByAlipay.addOnResultListener(this);
    }

    /**
     * Acts on the chosen payment's QR struct by its state: lazy shows the spinner and requests;
     * new with data reloads the image through loadImage; error requests again.
     */
    private void resetData(boolean byWeixin) {
        if (byWeixin) {
            if (mStructPayByWeixin.isLazy()) {
                mWaitWeixin.setVisibility(View.VISIBLE);
                mQrcodeWeixin.setVisibility(View.INVISIBLE);
                mIconWeixin.setVisibility(View.INVISIBLE);
                mStructPayByWeixin.request();
            } else if (mStructPayByWeixin.isNew() && mStructPayByWeixin.mBean.datas != null) {
                ImageLoader.getInstance().loadImage(mStructPayByWeixin.mBean.datas.qrcode, mImageLoadingListener);
            } else if (mStructPayByWeixin.isError()) {
                mStructPayByWeixin.request();
            }
        } else {
            if (mStructPayByAlipay.isLazy()) {
                mWaitAlipay.setVisibility(View.VISIBLE);
                mQrcodeAlipay.setVisibility(View.INVISIBLE);
                mStructPayByAlipay.request();
            } else if (mStructPayByAlipay.isNew() && mStructPayByAlipay.mBean.datas != null) {
                ImageLoader.getInstance().loadImage(mStructPayByAlipay.mBean.datas.qrcode, mImageLoadingListener);
            } else if (mStructPayByAlipay.isError()) {
                mStructPayByAlipay.request();
            }
        }


    }

    @Override
    public void dismiss() {
        // Removes pending polls first so no query runs after the dialog is gone.
        handler.removeCallbacksAndMessages(null);
        // The QR structs exist only once the VIP list has loaded.
        if (mStructPayByAlipay != null) {
            mStructPayByAlipay.removeOnResultListener(this);
            mStructPayByWeixin.removeOnResultListener(this);
        }
        // The order query structs always exist, so their listeners are removed without a check.
        mStructQueryOrderAlipay.removeOnResultListener(this);
        mStructQueryOrderWeixin.removeOnResultListener(this);
        super.dismiss();
    }
}
