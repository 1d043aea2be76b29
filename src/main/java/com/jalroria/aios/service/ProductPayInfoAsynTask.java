/*
 * Requests payment information for one goods item and order. doInBackground takes the first Bundle
 * argument of the task. goodsPayInfoGet fills a ProductPayBody from it, serialises it with toJson
 * and sends the result with three box headers through the inherited httpDesJson. onPostExecute
 * hands the resulting Bundle to the listener. Errors are returned as a Bundle with refer 0 and a
 * msg.
 */
package com.jalroria.aios.service;

import android.os.Bundle;

import com.jalroria.aios.sdk.storekit.ProductPayBody;
import com.jalroria.aios.utils.GlobalGetUrl;
import com.jalroria.aios.utils.ThtfLog;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class ProductPayInfoAsynTask extends BaseAsynTask<Bundle,Bundle,Bundle>
{

    public ProductPayInfoAsynTask(AsynTaskListener listener)
    {
        super(listener);

    }

    protected void onPreExecute()
    {
        System.out.println("pretExecute------");
        super.onPreExecute();
    }

    //耗时操作
    @Override
    protected Bundle doInBackground (Bundle... params)
    {
        super.doInBackground(params);
        Bundle resultBundle;
        try
        {
            // Empty params make this index throw, and the catch returns that as "Bundle error".
            Bundle bundle = params[0];
            resultBundle = goodsPayInfoGet(bundle);
        }
        catch (Exception e)
        {

            e.printStackTrace();
            resultBundle = new Bundle();
            resultBundle.putInt("refer",   0);
            resultBundle.putString("msg", "Bundle error");
        }

        return resultBundle;
    }

    //执行后
    @Override
    protected void onPostExecute(Bundle result) {
        super.onPostExecute(result);
        // Skipped when no listener was supplied.
        if (listener != null)
            listener.done(result);
    }

    //进度修改
    @Override
    protected void onProgressUpdate(Bundle... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Any exception in the try, whether from a null bundle, from toJson or from the request,
     * becomes refer 0 with "prepare parameter error".
     */
    public Bundle goodsPayInfoGet(Bundle bundle)
    {
        Bundle requestBundle;
        try
        {
            // organize json parameter
            ProductPayBody mProductPayBody = new ProductPayBody();
            mProductPayBody.token=bundle.getString("token");
            mProductPayBody.openID = bundle.getString("openID");
            mProductPayBody.client_key = bundle.getString("client_key");
            mProductPayBody.app_package = bundle.getString("app_package");
            // goods_id is read with getInt here, so it must be stored with putInt. A value put
            // with putLong, or no value at all, reads as 0.
            mProductPayBody.goods_id = bundle.getInt("goods_id");
            mProductPayBody.order_id = bundle.getString("order_id");
            // The JSON comes from ProductPayBody.toJson rather than a JSONObject, so how null
            // fields such as a missing order_id appear depends on that method.
            String bodyJsonStr = mProductPayBody.toJson();
            // organize push header message
            BasicHeader headerId = new BasicHeader("TF_BOX_ID", cacheManager.getBoxID());
            BasicHeader headerencode = new BasicHeader("TF_ENCODE", cacheManager.getEncode());
            BasicHeader headerromtype = new BasicHeader("TF_BOX_ROM",cacheManager.getBOXROM());
            Header[] mHeaders = {headerId,headerencode,headerromtype};// header信封
            // The box GUID is passed as httpDesJson's last argument, not as a header.
            String dek    = cacheManager.getBOXGUID();
            String urikey = "getGoodsPayInfo";
            String url = GlobalGetUrl.uri_getGoodsPayInfo;
            ThtfLog.i("TF-Store-kit","ProductPayInfoAsynTask send url = "+url);
            requestBundle=httpDesJson(url, urikey, bodyJsonStr, mHeaders, false,dek);
        }
        catch (Exception e)
        {

            requestBundle = new Bundle();
            requestBundle.putInt("refer",   0);
            requestBundle.putString("msg", "prepare parameter error");
        }
        return requestBundle;
    }

}
