/*
 * Process-wide store for the device identity used in request headers and bodies: a GUID hashed
 * from the Wi-Fi MAC, an OS build string, and the box id returned by box login. init must run
 * before the GUID and ROM string are read, or they are null. BOX_ID is static and stays empty
 * until setBoxID stores it.
 */
package com.jalroria.aios.sdk.storekit.manager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.jalroria.aios.utils.GetWifiMAC;
import com.jalroria.aios.utils.MD5;

public class CacheManager extends BaseManager {
  private static CacheManager uniqueInstance = null;
  public static CacheManager instance() {
    if(null == uniqueInstance) {
      uniqueInstance = new CacheManager();
    }

    return uniqueInstance;
  }
  /**
   * An empty value means no box login has succeeded yet; BaseAsynTask.checkBoxLogin checks for
   * that.
   */
  public static  String BOX_ID="";

    public String boxGUID;
    public String boxVersion;
    private void initBox(){
        long ctimtemp = System.currentTimeMillis();
        boxGUID = new GetWifiMAC(mContext).getMac();
        if(boxGUID != null)
        {
            boxGUID = MD5.md5(boxGUID);
        }else
        {
            // Fallback used when no MAC is available, so the GUID still has a value.
            boxGUID = "12345678901234567890123456789012";
        }

        boxVersion = Build.VERSION.RELEASE + " " + Build.VERSION.INCREMENTAL;

        long ctimtemp2 = System.currentTimeMillis();
        long t = ctimtemp2 - ctimtemp;
        Log.i("TF-STB","initBox: " + t);
    }
    public boolean init(Context context) {
        initBox();
      return true;
    }

    public String getBOXGUID(){
        if (!"".equals(this.boxGUID) || this.boxGUID != null)
            return this.boxGUID;
        return null;
    }
    /**
     * Sent as the TF_ENCODE request header when an order is created.
     */
    public String getEncode(){
        return "";
    }
  public String getBoxID(){
    return BOX_ID;
  }
  public void setBoxID(String id){
    BOX_ID=id;
  }

    public String getBOXROM(){
        return this.boxVersion;
    }

    public String getOSVersion(){
        return "android " + Build.VERSION.RELEASE;
    }

}
