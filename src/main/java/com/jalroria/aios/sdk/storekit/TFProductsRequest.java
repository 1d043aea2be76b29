/*
 * Looks up product details for the calling app. startRequest stores the result delegate and the
 * wanted goods ids, prepares the shared CacheManager and opens LoginActivity. RequestProductinfo
 * then sends the device id, package name and ids through GetProductInfoAsynTask. The listener from
 * gifListener parses the reply and gives the delegate the products found, plus the requested ids
 * that did not come back. Context lives in a static field, while the instance is created once.
 */
package com.jalroria.aios.sdk.storekit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalroria.aios.sdk.storekit.manager.CacheManager;
import com.jalroria.aios.service.AsynTaskListener;
import com.jalroria.aios.service.GetProductInfoAsynTask;
import com.jalroria.aios.utils.JsonImp;
import com.jalroria.aios.utils.ThtfLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TFProductsRequest {
  private CacheManager cacheManager ;
  protected static TFProductsRequest instance = null;

  /**
   * Overwrites the stored context on every call, even when the instance already exists.
   */
  public static TFProductsRequest GetTFProductsRequest(Context contexts) {
    context = contexts;
    if (null == instance) {
      instance = new TFProductsRequest();
    }

    return instance;
  }

  private static Context context;
  private TFProductsRequestResultInterface resultDelegate = null;
  private String app_package = ""; //包名
  private int[] productids;
  private ArrayList<TFProduct> tfProductslist;
  private TFProductsResponse productsResponse;
  private ArrayList<String> productid;
  private String device_id;
  private AsynTaskListener gifListener() {
    return new AsynTaskListener() {
      public void progress(Bundle bundle) {
      }

      // The delegate is called only when the task reports refer 1 and the JSON status is 200.
      // Other outcomes and JSON parse errors end without a callback.
      public void done(Bundle bundle) {
        int refer = bundle.getInt("refer");
        if (refer == 1) {
          tfProductslist = new ArrayList<TFProduct>();
          try {
            String bodyjson = bundle.getString("body");
            JSONObject jsonobj = new JSONObject(bodyjson);
            int status = jsonobj.getInt("status");
            if(status==200){
              String msg = jsonobj.getString("msg");
              String body = jsonobj.getString("body");
              JSONArray jarrry = new JSONArray(body);
              // Starts as every requested id as a string, and each returned goods_id is removed.
              // For example, asking for 3, 5 and 7 and getting products 3 and 7 leaves
              // nonproductids as 5.
              productid=new ArrayList<String>();
              if(productids.length>0){
                for (int i=0;i<productids.length;i++){
                  productid.add(String.valueOf( productids[i]));
                }
              }
              for (int i = 0; i < jarrry.length(); i++) {
                TFProduct	tfProduct =JsonImp.toObject(jarrry.optString(i).toString(),TFProduct.class);
                int  id= tfProduct.goods_id;
                productid.remove(String.valueOf(id));
                tfProductslist.add(tfProduct);
              }
              if (resultDelegate != null) {
                // The delegate receives a newly made TFProductsRequest, not this instance,
                // together with a fresh response.
                TFProductsRequest instance =new TFProductsRequest();
                TFProductsResponse productsResponse = new TFProductsResponse();
                productsResponse.tfProductList=tfProductslist;
                productsResponse.nonproductids=productid;
                resultDelegate.DidReceiveResponse(instance, productsResponse);
              }
            }
          }  catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    };
  }
   public void startRequest(TFProductsRequestResultInterface  resultDelegate  , int[] productids){
  cacheManager = CacheManager.instance();
  cacheManager.init(context);
    this.resultDelegate = resultDelegate;
    this.productids=productids;
    Intent intents = new Intent(context, LoginActivity.class);
    context.startActivity(intents);

  }
  /**
   * Must follow startRequest, because it reads cacheManager and productids, and only startRequest
   * sets them.
   */
  public void RequestProductinfo() {
    ThtfLog.i("TF-Store-kit","PackageName = "+context.getPackageName());
    app_package=context.getPackageName();
    GetProductInfoAsynTask gif = new GetProductInfoAsynTask(gifListener());
    // 设备id
    Bundle bundle = new Bundle();
    bundle.putString("device_id", cacheManager.getBoxID());
    // 携带包名
    bundle.putString("app_package",  app_package);
    //批量查询商品信息参数
    bundle.putIntArray("goods_id",  this.productids);

    gif.execute(bundle);
  }

}
