/*
 * Runs a modal course-purchase dialog that shows the price, the user's balance, an optional
 * balance deduction and QR-code payment choices, plus a hand-off to a card dialog. show() attaches
 * one shared result listener to every request struct and renders the balance. A method click sends
 * a StructBuy request; its result loads that method's QR image and, after 5 seconds, starts
 * polling the matching StructQueryOrder every 2 seconds through mHandler until the order reports
 * status 4. dismiss() stops polling, detaches the listener and reports the outcome held in
 * mSuccess to the OnBuyResultListener.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.GlobalData;

/**
 * Handles its own clicks: onClick tells the source apart by comparing the view against the fields
 * bound in onCreate.
 */
public class DialogPay extends Dialog implements View.OnClickListener {

    /**
     * Values for mSuccess that name the route which completed; the initial 0 means no success, and
     * dismiss() then reports a cancel. The card route writes 4 directly.
     */
    private static final int PAY_BY_ALIPAY = 1;
    private static final int PAY_BY_WEIXIN = 2;
    private static final int PAY_BY_DEDUCT = 3;
    private static final int PAY_BY_CARD = 4;

    /**
     * Purchase type, passed to every StructBuy and forwarded unchanged to DialogPayCard.
     */
    private final int mType;

    private int mSuccess;
    /**
     * Text handed to onCancel when the dialog closes with mSuccess still 0.
     */
    private String mError;

    /**
     * Full price in yuan; any deduction is capped at this value.
     */
    private double mPrice;

    private View mPayByAlipay;
    private View mPayByCard;
    private View mPayByWeixin;
    private View mTopAlipay;
    private View mBottomAlipay;
    private View mTopWeixin;
    private View mBottomWeixin;
    private View mMethodList;

    /**
     * All three purchase structs share the same type and id; only the Weixin one is built with
     * true as its third argument.
     */
    private StructBuy mStructPayByAlipay;
    private StructBuy mStructPayByWeixin;
    private StructBuy mStructPayByDeduct;

    /**
     * Built up front so show() can attach the listener; each gets its id from the order_id of the
     * matching purchase result before the first poll.
     */
    private StructQueryOrder mStructQueryOrderAlipay = new StructQueryOrder();
    private StructQueryOrder mStructQueryOrderWeixin = new StructQueryOrder();

    private ImageView mQrcodeAlipay;
    private ImageView mQrcodeWeixin;
    private View mIconWeixin;

    private TextView mTxtCourse;
    private TextView mTxtPrice;
    private TextView mTxtNeedPay;

    private TextView mTxtBalance;
    private CheckedTextView mTxtDeduct;
    private TextView mPayConfirm;
    private TextView mPayMethod;

    private ProgressBar mWaitAlipay;
    private ProgressBar mWaitWeixin;

    private OnBuyResultListener mOnBuyResultListener;

    /**
     * Only stores values; views are bound in onCreate and listeners are attached in show().
     */
    public DialogPay(Context context, int type, String id, String courseName, double price) {
        super(context, R.style.Dialog);
        mStructPayByAlipay = new StructBuy(type, id, false);
        mStructPayByWeixin = new StructBuy(type, id, true);
        mStructPayByDeduct = new StructBuy(type, id, false);
        mPrice = price;
        mCourseName = courseName;
        mTvidOrOrder = id;
        mType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buy);
        setCancelable(true);

        mQrcodeAlipay = (ImageView) this.findViewById(R.id.code_alipay);
        mQrcodeWeixin = (ImageView) this.findViewById(R.id.code_weixin);

        mTxtCourse = (TextView) this.findViewById(R.id.course);
        mTxtPrice = (TextView) this.findViewById(R.id.price);

        mWaitAlipay = (ProgressBar) this.findViewById(R.id.wait_alipay);
        mWaitWeixin = (ProgressBar) this.findViewById(R.id.wait_weixin);

        mPayByAlipay = this.findViewById(R.id.pay_by_alipay);
        mPayByWeixin = this.findViewById(R.id.pay_by_weixin);
        mPayByCard = this.findViewById(R.id.pay_by_card);

