/*
 * Asks the server for an order id for one goods item. doInBackground takes the first Bundle passed
 * to the task. goodsOrderCreate turns its token, openID, device_id, app_package and goods_id into
 * a JSON body and sends it with three box headers through the inherited httpDesJson. onPostExecute
 * then hands the resulting Bundle to the listener. Failures come back as a Bundle holding refer 0
 * and a msg instead of an exception.
 */
package com.jalroria.aios.service;

import android.os.Bundle;

import com.jalroria.aios.utils.GlobalGetUrl;
import com.jalroria.aios.utils.ThtfLog;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class GetOidAsynTask extends BaseAsynTask<Bundle,Bundle,Bundle>
{

    public GetOidAsynTask(AsynTaskListener listener)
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
            // Running the task with no arguments makes this index throw, and the catch below turns
            // that into the "Bundle error" result.
            Bundle bundle = params[0];
            resultBundle = goodsOrderCreate(bundle);
        }
        catch (Exception e)
        {

            e.printStackTrace();
            resultBundle = new Bundle();
            // A "refer" of 0 plus "msg" is the failure shape listeners check, the same one
            // goodsOrderCreate uses for its own errors.
            resultBundle.putInt("refer",   0);
            resultBundle.putString("msg", "Bundle error");
        }

        return resultBundle;
    }

    //执行后
    @Override
    protected void onPostExecute(Bundle result) {
        super.onPostExecute(result);
        // Without a listener the result is simply dropped.
        if (listener != null)
            listener.done(result);
    }

    //进度修改
    @Override
    protected void onProgressUpdate(Bundle... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Builds the request from the caller's Bundle and returns whatever httpDesJson returns. Any
     * exception inside the try, including one from a null bundle or from httpDesJson itself,
     * becomes refer 0 with "prepare parameter error".
     */
    public Bundle goodsOrderCreate(Bundle bundle)
    {
        Bundle requestBundle;
        try
        {
            JSONObject mJsonObject = new JSONObject();
            // A missing string key reads as null, and org.json's put with a null value leaves the
            // key out of the body rather than writing null.
            mJsonObject.put("token", bundle.getString("token"));
            mJsonObject.put("openID", bundle.getString("openID"));
            mJsonObject.put("device_id", bundle.getString("device_id"));
            mJsonObject.put("app_package", bundle.getString("app_package"));
            // getLong gives 0 when goods_id is absent, and also when the caller stored it with
            // putInt, because Bundle does not convert between int and long.
            mJsonObject.put("goods_id", bundle.getLong("goods_id"));

            String bodyJsonStr = mJsonObject.toString();
            // The three headers carry values read from the shared cacheManager; the box GUID read
            // below is passed separately as httpDesJson's last argument.
            BasicHeader headerId = new BasicHeader("TF_BOX_ID", cacheManager.getBoxID());
            BasicHeader headerencode = new BasicHeader("TF_ENCODE", cacheManager.getEncode());
            BasicHeader headerromtype = new BasicHeader("TF_BOX_ROM",cacheManager.getBOXROM());
            Header[] mHeaders = {headerId,headerencode,headerromtype};// header信封
            String dek    = cacheManager.getBOXGUID();
            String urikey = "uri_goods_getOid";
            String url = GlobalGetUrl.uri_goods_getOid;
            ThtfLog.i("TF-Store-kit","GetOidAsynTask send url = "+url);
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
