/*
 * Base for the SDK's background HTTP tasks. Subclasses call super.doInBackground so a box login
 * runs first whenever no box id is cached, then use httpDesJson or httpDesProgressDownload to post
 * a body. Results travel as Bundles whose int refer is one of the REFER_ constants, with the reply
 * under body or an error under msg. Request encryption is chosen per call, and the reply is
 * decrypted with the same key only when the server's TF_ENCODE header says DES. download fetches
 * one byte range of a file into place on disk.
 */
package com.jalroria.aios.service;

import android.os.AsyncTask;
import android.os.Bundle;

import com.jalroria.aios.sdk.storekit.manager.CacheManager;
import com.jalroria.aios.utils.Base64DES;
import com.jalroria.aios.utils.GlobalGetUrl;
import com.jalroria.aios.utils.HttpTool;
import com.jalroria.aios.utils.ThtfLog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * E, F and G are the AsyncTask params, progress and result types. cacheManager is always the
 * shared singleton.
 */
public class BaseAsynTask<E, F, G> extends AsyncTask<E, F, G> {
    private static final String serviceName = "BaseAsynTask";
    protected AsynTaskListener listener;
    protected CacheManager cacheManager;
    /**
     * REFER_SUCCESS is the only positive code, so callers test refer >= REFER_SUCCESS or == 1 for
     * success. Any value of 0 or below marks a kind of failure.
     */
    public static final int REFER_ERROR = 0; // 未知异常
    public static final int REFER_SUCCESS = 1; // 成功
    public static final int REFER_ERROR_PARAM = -1; // 参数错误
    public static final int REFER_ERROR_SERVER = -2; // 服务器错误
    public static final int REFER_ERROR_NULLBODY = -3; //空响应体
    public static final int REFER_ERROR_DES = -4; //des error
    public BaseAsynTask(AsynTaskListener listener) {
        this.listener = listener;
        this.cacheManager = CacheManager.instance();
    }

    /**
     * 异步执行，自己设置相应的任务
     */
    @Override
    protected G doInBackground(E... params) {
        // Runs the box login on the worker thread before the subclass sends its own request. The
        // base returns null, so subclasses supply the real result.
        checkBoxLogin();
        return null;
    }

    // body要加密时设置des为true，并传入key
    public Bundle httpDesJson(String url, String uriName, String body, Header header[], boolean des, String key) {

        //http 日志
        StringBuffer logbuf = new StringBuffer();
        //log head
        SimpleDateFormat st=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // logbuf gathers a timestamped trace of headers, the GUID and the plain and encrypted
        // body.
        String s=st.format(new Date());;
        logbuf.append(s+"\n");

        //log header

        logbuf.append("header=");
        // header and its entries must be non-null. This loop runs before the try block, so an
        // exception here reaches the caller instead of becoming an error Bundle.
        for(Header h:header){
            logbuf.append(h.getName() + ":" + h.getValue() + ",");
        }
        //log des key
        logbuf.append("\nkey:"+cacheManager.getBOXGUID()+"\n");

        // Outcomes: a null or empty url gives REFER_ERROR_PARAM, and a status other than 200 gives
        // REFER_ERROR_SERVER. An empty reply gives REFER_ERROR_NULLBODY. Text that does not start
        // with { or [ after optional decoding gives REFER_ERROR_DES. Any exception gives
        // REFER_ERROR; otherwise the result is REFER_SUCCESS with the text under body.
        Bundle bundle = null;
        HttpTool httpTool = new HttpTool();
        try {
            if (url != null && !url.equals("")) {
                // Encrypts only when des is true and the body is non-empty; otherwise the body is
                // sent as given, possibly null.
                if (body != null && !body.equals("")&& des) {
                    ThtfLog.i("TF-Store-kit", "BaseAsynTask:send body length = "+body.length());
                    logbuf.append("BaseAsynTask:send body = "+body+"\n");
                    body = Base64DES.base64des(key, body, true, 0, null, null);
                    logbuf.append("BaseAsynTask:send desbody = "+body+"\n");
                }
                ThtfLog.i("TF-Store-kit", "BaseAsynTask:send desbody length = "+(body == null ? 0 : body.length()));
                logbuf.append("BaseAsynTask:send url = "+url+"\n");
                // httpread and getResponseHeader below read from this same httpTool after send.
                int responseCode = httpTool.send(url, body, header);
                if (responseCode != 200) {
                    ThtfLog.i("TF-Store-kit", "BaseAsynTaskhttp send error code=" + responseCode);
                    bundle = new Bundle();
                    bundle.putInt("refer", REFER_ERROR_SERVER);
                    bundle.putString("msg", "http send error code=" + responseCode);
                } else {
                    String  reqBody = httpTool.httpread();
                    if (reqBody == null || reqBody.equals("")) {
                        ThtfLog.i("TF-Store-kit", "BaseAsynTask: error is reqBody == null");
                        bundle = new Bundle();
                        bundle.putInt("refer", REFER_ERROR_NULLBODY);
                        bundle.putString("msg", "http read body = null");
                    } else {
                        // Decryption depends on the server's header, not on the des argument. A
                        // plain request may therefore still need key to read an encrypted reply.
                        String tf_des = httpTool.getResponseHeader("TF_ENCODE");
                        if(tf_des.equals("DES")){
                            long ctimtemp = System.currentTimeMillis();
                            ThtfLog.i("TF-Store-kit", "BaseAsynTaskhttp reqbody size=" + reqBody.length());
                            logbuf.append("BaseAsynTaskhttp reqbody size=" + reqBody.length()+"\n");
                            body = Base64DES.base64des(key, reqBody, false, 0, null, null);
                            int ret=body.length();
                            long ctimtemp2 = System.currentTimeMillis();
                            long t = ctimtemp2 - ctimtemp;
                            ThtfLog.i("TF-Store-kit", "BaseAsynTaskhttp body size=" + ret+",t="+t);
                            logbuf.append("BaseAsynTaskhttp body size=" + ret+"\n");
                        }else{
                            body = reqBody;
                        }
                        // check json
                        if (body.charAt(0) == '{' || body.charAt(0) == '[') {
                            ThtfLog.i("TF-Store-kit", "BaseAsynTask:http read body = " + body);
                            bundle = new Bundle();
                            bundle.putInt("refer", REFER_SUCCESS);
                            bundle.putString("body", body);
                        } else {
                            // Logs the raw reply rather than the decoded text.
                            ThtfLog.i("TF-Store-kit", "BaseAsynTask: error=reqBody not json=" + reqBody  );
                            bundle = new Bundle();
                            bundle.putInt("refer", REFER_ERROR_DES);
                            bundle.putString("msg", "http read body not json");
                        }
                    }
                }
            } else {
                bundle = new Bundle();
                bundle.putInt("refer", REFER_ERROR_PARAM);
                bundle.putString("msg", "url = null uri=" + uriName);
            }
        } catch (Exception e) {
            ThtfLog.i("TF-Store-kit", "BaseAsynTaskhttp error =" + e.getMessage());
            bundle = new Bundle();
            bundle.putInt("refer", REFER_ERROR);
            bundle.putString("msg", "http error =" + e.getMessage());
        }
        return bundle;
    }