        mTopAlipay = this.findViewById(R.id.top_alipay);
        mBottomAlipay = this.findViewById(R.id.bottom_alipay);
        mTopWeixin = this.findViewById(R.id.top_weixin);
        mBottomWeixin = this.findViewById(R.id.bottom_weixin);

        mPayMethod = (TextView) this.findViewById(R.id.method);
        mIconWeixin = this.findViewById(R.id.icon_weixin);

        mTxtBalance = (TextView) this.findViewById(R.id.balance);
        mTxtDeduct = (CheckedTextView) this.findViewById(R.id.deduct);
        mPayConfirm = (TextView) this.findViewById(R.id.confirm);
        mTxtNeedPay = (TextView) this.findViewById(R.id.need_pay);

        mMethodList = this.findViewById(R.id.method_list);
        // event
        mPayByAlipay.setOnClickListener(this);
        mPayByWeixin.setOnClickListener(this);
        mPayByCard.setOnClickListener(this);
        mPayConfirm.setOnClickListener(this);
        // The QR options stay out of focus until useDeduct decides that the method list is needed.
        mPayByAlipay.setFocusable(false);
        mPayByWeixin.setFocusable(false);
        mTxtDeduct.setOnClickListener(this);
        // state
        mPayConfirm.setVisibility(View.INVISIBLE);
        // init content
        mTxtCourse.setText(getContext().getString(R.string.pay_course) + mCourseName);
        mTxtBalance.setText(getContext().getString(R.string.pay_balance_label));
        mTxtPrice.setText(getContext().getString(R.string.pay_price));
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 12.5 prints
        // "12.5" and 30.0 prints "30".
        mTxtPrice.append(new DecimalFormat("#.##").format(mPrice));
        mTxtPrice.append(getContext().getString(R.string.pay_unit_yuan));
        mTxtDeduct.setText(getContext().getString(R.string.pay_deduct));
        mTxtNeedPay.setText(getContext().getString(R.string.pay_amount));
        // position
        WindowManager.LayoutParams attr = this.getWindow().getAttributes();
        attr.gravity = Gravity.CENTER;
        attr.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        attr.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(attr);
        // A transparent window background lets the layout's own shape show, with no default dialog
        // frame around it.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void show() {
        // super.show() runs onCreate on first use, so the views exist before resetUserDetail
        // touches them.
        super.show();
        mStructPayByAlipay.addOnResultListener(mOnResultListener);
        mStructPayByWeixin.addOnResultListener(mOnResultListener);
        mStructPayByDeduct.addOnResultListener(mOnResultListener);
        mStructQueryOrderAlipay.addOnResultListener(mOnResultListener);
        mStructQueryOrderWeixin.addOnResultListener(mOnResultListener);
        // The user detail comes from GlobalData, so its listener must also be removed in dismiss()
        // or the shared instance would keep a reference to this dialog.
        mStructUserDetail.addOnResultListener(mOnResultListener);
        resetUserDetail();
    }

    @Override
    public void dismiss() {
        // Clearing every pending callback stops the order polling; the listeners are detached
        // before the outcome is reported so a late result cannot trigger a second dismiss.
        mHandler.removeCallbacksAndMessages(null);
        mStructPayByAlipay.removeOnResultListener(mOnResultListener);
        mStructPayByWeixin.removeOnResultListener(mOnResultListener);
        mStructPayByDeduct.removeOnResultListener(mOnResultListener);
        mStructQueryOrderAlipay.removeOnResultListener(mOnResultListener);
        mStructQueryOrderWeixin.removeOnResultListener(mOnResultListener);
        mStructUserDetail.removeOnResultListener(mOnResultListener);
        super.dismiss();
        // A card success (mSuccess 4) matches none of these branches, because the card callback
        // reports that success itself after calling dismiss().
        if (mOnBuyResultListener != null) {
            if (mSuccess == PAY_BY_ALIPAY) {
                mOnBuyResultListener.onSuccess(mStructQueryOrderAlipay, StatisticHelper.PayType.ByAlipay);
            } else if (mSuccess == PAY_BY_WEIXIN) {
                mOnBuyResultListener.onSuccess(mStructQueryOrderWeixin, StatisticHelper.PayType.ByWeixin);
            } else if (mSuccess == PAY_BY_DEDUCT) {
                mOnBuyResultListener.onSuccess(mStructQueryOrderWeixin, StatisticHelper.PayType.ByDeduct);
            } else if (mSuccess == 0) {
                mOnBuyResultListener.onCancel(mError);
            }
            // Any success refreshes the shared user detail so the changed balance is fetched; the
            // listener is already detached, so this dialog does not react to that result.
            if (mSuccess != 0) {
                mStructUserDetail.request();
            }
        }
    }

    /**
     * Created on the thread that builds the dialog, so the polling runnable runs there too,
     * alongside the view updates.
     */
    private Handler mHandler = new Handler();

    /**
     * One listener serves all six structs and branches on the identity of the struct that
     * finished.
     */
    private OnResultListener mOnResultListener = new OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructResult result, String errorMessage) {
            if (struct == mStructPayByAlipay) {
                // Runs for success and error alike: resetData loads the QR image for a fresh
                // result or shows a failure toast.
                resetData(false);
                if (result == StructResult.Success) {
                    mStructQueryOrderAlipay.setId(mStructPayByAlipay.mBean.data.order_id);
                    // Pending runs are cleared before posting, so only one first poll is queued
                    // even if both purchases succeed; that one runnable polls both orders.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(mQueryResult, 5000);
                }
            } else if (struct == mStructPayByWeixin) {
                resetData(true);
                if (result == StructResult.Success) {
                    mStructQueryOrderWeixin.setId(mStructPayByWeixin.mBean.data.order_id);
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(mQueryResult, 5000);
                }
            } else if (struct == mStructPayByDeduct && mStructPayByDeduct.mBean.data == null) {
                mSuccess = PAY_BY_DEDUCT;
                dismiss();
            } else if (struct == mStructQueryOrderAlipay || struct == mStructQueryOrderWeixin) {
                int order_status = 0;
                try {
                    // A missing field or a non-numeric status throws and leaves order_status at 0,
                    // so the result counts as unpaid: "4" closes the dialog, while "1" or null
                    // polls again after 2 seconds.
                    order_status = Integer.valueOf(((StructQueryOrder) struct).mBean.data.order_status);
                } catch (Exception e) {
                }
                // status 4 means the order has been paid, otherwise keep polling
                if (order_status == 4) {
                    mSuccess = (struct == mStructQueryOrderAlipay) ? PAY_BY_ALIPAY : ((struct == mStructQueryOrderWeixin) ? PAY_BY_WEIXIN : PAY_BY_DEDUCT);
                    dismiss();
                } else {
                    // Each unpaid result schedules the next poll, so polling lasts until a paid
                    // status arrives or dismiss() clears the handler.
                    mHandler.postDelayed(mQueryResult, 2000);
                }
            } else if (struct == mStructUserDetail) {
                resetUserDetail();
            }
        }
    };

    private Runnable mQueryResult = new Runnable() {
        @Override
        public void run() {
            // Only an order whose purchase holds a current result is queried, so an unselected
            // method is never polled.
            if (mStructPayByAlipay.isNew()) {
                mStructQueryOrderAlipay.request();
            }
            if (mStructPayByWeixin.isNew()) {
                mStructQueryOrderWeixin.request();
            }
        }
    };

    /**
     * Shared instance from GlobalData, so it may already hold fetched data when the dialog opens.
     */
    private StructUserDetail mStructUserDetail = GlobalData.getInstance().getUserDetail();
    private String mCourseName;
    private String mTvidOrOrder;

    /**
     * Requests the user detail when nothing is loaded or the last fetch failed. While a fetch is
     * running it does nothing, because the shared listener calls back here when the result
     * arrives. Otherwise it renders the balance and reapplies the deduct choice.
     */
    private void resetUserDetail() {
        if (mStructUserDetail.isLazy() || mStructUserDetail.isError()) {
            mStructUserDetail.request();
        } else if (!mStructUserDetail.isFetching()) {
            // The money field is parsed from text; "12.5" becomes 12.5 and is shown as "12.5".
            double balance = Double.valueOf(mStructUserDetail.mBean.data.money);
            mTxtBalance.setText(getContext().getResources().getString(R.string.pay_balance, new DecimalFormat("#.##").format(balance)));
            mTxtBalance.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_wengbi, 0);
            useDeduct(mTxtDeduct.isChecked());
        }
    }

    /**
     * With a deduction, only the text saying cards are not allowed is shown. Without one, two
     * fixed character ranges of the pay_method string, [6,11) and [14,16), are colored orange. The
     * resource text must be at least 16 characters long, or setSpan throws.
     */
    private void setMethodText(boolean withDeduct) {
        if (withDeduct) {
            mPayMethod.setText(R.string.pay_disallow_card);
        } else {
            int color = getContext().getResources().getColor(R.color.orange);
            String text = getContext().getResources().getString(R.string.pay_method);
            SpannableString sString = new SpannableString(text);
            sString.setSpan(new ForegroundColorSpan(color), 6, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sString.setSpan(new ForegroundColorSpan(color), 14, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPayMethod.setText(sString);
        }
    }

    /**
     * Chooses one of three layouts and recomputes the amounts. With a price of 30 and the box
     * checked: a balance of 12.5 keeps the QR list but hides the card option, deducts 12.5 and
     * leaves 17.5 to pay. A balance of 50 shows only the confirm button, deducts 30 and leaves 0.
     * Unchecked, or with a balance of 0, the full list shows and 30 is due.
     */
    private void useDeduct(boolean doUse) {
        double balance = Double.valueOf(mStructUserDetail.mBean.data.money);
        if (balance != 0 && doUse) {
            // balance is not zero and selected
            if (balance < mPrice) {
                // balance is not enough
                mPayConfirm.setVisibility(View.INVISIBLE);
                mMethodList.setVisibility(View.VISIBLE);
                mPayByCard.setVisibility(View.INVISIBLE);
                mPayByWeixin.setFocusable(true);
                mPayByAlipay.setFocusable(true);
                mPayByCard.setFocusable(true);
            } else {
                // in deduct mode
                mPayConfirm.setVisibility(View.VISIBLE);
                mMethodList.setVisibility(View.INVISIBLE);
                mPayByWeixin.setFocusable(false);
                mPayByAlipay.setFocusable(false);
                mPayByCard.setFocusable(false);
            }
        } else {
            // no balance or deduct not selected
            mPayConfirm.setVisibility(View.INVISIBLE);
            mMethodList.setVisibility(View.VISIBLE);
            mPayByCard.setVisibility(View.VISIBLE);
            mPayByWeixin.setFocusable(true);
            mPayByAlipay.setFocusable(true);
            mPayByCard.setFocusable(true);
        }
        // Keeps the check mark in step when this is called from resetUserDetail rather than from a
        // click.
        mTxtDeduct.setChecked(doUse);
        double deduct = balance < mPrice ? balance : mPrice;
        deduct = doUse ? deduct : 0;
        // A checked box with a balance of 0 still yields a deduct of 0, so the normal method text
        // is shown.
        setMethodText(deduct != 0);
        // Both QR purchase structs receive the same deduct value, so whichever method is chosen
        // carries it.
        mStructPayByAlipay.setDeduct(deduct);
        mStructPayByWeixin.setDeduct(deduct);
        if (!doUse) {
            mTxtDeduct.setText(R.string.pay_deduct);
            mTxtDeduct.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            mTxtDeduct.setText(getContext().getString(R.string.pay_deduct_count, new DecimalFormat("#.##").format(deduct)));
            mTxtDeduct.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pay_deduct, 0, 0, 0);
        }
        // amount still to pay
        double needPay = mPrice - deduct;
        String pay = new DecimalFormat("#.##").format(needPay);
        SpannableString sp = new SpannableString(pay);
        // Only the amount digits are drawn white; the label and the unit keep the view's own
        // color.
        sp.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, pay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTxtNeedPay.setText(R.string.pay_amount);
        mTxtNeedPay.append(sp);
        mTxtNeedPay.append(getContext().getString(R.string.pay_unit_yuan));
    }

    /**
     * loadImage fetches the QR picture asynchronously; on success the spinner gives way to the
     * image.
     */
    private ImageLoadingListener mImageLoadingListenerAlipay = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            // A failed load is not retried: the network error is shown, and the spinner stays.
            Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            mQrcodeAlipay.setImageBitmap(bitmap);
            mWaitAlipay.setVisibility(View.INVISIBLE);
            mQrcodeAlipay.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    private ImageLoadingListener mImageLoadingListenerWeixin = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            mQrcodeWeixin.setImageBitmap(bitmap);
            mWaitWeixin.setVisibility(View.INVISIBLE);
            mQrcodeWeixin.setVisibility(View.VISIBLE);
            // Unlike Alipay, the Weixin QR also reveals its icon overlay once loaded.
            mIconWeixin.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    @Override
    public void onClick(View view) {
        if (view == mPayByAlipay) {
            mCurrentPay = PAY_BY_ALIPAY;
            // A request is sent only when there is no current result and none in flight, so
            // repeated clicks reuse the same order and QR code.
            if (!mStructPayByAlipay.isNew() && !mStructPayByAlipay.isFetching()) {
                mStructPayByAlipay.request();
            }
            // The chosen option flips to its bottom face and the other one flips back to its top
            // face.
            turnOn(mTopAlipay, mBottomAlipay);
            turnOff(mTopWeixin, mBottomWeixin);
        } else if (view == mPayByWeixin) {
            mCurrentPay = PAY_BY_WEIXIN;
            if (!mStructPayByWeixin.isNew() && !mStructPayByWeixin.isFetching()) {
                mStructPayByWeixin.request();
            }
            turnOff(mTopAlipay, mBottomAlipay);
            turnOn(mTopWeixin, mBottomWeixin);
        } else if (view == mPayByCard) {
            // The card dialog gets the same purchase data. super.dismiss() hides this dialog
            // without running the override, so listeners, polling and outcome reporting stay
            // untouched.
            final DialogPayCard dialog = new DialogPayCard(getContext(), mType, mTvidOrOrder, mCourseName, mPrice);
            dialog.setOnBuyResultListener(new OnBuyResultListener() {
                @Override
                public void onSuccess(StructQueryOrder structQueryOrder, StatisticHelper.PayType type) {
                    // Setting 4 before dismiss() makes it refresh the balance without reporting
                    // anything itself; the card success is then forwarded here as ByCard.
                    mSuccess = 4;
                    dismiss();
                    mOnBuyResultListener.onSuccess(structQueryOrder, StatisticHelper.PayType.ByCard);
                }

                @Override
                public void onCancel(String error) {
                    // Calling the Dialog show directly skips re-adding listeners, which were never
                    // removed because the hide used super.dismiss().
                    DialogPay.super.show();
                }
            });
            dialog.show();
            super.dismiss();
        } else if (view == mPayConfirm) {
            // The confirm button is only visible when the balance covers the price; it sends the
            // Alipay purchase carrying that deduction and is disabled to block repeat taps.
            mStructPayByAlipay.request();
            mPayConfirm.setText(R.string.pay_paying);
            mPayConfirm.setEnabled(false);
        } else if (view == mTxtDeduct) {
            // A CheckedTextView outside a list does not toggle itself on click, so the state is
            // flipped here before the layout is recomputed.
            mTxtDeduct.toggle();
            useDeduct(mTxtDeduct.isChecked());
        }
    }

    /**
     * Flip states are kept in the top view's tag; a null tag is read as STATE_OFF.
     */
    private static final int STATE_ON = 1;
    private static final int STATE_OFF = 2;
    private static final int STATE_TURNING_ON = 3;
    private static final int STATE_TURNING_OFF = 4;

    /**
     * Flips in two 150 ms halves: the top face turns from 0 to 90 degrees (edge-on), then the
     * faces swap and the bottom turns from -90 to 0, for 300 ms in all. A card that is already on
     * or turning on is left alone, and a running turn-off is cancelled and replaced. STATE_ON is
     * written only when the second half ends.
     */
    private void turnOn(final View top, final View bottom) {
        int state = top.getTag() == null ? STATE_OFF : (int) top.getTag();
        if (state == STATE_TURNING_ON || state == STATE_ON) {
            return;
        }
        ViewCompat.animate(top).cancel();
        ViewCompat.animate(bottom).cancel();
        top.setTag(STATE_TURNING_ON);
        top.setVisibility(View.VISIBLE);
        bottom.setVisibility(View.INVISIBLE);
        ViewCompat.setRotationY(top, 0);
        ViewCompat.animate(top).rotationY(90).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                top.setVisibility(View.INVISIBLE);
                bottom.setVisibility(View.VISIBLE);
                ViewCompat.setRotationY(bottom, -90);
                ViewCompat.animate(bottom).rotationY(0).setDuration(150).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        top.setTag(STATE_ON);
                    }
                }).start();
            }
        }).start();
    }

    /**
     * Mirrors turnOn: the bottom face turns to 90 degrees, then the top face turns from -90 back
     * to 0, and STATE_OFF is written at the end.
     */
    private void turnOff(final View top, final View bottom) {
        int state = top.getTag() == null ? STATE_OFF : (int) top.getTag();
        if (state == STATE_TURNING_OFF || state == STATE_OFF) {
            return;
        }
        ViewCompat.animate(top).cancel();
        ViewCompat.animate(bottom).cancel();
        top.setTag(STATE_TURNING_OFF);
        top.setVisibility(View.INVISIBLE);
        bottom.setVisibility(View.VISIBLE);
        ViewCompat.setRotationY(bottom, 0);
        ViewCompat.animate(bottom).rotationY(90).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                top.setVisibility(View.VISIBLE);
                bottom.setVisibility(View.INVISIBLE);
                ViewCompat.setRotationY(top, -90);
                ViewCompat.animate(top).rotationY(0).setDuration(150).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        top.setTag(STATE_OFF);
                    }
                }).start();
            }
        }).start();
    }

    /**
     * The method last chosen in onClick; it is only written there.
     */
    private int mCurrentPay = 0;

    /**
     * Called right after a purchase result arrives, so the state it checks reflects the request
     * that just finished.
     */
    private void resetData(boolean isWeixin) {
        if (isWeixin) {
            // Lazy means nothing has been requested yet. In that case the spinner is shown and the
            // purchase is requested. A current result with data loads the QR image. An error
            // says the payment failed; a click asks again.
            if (mStructPayByWeixin.isLazy()) {
                mWaitWeixin.setVisibility(View.VISIBLE);
                mQrcodeWeixin.setVisibility(View.INVISIBLE);
                mIconWeixin.setVisibility(View.INVISIBLE);
                mStructPayByWeixin.request();
            } else if (mStructPayByWeixin.isNew() && mStructPayByWeixin.mBean.data != null) {
                // The QR address comes from the purchase result; the listener replaces the spinner
                // once the image arrives.
                ImageLoader.getInstance().loadImage(mStructPayByWeixin.mBean.data.qrcode, mImageLoadingListenerWeixin);
            } else if (mStructPayByWeixin.isError()) {
                Toast.makeText(getContext(), R.string.pay_fail, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (mStructPayByAlipay.isLazy()) {
                mWaitAlipay.setVisibility(View.VISIBLE);
                mQrcodeAlipay.setVisibility(View.INVISIBLE);
                mStructPayByAlipay.request();
            } else if (mStructPayByAlipay.isNew() && mStructPayByAlipay.mBean.data != null) {
                ImageLoader.getInstance().loadImage(mStructPayByAlipay.mBean.data.qrcode, mImageLoadingListenerAlipay);
            } else if (mStructPayByAlipay.isError()) {
                Toast.makeText(getContext(), R.string.pay_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The listener gets the outcome in dismiss(); with none set, dismiss() reports nothing.
     */
    public void setOnBuyResultListener(OnBuyResultListener l) {
        mOnBuyResultListener = l;
    }
}
