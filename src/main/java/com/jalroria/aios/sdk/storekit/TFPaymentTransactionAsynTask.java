/*
 * Runs one purchase step off the UI thread. From a queue of transactions it takes the first one
 * still in the init state, marks it purchasing and tells the queue's observers. It then asks the
 * server to create an order for that transaction's goods. The base class first makes sure a box id
 * is cached, because the order body and headers need it. The progress notice reaches payment_queue
 * on the UI thread, and the server's Bundle goes to the listener when the task ends.
 */
package com.jalroria.aios.sdk.storekit;

import android.os.Bundle;

import com.jalroria.aios.service.AsynTaskListener;
import com.jalroria.aios.service.BaseAsynTask;
import com.jalroria.aios.utils.GlobalGetUrl;
import com.jalroria.aios.utils.ThtfLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * The input is a transaction queue, progress values are observer notifications, and the result is
 * the Bundle built by httpDesJson.
 */
public class TFPaymentTransactionAsynTask extends BaseAsynTask<Queue<TFPaymentTransaction>, TFPaymentQueue.TransactionOperatorNotify, Bundle> {
    /**
     * Its observers receive each notification published from doInBackground.
     */
    TFPaymentQueue payment_queue;
    String tokens;
    String open_ids;
    public TFPaymentTransactionAsynTask(AsynTaskListener listener, TFPaymentQueue queue, String token, String open_id, String app_package) {
        super(listener);
        ThtfLog.i("TF-Store-kit", "TFPaymentTransactionAsynTask");
        payment_queue = queue;
        tokens = token;
        open_ids = open_id;
        app_packages = app_package;
    }
    // 下订单
    String app_packages;
    /**
     * Posts the order as plain JSON because des is false. The box GUID is passed as the key so an
     * encrypted reply can still be decoded. If building the request throws, the result is refer 0
     * (REFER_ERROR) with a message.
     */
    public Bundle goodsOrderCreate(TFPaymentTransaction action){
        Bundle bundle = null;
        try {
            ThtfLog.i("TF-Store-kit", "goodsOrderCreate");
            // jsonbody
            JSONObject orderObj = new JSONObject();
            orderObj.put("token", tokens);
            orderObj.put("openID", open_ids);
            orderObj.put("device_id", cacheManager.getBoxID());
            orderObj.put("app_package", app_packages);
            orderObj.put("goods_id",action.m_payment.getProduct().goods_id);

            String body = orderObj.toString();

            // header
            Header[] header = new Header[3];
            header[0] = new BasicHeader("TF_BOX_ID", cacheManager.getBoxID());
            header[1] = new BasicHeader("TF_ENCODE", cacheManager.getEncode());
            header[2] = new BasicHeader("TF_BOX_ROM", cacheManager.getBOXROM());

            String key = cacheManager.getBOXGUID();
            String uriName = "uri_goods_getOid";
            String url = GlobalGetUrl.uri_goods_getOid;
            ThtfLog.i("TF-Store-kit", "TFPaymentTransactionAsynTask send url = " + url);
            bundle = httpDesJson(url, uriName, body, header, false, key);
        } catch (Exception e) {
            bundle = new Bundle();
            bundle.putInt("refer", 0);
            bundle.putString("msg", "prepare parameter error");
        }
        return bundle;
    }

    @Override
    protected Bundle doInBackground(Queue<TFPaymentTransaction>... params) {
        // Runs checkBoxLogin first, so getBoxID below is filled in if the box login succeeds.
        super.doInBackground(params);
        Bundle bundle = null;
        try {
		// With no argument, or with no transaction in the init state, bundle stays null and the
		// listener receives null.
		if (params[0] != null) {
		    Queue<TFPaymentTransaction> queue = params[0];
		    Iterator<TFPaymentTransaction> iter = queue.iterator();
		    TFPaymentTransaction transaction = null;

		    // Only the first init transaction in iteration order is handled per run; any others
		    // wait for another execution.
		    while (iter.hasNext()) {
			TFPaymentTransaction action = iter.next();
			if (action.state == TFPaymentTransaction.TransactionState.PaymentTransactionStateInit)
			{
			    transaction = action;
			    break;
			}
		    }

		    if (transaction != null) {
			// The state changes before the network call, so observers see purchasing while the
			// order is pending.
			transaction.state = TFPaymentTransaction.TransactionState.PaymentTransactionStatePurchasing;
			ArrayList<TFPaymentTransaction> p = new ArrayList<TFPaymentTransaction>();
			p.add(transaction);
			// 通知队列观察者交易状态已更新
			TFPaymentQueue.TransactionOperatorNotify n = new TFPaymentQueue.TransactionOperatorNotify(TFPaymentQueueOperator.update, p);
			// publishProgress hands the notice to onProgressUpdate on the UI thread.
			publishProgress(n);
			bundle = goodsOrderCreate(transaction);
		    }
		}
        } catch (Exception e) {
            e.printStackTrace();

            bundle = new Bundle();
            bundle.putInt("refer", 0);
            bundle.putString("msg", "Bundle error");
        }
        return bundle;
    }

    @Override
    protected void onProgressUpdate(TFPaymentQueue.TransactionOperatorNotify... values) {
        super.onProgressUpdate(values);
        for (TFPaymentQueue.TransactionOperatorNotify n : values) {
            payment_queue.notifyObservers(n);
        }
    }

    protected void onPreExecute() {
        System.out.println("pretExecute------");
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Bundle result) {
        super.onPostExecute(result);

        // The listener may be absent, and result can be null as described in doInBackground.
        if(listener != null)
            listener.done(result);
    }
}
