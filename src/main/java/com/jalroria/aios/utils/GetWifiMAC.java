package com.jalroria.aios.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class GetWifiMAC {
    private Context mContext;

    public GetWifiMAC(Context context) {
        mContext = context;
    }

    /**
     * The Wi-Fi MAC address, or null when there is no context or no Wi-Fi information.
     */
    public String getMac() {
        if (mContext == null) {
            return null;
        }
        // Any exception, such as a missing Wi-Fi permission, is reported as null rather than
        // thrown.
        try {
            WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            // getMacAddress may itself return null, which is passed through.
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
