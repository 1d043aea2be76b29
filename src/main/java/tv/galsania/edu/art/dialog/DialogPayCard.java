/*
 * Shows a dialog that pays a course price from the user's card balance. The constructor either
 * sets up an add-order request (type 0) or keeps an existing order id. Confirm checks the balance,
 * then runs a chain of requests: add order (only when there is no order id), pay order, then query
 * order. The shared result listener starts each next step when the previous one succeeds. show()
 * registers that listener and loads the balance; dismiss() unregisters it and reports the outcome
 * to the buy-result listener. The charge button hides this dialog behind a top-up dialog and shows
 * it again when that one finishes.
 */
package tv.galsania.edu.art.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructAddOrderCard;
import tv.galsania.edu.art.struct.impl.StructPayOrderCard;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.GlobalData;

public class DialogPayCard extends Dialog implements View.OnClickListener {
    private static final int PAY_BY_ALIPAY = 1;
    private static final int PAY_BY_WEIXIN = 2;
    private static final int PAY_BY_DEDUCT = 3;
    private static final int PAY_BY_CARD = 4;
    private TextView mTxtCourse;
    private TextView mTxtPrice;
    private TextView mTxtBalance;
    private TextView mPayConfirm;
    private TextView mTxtCharge;
    private View mWait;
    private double mPrice;
    private String mCourseName;
    private StructUserDetail mStructUserDetail;
    private StructAddOrderCard mStructAddOrderCard;
    private StructPayOrderCard mStructPayOrderCard;
    private StructQueryOrder mStructQueryOrder;
    private OnBuyResultListener mOnBuyResultListener;
    /**
     * Holds the failure reason from the last failed step, if any, and is passed to onCancel; it
     * stays null when the dialog closes before any failure.
     */
    private String mError;
    /**
     * Set to PAY_BY_CARD (4) only when the final order query succeeds; dismiss() compares it with
     * 4 to choose between onSuccess and onCancel.
     */
    private int mSuccess;
    private Handler mHandler;
    private int mCurrentPay = 0;
    /**
     * Non-null only when the dialog is built for an existing order; in that case
     * mStructAddOrderCard stays null and the add step is skipped.
     */
    private String mOrderId;

