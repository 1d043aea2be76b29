/*
 * Runs one in-app purchase through the storekit SDK and the app's server structs, reporting the
 * outcome to an OnTopPayResultListener. pay() registers this object as a transaction observer and
 * as result listener, then fetches the goods record, whose goods_id drives a product lookup that
 * becomes a payment on the queue. A purchased transaction with status "pay" is posted as a JSON
 * order, whose returned id is polled until the server confirms it; then the transaction is
 * finished and onSuccess fires. SDK callbacks reach mHandler through messages, sharing
 * mTransactionResult with it. recycle() undoes pay()'s registrations.
 */
package tv.galsania.edu.art.toppay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalroria.aios.sdk.storekit.TFPayTransactionResult;
import com.jalroria.aios.sdk.storekit.TFPayment;
import com.jalroria.aios.sdk.storekit.TFPaymentQueue;
import com.jalroria.aios.sdk.storekit.TFPaymentTransaction;
import com.jalroria.aios.sdk.storekit.TFPaymentTransactionObserverInterface;
import com.jalroria.aios.sdk.storekit.TFProduct;
import com.jalroria.aios.sdk.storekit.TFProductsRequest;
import com.jalroria.aios.sdk.storekit.TFProductsRequestResultInterface;
import com.jalroria.aios.sdk.storekit.TFProductsResponse;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Observer;
import java.util.Queue;

import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.bean.TopPayInfo;
import tv.galsania.edu.art.struct.impl.StructAddOrderToppay;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructToppayGoods;
import tv.galsania.edu.art.util.Log;

public class TopPayUtil implements TFProductsRequestResultInterface, TFPaymentTransactionObserverInterface {

    /**
     * onSuccess comes by two routes: after the poll confirms the order, with the polled struct, or
     * straight from a "finish" transaction status, with mStructQueryOrder as it stands.
     */
    public interface OnTopPayResultListener {
        public void onSuccess(StructQueryOrder structQueryOrder);

        public void onProductInfoFailed();

        public void onPurchasedFailed();

        public void onAlreadyBuyed();

        public void onPriceUnsame(int askPrice, int topPayPrice);
    }

