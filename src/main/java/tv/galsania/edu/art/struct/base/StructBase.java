/*
 * Sends a POST to a URL supplied by a subclass and turns the JSON reply into a bean and a status.
 * request marks the struct as fetching, records the session id and a request id, and posts. The
 * response handler either records a request failure or parses the body. Parsing sorts returnCode
 * into success, empty or result error, stores data through the onResponseSuccess hook, and then
 * notifies the listeners held by the base class. One Gson instance is shared by all subclasses.
 */
package tv.galsania.edu.art.struct.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.HttpUtil;
import tv.galsania.edu.art.util.Log;

public abstract class StructBase extends StructStatusBase {
    private static final String TAG = StructBase.class.getName();
    private String mLastSession;
    private int mRequestId = 0;
    /**
     * Static, so request ids are unique across all instances; cancel uses this instance's id to
     * stop only its own request.
     */
    private static int mAutoIncrement = 0;

    public void request() {
        // A call made while already fetching is ignored, so each instance has at most one request
        // in flight.
        if (getStatus() != Status.Status_Fetching) {
            setStatus(Status.Status_Fetching);
            mLastSession = getSessionId();
            mRequestId = ++mAutoIncrement;
            doRequest(mResponseHandler, mRequestId);
        }
    }

    protected RequestParams getParams() {
        return null;
    }

    protected void doRequest(AsyncHttpResponseHandler responseHandler,
            int requestId) {
        HttpUtil.post(getRequestUrl(), getParams(), responseHandler, requestId);
    }

    /**
     * Because && binds tighter than ||, this reads as (session changed and not fetching) or status
     * Init; a null session id never counts as a change.
     */
    @Override
    public boolean isLazy() {
        // 会话变化后(且未在请求中)也需要重新加载数据
        return getSessionId() != null && !getSessionId().equals(mLastSession)
                && !isFetching() || super.isLazy();
    }

    @Override
    public void reset() {
        cancel();
        super.reset();
    }

    protected void cancel() {
        if (isFetching()) {
            HttpUtil.cancel(mRequestId);
        }
    }

    protected AsyncHttpResponseHandler mResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                byte[] responseBody) {
            StructBase.this.onResponse(new String(responseBody));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            StructBase.this.setStatus(Status.Status_RequestFailure);
            StructBase.this.onRequestError();
        }

    };

    private void onResponse(String responseString) {
        Log.v(TAG, responseString);
        // Text before the first brace is dropped so the parser starts at the JSON object; with no
        // brace the text is parsed as it is.
        int pos = responseString.indexOf('{');
        if (pos != -1) {
            responseString = responseString.substring(pos);
        }
        // Replaces each sequence of two backslashes followed by a slash with a plain slash before
        // parsing.
        String resultString = responseString.replace("\\\\/", "/");
        try {
            BaseBean baseBean = parseJson(resultString);
            onGetBean(baseBean);
            // Data is stored before the status becomes Success and before listeners run, so
            // listeners see the new data. A listener exception is caught here so it is not
            // reported as a parse error.
            if ("0000".equals(baseBean.returnCode)) {
                onResponseSuccess(baseBean);
                setStatus(Status.Status_Success);
                try {
                    onResultSuccess(baseBean.returnMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("-601".equals(baseBean.returnCode)
                    || "-3006".equals(baseBean.returnCode)
                    || "-3102".equals(baseBean.returnCode)
                    || "-3505".equals(baseBean.returnCode)) {
                setStatus(Status.Status_Empty);
                onResultEmpty(baseBean.returnMsg);
            } else {
                setStatus(Status.Status_ResultError);
                onResultError(baseBean.returnMsg);
                // For this code the stored user session id is also cleared, after the listeners
                // have been told.
                if ("-1014".equals(baseBean.returnCode)) {
                    DataStore.getInstance().clearUserSessionId();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parse error: " + e.getMessage());
            setStatus(Status.Status_ResultError);
            onParseError();
        }
    }

    protected void onGetBean(BaseBean baseBean) {

    }

    protected void onResponseSuccess(BaseBean baseBean) {
    }

    protected static Gson g = new GsonBuilder().serializeNulls().create();

    private BaseBean parseJson(String result) throws Exception {
        Log.i("json", result);
        return (BaseBean) g.fromJson(result, getBeanClass());
    }

    protected Class<?> getBeanClass() {
        return BaseBean.class;
    }

    public static class BaseBean {
        public String returnCode;
        public String returnMsg;
    }

    protected abstract String getRequestUrl();

}
