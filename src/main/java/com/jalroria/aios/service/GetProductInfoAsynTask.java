/*
 * Looks up details for several goods at once. doInBackground takes the first Bundle argument of
 * the task. goodsGet builds a JSON body from device_id, app_package and an int array of goods ids,
 * then sends it with three box headers through the inherited httpDesJson. onPostExecute hands the
 * result Bundle to the listener. This body carries no token or openID, and failures produce a
 * Bundle with refer 0 and a msg.
 */
package com.jalroria.aios.service;

import android.os.Bundle;

import com.jalroria.aios.utils.GlobalGetUrl;
import com.jalroria.aios.utils.ThtfLog;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetProductInfoAsynTask extends BaseAsynTask<Bundle,Bundle,Bundle>
{

    public GetProductInfoAsynTask(AsynTaskListener listener)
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
            // Passing no argument to the task makes this index throw, which is reported as "Bundle
            // error".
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
        // A null listener means the result is ignored.
        if (listener != null)
            listener.done(result);
    }

    //进度修改
    @Override
    protected void onProgressUpdate(Bundle... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Returns httpDesJson's Bundle unchanged, and any exception in the try ends as refer 0 with
     * "prepare parameter error".
     */
    public Bundle goodsGet(Bundle bundle)
    {
        Bundle requestBundle;
        try
        {
            // organize json parameter
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("device_id", bundle.getString("device_id"));
            mJsonObject.put("app_package", bundle.getString("app_package"));
            // goods_id must be stored with putIntArray. If it is missing or stored as another
            // type, getIntArray gives null and the length check below throws, which the catch
            // reports as "prepare parameter error".
            int[] GoodsId = bundle.getIntArray("goods_id");
            JSONArray arry =new JSONArray();
            // Elements are copied in order, so ids {5, 9} become "goods_id":[5,9], and an empty
            // array sends an empty JSON array.
            for(int mi=0;mi<GoodsId.length;mi++)
            {
                arry.put(GoodsId[mi]);
            }
            mJsonObject.put("goods_id", arry);

            String bodyJsonStr = mJsonObject.toString();
            // organize push header message
            BasicHeader headerId = new BasicHeader("TF_BOX_ID", cacheManager.getBoxID());
            BasicHeader headerencode = new BasicHeader("TF_ENCODE", cacheManager.getEncode());
            BasicHeader headerromtype = new BasicHeader("TF_BOX_ROM",cacheManager.getBOXROM());
            // Header order is box id, encode, then ROM, all read from the shared cacheManager; the
            // box GUID is passed to httpDesJson separately.
            Header[] mHeaders = {headerId,headerencode,headerromtype};// header信封
            String dek    = cacheManager.getBOXGUID();
            String urikey = "uri_goods_getGoodsInfo";
            String url = GlobalGetUrl.uri_goods_getGoodsInfo;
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
