/*
 * Wraps one shared AsyncHttpClient for all GET and POST calls, set up once in the static block
 * with a 45 second timeout and redirect following. Overloads that take a requestId record the
 * returned RequestHandle in a static map so cancel can later stop that request by the same id.
 * Exceptions thrown while starting a request are printed and swallowed, so each of these methods
 * returns normally. redirect finds a link's final address with a plain blocking HttpURLConnection
 * instead of the async client.
 */
package tv.galsania.edu.art.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class HttpUtil {

    private static final String TAG = HttpUtil.class.getName();
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Handles stay here until cancel is called with their id; putting a new request under an id
     * already in use replaces the old handle, which then cannot be cancelled through this map.
     */
    private static final Map<Integer, RequestHandle> requests = new HashMap<Integer, RequestHandle>();
    static {
        // 45 * 1000 milliseconds gives 45 seconds.
        client.setTimeout(45 * 1000);
        client.setEnableRedirects(true);   
    }

    public static void get(String urlString, AsyncHttpResponseHandler res) {
        Log.v(TAG, urlString);
        try {
            client.get(urlString, res);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * The request's handle is kept under requestId; cancel(requestId) uses the same value to
     * cancel these requests.
     */
    public static void get(String urlString, AsyncHttpResponseHandler res, int requestId) {
        Log.v(TAG, urlString);
        try {
            requests.put(requestId, client.get(urlString, res));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public static void get(String urlString, RequestParams params, AsyncHttpResponseHandler res) {
        Log.v(TAG, urlString);
        try {
            client.get(urlString, params, res);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void get(String urlString, RequestParams params, AsyncHttpResponseHandler res, int requestId) {
        Log.v(TAG, urlString);
        try {
            requests.put(requestId, client.get(urlString, params, res));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void get(String urlString, JsonHttpResponseHandler jsonHttpResponseHandler) {
        Log.v(TAG, urlString);
        try {
            client.get(urlString, jsonHttpResponseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void get(String urlString, RequestParams params, JsonHttpResponseHandler jsonHttpResponseHandler, int requestId) {
        Log.v(TAG, urlString);
        try {
            requests.put(requestId, client.get(urlString, params, jsonHttpResponseHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void get(String uString, BinaryHttpResponseHandler bHandler) {
        Log.v(TAG, uString);
        try {
            client.get(uString, bHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void post(String url, AsyncHttpResponseHandler responseHandler) {
        Log.v(TAG, url);
        try {
            client.post(url, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, int requestId) {
        Log.v(TAG, url);
        try {
            requests.put(requestId, client.post(url, params, responseHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a null context and a null content type to the client along with the given headers and
     * entity; this request is not recorded for cancel.
     */
    public static void post(String url, Header[] headers, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
        Log.v(TAG, url);
        try {
            client.post(null, url, headers, entity, null, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The id is removed from the map before the check, so it is forgotten even when its request
     * already finished; an unknown id does nothing.
     */
    public static void cancel(int requestId) {
        Log.v(TAG, "cancel");
        try {
            RequestHandle handle = requests.remove(requestId);
            // A finished request is not aborted: its connection may already serve another one.
            if (handle != null && !handle.isFinished()) {
                handle.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static AsyncHttpClient getClient() {
        return client;
    }

    /**
     * Blocks the calling thread for the network round trip, so on Android it must run off the main
     * thread. Returns the URL the connection ended at after following redirects, or null when an
     * IOException occurs; the connection is closed in either case.
     */
    public static String redirect(String link) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(link);
            conn = (HttpURLConnection) url.openConnection();
            // Forces the request so that redirects are followed
            conn.getResponseCode();
            return conn.getURL().toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }

}
