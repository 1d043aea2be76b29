/*
 * Fetches a WeChat login URL as plain text instead of through the bean-parsing base class. request
 * marks the status as fetching, sends a GET with the session id, and on success cleans the body
 * into mUrl before reporting success. On failure it sets a failure status and calls
 * onRequestError.
 */
package tv.galsania.edu.art.struct.impl;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.HttpUtil;

public class StructLoginWeixin extends StructStatusBase {

    private static String TAG = StructLoginWeixin.class.getName();

    public void request() {
        setStatus(Status.Status_Fetching);
        HttpUtil.get(CommonUtil.getLoginWeixinUrl(getSessionId()), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the bytes with the platform default charset.
                mUrl = new String(responseBody);
                Log.v(TAG, mUrl);
                // A body wrapped in quotes loses its first and last characters; a one-character
                // body is left as is.
                if(mUrl.length() > 1 && mUrl.charAt(0) == '\"'){
                    mUrl = mUrl.substring(1,mUrl.length() - 1);
                }
                mUrl = mUrl.replaceAll("\\\\/","/");
                Log.v(TAG, mUrl);
                // Status is set before onResultSuccess, so listeners see Success when notified.
                setStatus(Status.Status_Success);
                onResultSuccess(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                setStatus(Status.Status_RequestFailure);
                onRequestError();
            }
        });
    }

    /**
     * Holds the cleaned URL; it stays null until a request succeeds.
     */
    public String mUrl;
}