    /**
     * Distinct Message.what codes by which the SDK callbacks hand work to mHandler.
     */
    private static final int PRODUCT_INFO_FAILURE = 0X0B;
    private static final int PRODUCT_INFO_SUCCESS = 0X0C;
    private static final int PURCHARSE_SUCCESS = 0X0D;
    private static final int PURCHARSE_FAILED = 0X0E;
    private static final int PURCHARSE_PAYED = 0X0F;
    private static final int PURCHARSE_PURCHASED_ALREADY = 0X10;
    private Observer mObserver;
    private final OnTopPayResultListener mListener;
    /**
     * Held weakly; mContext.get() is what FinishPayment receives, and it yields null once the
     * context has been collected.
     */
    WeakReference<Context> mContext;
    /**
     * Set by DidReceiveResponse before PRODUCT_INFO_SUCCESS is sent, and read by the handler to
     * build the payment.
     */
    TFProduct mProductInfo;
    /**
     * Written by the SDK transaction callbacks, read later by mHandler to build the order and by
     * the poll when it finishes the payment.
     */
    TFPayTransactionResult mTransactionResult;
    private final String mTvid;
    /**
     * Price in hundredths, truncated by the int cast: 12.5 becomes 1250.
     */
    private int mPrice;
    TFProductsRequest mTfProductsRequest;
    TFPaymentQueue mTfPaymentQueue;
    /**
     * Registered on all three structs; it tells them apart by identity and advances the chain
     * goods, product lookup, then add order, query order, poll.
     */
    private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {

        @Override
        public void onResult(StructStatusBase structStatusBase,
                             StructStatusBase.StructResult result, String msg) {
            if (structStatusBase == mStructTopPayGoods) {
                if (result == StructStatusBase.StructResult.Success) {
                    // goods_id is parsed into the int id the product request needs; a non-numeric
                    // id throws NumberFormatException here.
                    mTfProductsRequest.startRequest(TopPayUtil.this, new int[]{Integer.parseInt(mStructTopPayGoods.mBean.info.goods_id)});
                } else {
                    mListener.onProductInfoFailed();
                }
            } else if (structStatusBase == mStructAddOrderToppay) {
                if (result == StructStatusBase.StructResult.Success) {
                    // The id returned by the add-order call is the one every later poll queries.
                    mStructQueryOrder.setId(mStructAddOrderToppay.mBean.data.order_id);
                    mStructQueryOrder.request();
                } else {
                    mListener.onPurchasedFailed();
                }
            } else if (structStatusBase == mStructQueryOrder) {
                int statusCode = 0;
                try {
                    // A missing field or non-numeric status leaves statusCode at 0, which
                    // schedules another query rather than failing.
                    statusCode = Integer.valueOf(((StructQueryOrder) structStatusBase).mBean.data.order_status);
                } catch (Exception e) {

                }
                // Keep polling the order until the server reports status 4
                if (statusCode == 4) {
                    // The SDK transaction is finished only after the server confirms, using the
                    // result stored by UpdateTransactions.
                    mTfPaymentQueue.FinishPayment(mContext.get(), mTransactionResult);
                    mListener.onSuccess((StructQueryOrder) structStatusBase);
                } else {
                    // Each delayed query's reply re-enters this branch, so queries repeat with a
                    // 2000 ms gap.
                    mHandler.postDelayed(mQueryResult, 2000);
                }
            }
        }
    };
    StructToppayGoods mStructTopPayGoods;
    StructAddOrderToppay mStructAddOrderToppay;
    StructQueryOrder mStructQueryOrder;
    Runnable mQueryResult = new Runnable() {

        @Override
        public void run() {
            mStructQueryOrder.request();
        }

    };
    /**
     * Handler() binds to the Looper of the thread that constructs this object, so the branches
     * below run there whichever thread the SDK calls back on.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == PRODUCT_INFO_SUCCESS) {
                // Buys a quantity of 1 of the product saved by DidReceiveResponse.
                mTfPaymentQueue.AddPayment(new TFPayment(1, mProductInfo));
            } else if (msg.what == PRODUCT_INFO_FAILURE) {
                mListener.onProductInfoFailed();
            } else if (msg.what == PURCHARSE_SUCCESS) {
                mListener.onSuccess(mStructQueryOrder);
            } else if (msg.what == PURCHARSE_FAILED) {
                mListener.onPurchasedFailed();
            } else if (msg.what == PURCHARSE_PAYED) {
                // Copies the purchased transaction's fields into TopPayInfo, turning numeric ids
                // into strings, to form the JSON body of the add-order request.
                TopPayInfo topPayInfo = new TopPayInfo();
                topPayInfo.pay_info.orderid = mTransactionResult.orderid;
                topPayInfo.pay_info.receipt = mTransactionResult.receipt;
                topPayInfo.pay_info.id = String.valueOf(mTransactionResult.id);
                topPayInfo.pay_info.goods_id = String.valueOf(mTransactionResult.goods_id);
                topPayInfo.pay_info.customer = String.valueOf(mTransactionResult.customer);
                topPayInfo.pay_info.status = mTransactionResult.status;
                Gson gson = new GsonBuilder().create();
                String json = gson.toJson(topPayInfo);
                Log.v("TopPay", json);
                try {
                    // The JSON is URL-encoded as UTF-8 and sent with the tvid; an exception here
                    // is only printed, so no listener call follows.
                    mStructAddOrderToppay.setParams(mTvid, URLEncoder.encode(json, "utf-8"));
                    mStructAddOrderToppay.request();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == PURCHARSE_PURCHASED_ALREADY) {
                mListener.onAlreadyBuyed();
            }
        }
    };

    /**
     * Only builds the structs and SDK handles; nothing is requested until pay().
     */
    public TopPayUtil(Context context, String tvid, double price, OnTopPayResultListener listener) {
        mContext = new WeakReference<>(context);
        mTfProductsRequest = TFProductsRequest.GetTFProductsRequest(context);
        mTfPaymentQueue = TFPaymentQueue.GetPaymentQueue(context);
        mListener = listener;
        mTvid = tvid;
        mPrice = (int) (price * 100);
        mStructTopPayGoods = new StructToppayGoods(tvid);
        mStructAddOrderToppay = new StructAddOrderToppay();
        mStructQueryOrder = new StructQueryOrder();
    }

