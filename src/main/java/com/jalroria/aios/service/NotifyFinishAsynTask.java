/*
 * Sends a receipt string together with user identifiers to the uri_notifyFinish endpoint.
 * doInBackground takes the first Bundle given to the task. goodsGet packs its token, openID,
 * app_package and receipt into a JSON body and sends it with three box headers through the
 * inherited httpDesJson. onPostExecute passes the returned Bundle to the listener. Failures become
 * a Bundle holding refer 0 and a msg.
 */
package com.jalroria.aios.service;

import android.os.Bundle;

import com.jalroria.aios.utils.GlobalGetUrl;
import com.jalroria.aios.utils.ThtfLog;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class NotifyFinishAsynTask extends BaseAsynTask<Bundle,Bundle,Bundle> {

    public NotifyFinishAsynTask(AsynTaskListener listener)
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
            // With no arguments this index throws, and the catch returns "Bundle error".
            Bundle bundle = params[0];
            resultBundle = goodsGet(bundle);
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
        // If no listener was given, the result goes nowhere.
        if (listener != null)
            listener.done(result);
    }

    //进度修改
    @Override
    protected void onProgressUpdate(Bundle... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Any exception in the try, including one from httpDesJson, yields refer 0 with "prepare
     * parameter error" instead of propagating.
     */
    public Bundle goodsGet(Bundle bundle)
    {
        Bundle requestBundle;
        try
        {
            // organize json parameter
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("token", bundle.getString("token"));
            mJsonObject.put("openID", bundle.getString("openID"));
            mJsonObject.put("app_package", bundle.getString("app_package"));
            // The receipt is sent as given. If it is absent, getString returns null and put leaves
            // the key out, so the request goes without it.
            mJsonObject.put("receipt", bundle.getString("receipt"));

            String bodyJsonStr = mJsonObject.toString();
            // organize push header message
            BasicHeader headerId = new BasicHeader("TF_BOX_ID", cacheManager.getBoxID());
            BasicHeader headerencode = new BasicHeader("TF_ENCODE", cacheManager.getEncode());
            BasicHeader headerromtype = new BasicHeader("TF_BOX_ROM",cacheManager.getBOXROM());
            Header[] mHeaders = {headerId,headerencode,headerromtype};// header信封
            // The box GUID goes to httpDesJson as its last argument, beside the urikey and the
            // fixed false flag.
            String dek    = cacheManager.getBOXGUID();
            String urikey = "uri_notifyFinish";
            String url = GlobalGetUrl.uri_notifyFinish;
            ThtfLog.i("TF-Store-kit","GetProductInfoAsynTask send url = "+url);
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