    /**
     * A type of 0 means tvidOrOrder names the item for a new order; any other type means
     * tvidOrOrder is an order id that already exists, so paying can start at once.
     */
    public DialogPayCard(Context context, int type, String tvidOrOrder, String courseName, double price) {
        super(context, R.style.Dialog);
        // The user detail is the shared instance from GlobalData; both the balance label and the
        // balance check read it.
        mStructUserDetail = GlobalData.getInstance().getUserDetail();
        mStructPayOrderCard = new StructPayOrderCard();
        mStructQueryOrder = new StructQueryOrder();
        mHandler = new Handler();
        mPrice = price;
        mCourseName = courseName;
        if (0 == type) {
            mStructAddOrderCard = new StructAddOrderCard(tvidOrOrder);
        } else {
            mOrderId = tvidOrOrder;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_card_pay);
        setCancelable(true);
        mTxtCourse = (TextView) findViewById(R.id.course);
        mTxtPrice = (TextView) findViewById(R.id.price);
        mTxtBalance = (TextView) findViewById(R.id.balance);
        mPayConfirm = (TextView) findViewById(R.id.confirm);
        mTxtCharge = (TextView) findViewById(R.id.charge);
        mWait = findViewById(R.id.wait);
        mPayConfirm.setOnClickListener(this);
        mTxtCharge.setOnClickListener(this);

        mTxtCourse.setText(mCourseName);
        mTxtBalance.setText(getContext().getString(R.string.card_balance));

        mTxtPrice.setText(getContext().getString(R.string.pay_price));
        // "#.##" keeps at most two decimals and drops trailing zeros, e.g. 12.0 shows as "12" and
        // 3.456 as "3.46".
        mTxtPrice.append(new DecimalFormat("#.##").format(mPrice));
        mTxtPrice.append(getContext().getString(R.string.pay_unit_yuan));

        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attr);
        // A ColorDrawable of 0 is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void show() {
        super.show();
        // Listeners are attached here so they pair with the removals in dismiss(); show() runs
        // again when the top-up dialog returns.
        mStructUserDetail.addOnResultListener(mOnResultListener);
        if (null != mStructAddOrderCard) {
            mStructAddOrderCard.addOnResultListener(mOnResultListener);
        }
        mStructQueryOrder.addOnResultListener(mOnResultListener);
        mStructPayOrderCard.addOnResultListener(mOnResultListener);
        // This either starts a user-detail fetch or fills in the balance right away.
        resetUserDetail();
    }

    @Override
    public void dismiss() {
        mHandler.removeCallbacksAndMessages(null);
        mStructUserDetail.removeOnResultListener(mOnResultListener);
        if (null != mStructAddOrderCard) {
            mStructAddOrderCard.removeOnResultListener(mOnResultListener);
        }
        mStructQueryOrder.removeOnResultListener(mOnResultListener);
        mStructPayOrderCard.removeOnResultListener(mOnResultListener);
        super.dismiss();
        // Nothing is reported, and user detail is not refreshed, unless a buy-result listener has
        // been set.
        if (null != mOnBuyResultListener) {
            if (mSuccess == 4) {
                mOnBuyResultListener.onSuccess(mStructQueryOrder, StatisticHelper.PayType.ByCard);
            } else {
                mOnBuyResultListener.onCancel(mError);
            }
            // mSuccess is nonzero only after a paid order was confirmed, so user detail is
            // requested again to pick up the reduced balance.
            if (mSuccess != 0) {
                mStructUserDetail.request();
            }
        }
    }

    /**
     * One listener serves all four request objects and tells them apart by identity. Each success
     * moves the chain on (add, then pay, then query); each failure hides the wait view, shows the
     * reason and re-enables the confirm button.
     */
    private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String reason) {
            if (struct == mStructUserDetail) {
                resetUserDetail();
            } else if (struct == mStructAddOrderCard) {
                if (result == StructStatusBase.StructResult.Success) {
                    // The order id created by the add-order response becomes the id of the pay
                    // request.
                    mStructPayOrderCard.setOrderId(mStructAddOrderCard.mBean.orderinfo.order_id);
                    mStructPayOrderCard.request();
                } else {
                    mError = reason;
                    mWait.setVisibility(View.INVISIBLE);
                    Toast.makeText(getContext(), reason, Toast.LENGTH_SHORT).show();
                    mPayConfirm.setText(R.string.pay_confirm);
                    mPayConfirm.setEnabled(true);
                }
            } else if (struct == mStructPayOrderCard) {
                if (result == StructStatusBase.StructResult.Success) {
                    // Uses the existing order id when there is one; otherwise it uses the id from
                    // the add-order response.
                    mStructQueryOrder.setId(null != mOrderId ? mOrderId : mStructAddOrderCard.mBean.orderinfo.order_id);
                    mStructQueryOrder.request();
                } else {
                    mError = reason;
                    mWait.setVisibility(View.INVISIBLE);
                    Toast.makeText(getContext(), reason, Toast.LENGTH_SHORT).show();
                    mPayConfirm.setText(R.string.pay_confirm);
                    mPayConfirm.setEnabled(true);
                }
            } else if (struct == mStructQueryOrder) {
                if (result == StructStatusBase.StructResult.Success) {
                    mSuccess = PAY_BY_CARD;
                    // Dismissing after mSuccess is set makes dismiss() report onSuccess.
                    dismiss();
                } else {
                    mError = reason;
                    mWait.setVisibility(View.INVISIBLE);
                    Toast.makeText(getContext(), reason, Toast.LENGTH_SHORT).show();
                    mPayConfirm.setText(R.string.pay_confirm);
                    mPayConfirm.setEnabled(true);
                }
            }
        }
    };

    /**
     * Requests user detail when it has never been fetched or the last fetch failed. While a fetch
     * is running it does nothing and waits for the listener. Otherwise it writes the balance label
     * followed by the card amount and the unit.
     */
    private void resetUserDetail() {
        if (mStructUserDetail.isLazy() || mStructUserDetail.isError()) {
            mStructUserDetail.request();
        } else if (!mStructUserDetail.isFetching()) {
            mTxtBalance.setText(getContext().getString(R.string.card_balance));
            mTxtBalance.append(mStructUserDetail.mBean.data.card);
            mTxtBalance.append(getContext().getString(R.string.pay_unit_yuan));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mPayConfirm) {
            // Clicks do nothing until user detail holds a current result, because the balance
            // check reads its card field.
            if (mStructUserDetail.isNew()) {
                // The card balance is text and is parsed here; e.g. a balance of "20" against a
                // price of 25.5 shows the not-enough toast and sends no request.
                if (Double.valueOf(mStructUserDetail.mBean.data.card) < mPrice) {
                    Toast.makeText(getContext(), R.string.card_pay_not_enough_balance, Toast.LENGTH_SHORT).show();
                } else {
                    if (null == mOrderId) {
                        mStructAddOrderCard.request();
                    } else {
                        mStructPayOrderCard.setOrderId(mOrderId);
                        mStructPayOrderCard.request();
                    }
                    // The button stays disabled while the chain runs, so a second click cannot
                    // start another order; every failure branch enables it again.
                    mPayConfirm.setText(R.string.pay_paying);
                    mPayConfirm.setEnabled(false);
                    mWait.setVisibility(View.VISIBLE);
                    mWait.requestFocus();
                }
            }
        } else if (v == mTxtCharge) {
            // Calling super.dismiss() skips this class's dismiss(), so the listeners stay attached
            // and no buy result is reported while the top-up dialog is open.
            super.dismiss();
            chargeCard();
        }
    }

    private void chargeCard() {
        DialogCardCharge dialog = new DialogCardCharge(getContext());
        dialog.setOnChargeResultListener(mOnCardChargeResultListener);
        dialog.show();
    }

    /**
     * Both outcomes show this dialog again; a successful top-up also requests user detail so the
     * new balance appears.
     */
    private DialogCardCharge.OnChargeResultListener mOnCardChargeResultListener = new DialogCardCharge.OnChargeResultListener() {
        @Override
        public void onSuccess(int amount) {
            mStructUserDetail.request();
            show();
        }

        @Override
        public void onCancel() {
            show();
        }
    };

    public void setOnBuyResultListener(OnBuyResultListener l) {
        mOnBuyResultListener = l;
    }
}
