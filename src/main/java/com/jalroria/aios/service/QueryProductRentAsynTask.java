/*
 * Queries the uri_goods_queryRent endpoint for one goods item. doInBackground takes the first
 * Bundle argument of the task. goodsGetRent turns its token, openID, device_id, app_package and
 * goods_id into a JSON body and sends it with three box headers through the inherited httpDesJson.
 * onPostExecute gives the resulting Bundle to the listener. Failures arrive as a Bundle with refer
 * 0 and a msg.
 */
package com.jalroria.aios.service;

import android.os.Bundle;

import com.jalroria.aios.utils.GlobalGetUrl;
import com.jalroria.aios.utils.ThtfLog;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class QueryProductRentAsynTask extends BaseAsynTask<Bundle,Bundle,Bundle> {

    public QueryProductRentAsynTask(AsynTaskListener listener)
    {
        super(listener);
    }

    protected void onPreExecute()
    {
        System.out.println("pretExecute------");
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground (Bundle... params)
    {
        super.doInBackground(params);
        Bundle resultBundle;
        try
        {
            // No argument makes this index throw, which is reported as "Bundle error".
            Bundle bundle = params[0];
            resultBundle = goodsGetRent(bundle);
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

    @Override
    protected void onPostExecute(Bundle result) {
        super.onPostExecute(result);
        // The result is dropped if the listener is null.
        if (listener != null)
            listener.done(result);
    }

    @Override
    protected void onProgressUpdate(Bundle... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Returns httpDesJson's Bundle. Any exception in the try, whether from a null bundle, JSON
     * building or the request, becomes refer 0 with "prepare parameter error".
     */
    public Bundle goodsGetRent(Bundle bundle)
    {
        Bundle requestBundle;
        try
        {
            // organize json parameter
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("token", bundle.getString("token"));
            mJsonObject.put("openID", bundle.getString("openID"));
            // Missing string keys read as null and are left out of the JSON by put.
            mJsonObject.put("device_id", bundle.getString("device_id"));
            mJsonObject.put("app_package", bundle.getString("app_package"));
            // goods_id is read as a long, so a value stored with putInt, or none at all, reads as
            // 0 and is sent as "goods_id":0.
            mJsonObject.put("goods_id", bundle.getLong("goods_id"));

            String bodyJsonStr = mJsonObject.toString();
            // organize push header message
            BasicHeader headerId = new BasicHeader("TF_BOX_ID", cacheManager.getBoxID());
            BasicHeader headerencode = new BasicHeader("TF_ENCODE", cacheManager.getEncode());
            BasicHeader headerromtype = new BasicHeader("TF_BOX_ROM",cacheManager.getBOXROM());
            Header[] mHeaders = {headerId,headerencode,headerromtype};// header信封
            // The box GUID from cacheManager is handed to httpDesJson as its final argument rather
            // than as one of the headers.
            String dek    = cacheManager.getBOXGUID();
            String urikey = "uri_goods_queryRent";
            String url = GlobalGetUrl.uri_goods_queryRent;
            ThtfLog.i("TF-Store-kit","QueryProductRentAsynTask send url = "+url);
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
