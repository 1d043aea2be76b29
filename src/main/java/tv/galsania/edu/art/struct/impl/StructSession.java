/*
 * Gets the initial app session from the server and decides which session id requests use. request
 * marks fetching, calls the init endpoint, strips the body's outer characters and saves the result
 * as the init session in DataStore. getSessionId prefers the stored user session and falls back to
 * that init session.
 */
package tv.galsania.edu.art.struct.impl;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.HttpUtil;

public class StructSession extends StructStatusBase {


    private static final String TAG = StructSession.class.getName();

    @Override
    public String getSessionId() {
        // The user session from a login takes priority over the init session.
        String sessionId = DataStore.getInstance().getUserSessionId();
        if(sessionId == null){
            // The result can still be null if neither session has been stored.
            sessionId = DataStore.getInstance().getInitSessionId();
        }
        return sessionId;
    }

    public void request() {
        setStatus(Status.Status_Fetching);
        // The init call is sent without a session id, since none may exist yet.
        HttpUtil.get(CommonUtil.getInitAppUrl(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String session = new String(responseBody);
                // Always drops the first and last characters, so a quoted "abc" becomes abc; a
                // body shorter than two characters makes substring throw.
                session = session.substring(1,session.length() - 1);
                // Status turns to Success before the session is saved, so any status check in
                // between does not yet see it stored.
                setStatus(Status.Status_Success);
                DataStore.getInstance().putInitSessionId(session);
                Log.v(TAG, session);
                // Listeners are notified only after the init session is stored.
                onResultSuccess(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                setStatus(Status.Status_RequestFailure);
                onRequestError();
            }
        });
    }


}
