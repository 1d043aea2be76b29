/*
 * Starts a TopPayUtil purchase as soon as the dialog shows and closes the dialog when the utility
 * reports back. Each failure callback stores a localized message in mError; success stores the
 * returned order query and sets mSuccess, and every callback then dismisses. dismiss() recycles
 * the utility and reports onSuccess or onCancel to the buy-result listener before closing the
 * window.
 */
package tv.galsania.edu.art.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.toppay.TopPayUtil;
import tv.galsania.edu.art.umeng.StatisticHelper;

public class DialogTopPay extends Dialog {
    private static final int PAY_BY_ALIPAY = 1;
    private static final int PAY_BY_WEIXIN = 2;
    private static final int PAY_BY_DEDUCT = 3;
    private static final int PAY_BY_TOPPAY = 4;
    private OnBuyResultListener mOnBuyResultListener;
    private String mError;
    private int mSuccess;
    private StructQueryOrder mStructQueryOrder;
    TopPayUtil mTopPayUtil;

    public DialogTopPay(Context context, String tvid, double price) {
        super(context, R.style.Dialog);
        // The listener field is already set here, because field initializers run before the
        // constructor body.
        mTopPayUtil = new TopPayUtil(context, tvid, price, mOnTopPayResultListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_toppay);
        setCancelable(true);

        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attr);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void show() {
        super.show();
        // The purchase starts on every call to show(), after the window is up.
        mTopPayUtil.pay();
    }

    @Override
    public void dismiss() {
        mTopPayUtil.recycle();
        if (null != mOnBuyResultListener) {
            // 4 is PAY_BY_TOPPAY and is set only by the success callback; any other value,
            // including a close with back, reports mError, which may then be null.
            if (mSuccess == 4) {
                mOnBuyResultListener.onSuccess(mStructQueryOrder, StatisticHelper.PayType.ByTopPay);
            } else {
                mOnBuyResultListener.onCancel(mError);
            }
        }
        super.dismiss();
    }

    private TopPayUtil.OnTopPayResultListener mOnTopPayResultListener = new TopPayUtil.OnTopPayResultListener() {
        @Override
        public void onPriceUnsame(int priceTopPay, int priceYusi) {
            // Both prices are passed in, but only the fixed message is kept.
            mError = getContext().getString(R.string.pay_toppay_price_unsame);
            dismiss();
        }

        @Override
        public void onProductInfoFailed() {
            mError = getContext().getString(R.string.pay_toppay_info_failed);
            dismiss();
        }

        @Override
        public void onSuccess(StructQueryOrder structQueryOrder) {
            mSuccess = DialogTopPay.PAY_BY_TOPPAY;
            mStructQueryOrder = structQueryOrder;
            dismiss();
        }

        @Override
        public void onPurchasedFailed() {
            mError = getContext().getString(R.string.pay_toppay_failed);
            dismiss();
        }

        @Override
        public void onAlreadyBuyed() {
            mError = getContext().getString(R.string.pay_toppay_already_buyed);
            dismiss();
        }
    };

    public void setOnBuyResultListener(OnBuyResultListener l) {
        mOnBuyResultListener = l;
    }
}