    /**
     * Reverses each registration made by pay().
     */
    public void recycle() {
        mTfPaymentQueue.RemoveTransactionObserver(mObserver);
        mStructQueryOrder.removeOnResultListener(mOnResultListener);
        mStructAddOrderToppay.removeOnResultListener(mOnResultListener);
        mStructTopPayGoods.removeOnResultListener(mOnResultListener);
    }

    /**
     * Listeners are added before the goods request so its result reaches mOnResultListener.
     */
    public void pay() {

        mObserver = mTfPaymentQueue.AddTransactionObserver(this);
        mStructQueryOrder.addOnResultListener(mOnResultListener);
        mStructAddOrderToppay.addOnResultListener(mOnResultListener);
        mStructTopPayGoods.addOnResultListener(mOnResultListener);
        mStructTopPayGoods.request();
    }

    @Override
    public void DidReceiveResponse(TFProductsRequest request,
                                  TFProductsResponse response) {
        // Any id the SDK could not resolve counts as failure even if products came back; when both
        // lists are null or empty no message is sent and the listener hears nothing.
        if (response.nonproductids != null
                && response.nonproductids.size() > 0) {
            mHandler.sendEmptyMessage(PRODUCT_INFO_FAILURE);
        } else if (response.tfProductList != null
                && response.tfProductList.size() > 0) {
            // Only the first product is taken; a single id was requested.
            mProductInfo = response.tfProductList.get(0);
            mHandler.sendEmptyMessage(PRODUCT_INFO_SUCCESS);
        }
    }

    @Override
    public void ReceiveRentResponse(long arg0, long arg1, long arg2) {

    }

    @Override
    public void RemovedTransactions(Queue<TFPaymentTransaction> arg0,
                                    ArrayList<TFPaymentTransaction> arg1) {

    }

    @Override
    public void UpdateTransactions(Queue<TFPaymentTransaction> observer,
                                   ArrayList<TFPaymentTransaction> transactions) {
        // Only Purchased and Failed states send messages; a purchased status other than "pay",
        // "finish" or "fail" sends none.
        for (TFPaymentTransaction transaction : transactions) {
            if (transaction.getState() ==
                    TFPaymentTransaction.TransactionState.PaymentTransactionStatePurchased) {
                // The handler reads this field when it handles the message, not when it is sent,
                // so with several purchased transactions in one batch it sees the last one stored.
                mTransactionResult = transaction.getM_tfPayTransactionResult();
                if ("pay".equals(mTransactionResult.status)) {
                    mHandler.sendEmptyMessage(PURCHARSE_PAYED);
                } else if ("finish".equals(mTransactionResult.status)) {
                    mHandler.sendEmptyMessage(PURCHARSE_SUCCESS);
                } else if ("fail".equals(mTransactionResult.status)) {
                    mHandler.sendEmptyMessage(PURCHARSE_FAILED);
                }
            } else if (transaction.getState() == TFPaymentTransaction.
                    TransactionState.PaymentTransactionStateFailed) {
                mHandler.sendEmptyMessage(PURCHARSE_FAILED);
            }
        }
    }

    @Override
    public void RestoreCompletedTransactionsFailedWithError(
            Queue<TFPaymentTransaction> arg0, Error arg1) {
        // A restore error is reported to the listener as a purchase failure.
        mHandler.sendEmptyMessage(PURCHARSE_FAILED);
    }

    @Override
    public void PaymentQueueRestoreCompletedTransactionsFinished(Queue<TFPaymentTransaction> arg0,
                                                                 ArrayList<TFPaymentTransaction> transactions) {
        // Each restored transaction sends its own message, so onAlreadyBuyed can fire more than
        // once per batch.
        for (TFPaymentTransaction transaction : transactions) {
            if (transaction.getState() ==
                    TFPaymentTransaction.TransactionState.PaymentTransactionStateRestored) {
                mTransactionResult = transaction.getM_tfPayTransactionResult();
                mHandler.sendEmptyMessage(PURCHARSE_PURCHASED_ALREADY);
            }
        }
    }
}