    //downlaod 函数
    public Bundle httpDesProgressDownload(String url, String uriName, String body, Header header[],String path, boolean des, String key) {
        // Unlike httpDesJson, the bundle exists from the start and is filled in place. On success
        // it holds only refer REFER_SUCCESS, with no body, and path is not read. An empty reply is
        // reported as REFER_ERROR_DES here.
        Bundle bundle = new Bundle();
        HttpTool httpTool = new HttpTool();
        try {
            if (url != null && !url.equals("")) {
                // Same encryption rule as httpDesJson: only when des is true and the body is
                // non-empty.
                if (body != null && !body.equals("")&& des) {

                    body = Base64DES.base64des(key, body, true, 0, null, null);
                    ThtfLog.i("TF-Store-kit", "BaseAsynTask:send desbody = "+body);
                }
                int responseCode = httpTool.send(url, body, header);
                if (responseCode != 200) {
                    ThtfLog.i("TF-Store-kit", "BaseAsynTaskhttp send error code=" + responseCode);
                    bundle.putInt("refer", REFER_ERROR_SERVER);
                    bundle.putString("msg", "http send error code=" + responseCode);
                } else {
                    String  reqBody = httpTool.httpread();
                    if (reqBody == null || reqBody.equals("")) {
                        ThtfLog.i("TF-Store-kit", "BaseAsynTask: error=reqBody not json=" + reqBody  );
                        bundle.putInt("refer", REFER_ERROR_DES);
                        bundle.putString("msg", "http read body not json");
                    } else {
                        String tf_des = httpTool.getResponseHeader("TF_ENCODE");
                        // As in httpDesJson, the reply is decoded with key only when the server
                        // marks it DES.
                        if(tf_des.equals("DES")){
                            long ctimtemp = System.currentTimeMillis();
                            ThtfLog.i("TF-Store-kit", "BaseAsynTaskhttp reqbody size=" + reqBody.length());
                            body = Base64DES.base64des(key, reqBody, false, 0, null, null);
                            int ret=body.length();
                            long ctimtemp2 = System.currentTimeMillis();
                            long t = ctimtemp2 - ctimtemp;
                            ThtfLog.i("TF-Store-kit", "BaseAsynTaskhttp body size=" + ret+",t="+t);
                        }else{
                            body = reqBody;
                        }
                        // check json
                        if (body.charAt(0) != '{' && body.charAt(0) == '[') {

                        }
                        if(bundle != null)
                            bundle.putInt("refer", REFER_SUCCESS);
                    }
                }
            } else {
                bundle.putInt("refer", REFER_ERROR_PARAM);
                bundle.putString("msg", "url = null uri=" + uriName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ThtfLog.i("TF-Store-kit", "BaseAsynTaskhttp error =" + e.getMessage());
            bundle = new Bundle();
            bundle.putInt("refer", REFER_ERROR);
            bundle.putString("msg", "http error =" + e.getMessage());
        }
        return bundle;
    }

    /**
     * Requests bytes startPos through endPos, inclusive under the HTTP Range header, and writes
     * them into file from startPos on. This lets several calls fill different parts of one file.
     * For example, startPos 0 and endPos 1023 asks for the first 1024 bytes. Returns 1 when the
     * stream ends and -1 on any exception.
     */
    public int download(URL url,long startPos,long endPos,File file){
        try {
            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            // Sets a 5000 ms connect timeout; no read timeout is set here.
            http.setConnectTimeout(5*1000);//设置超时时间为5秒
            http.setRequestMethod("GET");
            http.setRequestProperty("Accept-Language", "zh-CN");  //设置语言
            http.setRequestProperty("Referer", url.toString());  //设置文件来源
            http.setRequestProperty("Charset", "UTF-8");  //设置编码
            http.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
            http.setRequestProperty("Connection", "Keep-Alive");
            InputStream inStream = http.getInputStream();
            int len =-1;//相关变量
            byte[] buffer = new byte[1024];//设一个缓冲区大小
            // In rwd mode each write of content goes to the storage device synchronously; seek
            // places the first byte at startPos.
            RandomAccessFile threadfile = new RandomAccessFile(file, "rwd");
            threadfile.seek(startPos);
            // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
            while ((len = inStream.read(buffer, 0, buffer.length)) != -1) {
                threadfile.write(buffer, 0, len);
            }
            threadfile.close();
            inStream.close();
            // Logs the file's total length, not the bytes just written.
            ThtfLog.e("TF-Store-kit", "tempFile percent=" + file.length());
            return 1;
        }catch (Exception e){
            e.printStackTrace();
            try {
                return -1;
            }catch (Exception aa){
                aa.printStackTrace();
            }
        }
        return -1;
    }
    ///检测是否  boxid==null  是就 从新boxlogin 获取boixid 缓存
    public void checkBoxLogin() {
        // Does nothing when a box id is cached. Otherwise it posts guid and os_version unencrypted
        // to the box login url. When both the transport and the server's own refer report success,
        // it stores the returned id in CacheManager's static BOX_ID for all later tasks. Failures
        // are only logged, so the caller goes on with an empty box id.
        try {
            String boxid = this.cacheManager.getBoxID();
            if (boxid == null || "".equals(boxid)) {
                ThtfLog.i("TF-Store-kit", "BaseAsynTask:boxLogin");
                // json body
                String guid = this.cacheManager.getBOXGUID();

                String os_version = this.cacheManager.getOSVersion();

                JSONObject kv = new JSONObject();
                kv.put("guid", guid);
                kv.put("os_version", os_version);
                // header
                String cid = null;
                //数组大小，用于表示请求参数的个数,根据需要进行添加
                int headerLength = 1;
                Header header[] = new Header[headerLength];
                header[0] = new BasicHeader("TF_BOX_ROM", this.cacheManager.getBOXROM());
                if (headerLength > 1) {
                    header[1] = new BasicHeader("X-ChannelId", cid);
                }
                // body
                String body = kv.toString();
                ThtfLog.i("TF-Store-kit", "BaseAsynTask:boxLogin body=" + body);
                String uriName = "uri_box_login";
                String url = GlobalGetUrl.uri_box_login;
                ThtfLog.i("TF-Store-kit", "BaseAsynTask:boxLogin url=" + url);

                Bundle bundle = this.httpDesJson(url, uriName, body, header, false, null);
                try {
                    // Only REFER_SUCCESS passes, since every other transport code is zero or
                    // negative.
                    if (bundle.getInt("refer") >= REFER_SUCCESS) {
                            body = bundle.getString("body");
                            JSONObject robj = new JSONObject(body);
                        int refer = 0;
                        // A missing refer in the server JSON counts as 0, which takes the failure
                        // branch.
                        if (!(robj.isNull("refer"))) {
                            refer = robj.getInt("refer");
                        }

                        if (refer >= 1) {

                            ThtfLog.i("TF-Store-kit", "BaseAsynTask:boxLogin run done");
                            String id = robj.getString("id");
                            // Because BOX_ID is static, later tasks skip the login once this has
                            // run.
                            this.cacheManager.setBoxID(id);

                        } else {
                            String msg = "";
                            if (!(robj.isNull("msg"))) {
                                msg = robj.getString("msg");
                            }
                            ThtfLog.i("TF-Store-kit", "BaseAsynTask:boxLogin server err refer="
                                    + refer + "msg=" + msg);
                        }

                    } else {
                        ThtfLog.i("TF-Store-kit",
                                "BaseAsynTask:boxLogin err refer="
                                        + bundle.getInt("refer") + "msg="
                                        + bundle.getString("msg"));

                    }
                } catch (JSONException e) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ThtfLog.i("TF-Store-kit", "BaseAsynTask:boxLoginprepare parameter error");
        }
    }

}
