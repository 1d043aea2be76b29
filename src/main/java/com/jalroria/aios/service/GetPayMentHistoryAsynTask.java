/*
 * Fetches payment history. doInBackground reads the first Bundle argument of the task. goodsGet
 * copies its token, openID, client_key, app_package and status into a JSON body and sends it with
 * three box headers through the inherited httpDesJson under the uri_findHistory key. onPostExecute
 * gives the resulting Bundle to the listener. Errors come back as a Bundle with refer 0 and a msg.
 */
package com.jalroria.aios.service;

import android.os.Bundle;

import com.jalroria.aios.utils.GlobalGetUrl;
import com.jalroria.aios.utils.ThtfLog;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class GetPayMentHistoryAsynTask extends BaseAsynTask<Bundle,Bundle,Bundle> {

    public GetPayMentHistoryAsynTask(AsynTaskListener listener)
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
            // An empty params array throws here and is reported as "Bundle error", while a null
            // Bundle instead fails inside goodsGet.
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
        // With no listener the result is discarded.
        if (listener != null)
            listener.done(result);
    }

    //进度修改
    @Override
    protected void onProgressUpdate(Bundle... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Returns httpDesJson's Bundle unchanged. Any exception in the try, whether from a null
     * bundle, from JSON building or from the request itself, is reported as "prepare parameter
     * error".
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
            mJsonObject.put("client_key", bundle.getString("client_key"));
            mJsonObject.put("app_package", bundle.getString("app_package"));
            // status is read as a string, so a caller that stored it with putInt gets null here
            // and the key is left out of the JSON.
            mJsonObject.put("status", bundle.getString("status"));


            String bodyJsonStr = mJsonObject.toString();
            // organize push header message
            BasicHeader headerId = new BasicHeader("TF_BOX_ID", cacheManager.getBoxID());
            BasicHeader headerencode = new BasicHeader("TF_ENCODE", cacheManager.getEncode());
            BasicHeader headerromtype = new BasicHeader("TF_BOX_ROM",cacheManager.getBOXROM());
            Header[] mHeaders = {headerId,headerencode,headerromtype};// header信封
            // The box GUID from cacheManager goes to httpDesJson as its last argument rather than
            // as a header.
            String dek    = cacheManager.getBOXGUID();
            String urikey = "uri_findHistory";
            String url = GlobalGetUrl.uri_findHistory;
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
