/*
 * Runs the single sign-on login flow against an external account activity. login fetches the
 * server time asynchronously and posts it to mHandler. The handler builds a signed ACTION_VIEW
 * intent with client id, nonce, scope and time stamp, and starts the sign-in activity for result
 * with request code 2. The hosting activity must forward onActivityResult here, where the returned
 * extras are checked against an HMAC signature before StructLoginTop is sent with an MD5 sign. Its
 * result arrives in onResult, which triggers the recent-list and user-detail requests and notifies
 * the TopLoginListener.
 */
package tv.galsania.edu.art.toppay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.jalroria.aios.SSO.SystemTime;

import java.util.UUID;

import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructLoginTop;
import tv.galsania.edu.art.struct.impl.StructRecent;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.util.Log;

public class TopLoginUtil implements StructStatusBase.OnResultListener {
	/**
	 * Secret mixed into the MD5 sign sent with StructLoginTop. It is not used in the HMAC
	 * signatures.
	 */
	private static String yusi_secret = "YOUR_SECRET_KEY";
	
	private static String client_id = "YOUR_CLIENT_ID";
	/**
	 * Key for the HMAC-SHA256 signatures, both on the outgoing sign-in intent and on the extras
	 * returned with the result.
	 */
	private static String client_secret = "YOUR_CLIENT_SECRET";
	/**
	 * Sent in the intent and signed as a single comma-separated value.
	 */
	private static String scope = "openid,email,phone";
	
	private StructLoginTop mStructLoginTop;
	private StructRecent mStructRecent;
	private StructUserDetail mStructUserDetail;
	
	// 返回的授权信息
	private String access_token;
	private String open_id;
	private Activity context;
	private TopLoginListener mTopLoginListener;
	
	/**
	 * The recent and user-detail structs come from the GlobalData singleton, so the requests made
	 * after login refresh those shared instances. Only mStructLoginTop is created here, and this
	 * object registers itself as its result listener.
	 */
	public TopLoginUtil() {
		mStructLoginTop = new StructLoginTop();
		mStructRecent = GlobalData.getInstance().getStructRecent();
		mStructUserDetail = GlobalData.getInstance().getUserDetail();
		
		mStructLoginTop.addOnResultListener(this);
	}
	
	public static abstract interface TopLoginListener {
		public void onResult(boolean success);
	}
	
	/**
	 * 顶级登录
	 * @param activity
	 */
	public void login(Activity activity, TopLoginListener topLoginListener) {
		// Stores the activity and listener for the handler and onActivityResult to use. A later
		// call replaces both.
		context = activity;
		mTopLoginListener = topLoginListener;
		SystemTime systemTime = new SystemTime(context);
		// The fetched time is handed to mHandler as a boxed Long in msg.obj. The handler unboxes
		// it and starts the sign-in activity from there.
		systemTime.getServerTime(new SystemTime.AsynTaskListener() {
			@Override
			public void done(long time_stamp) {
				Message msg = new Message();
				msg.what = MSG_ON_GET_TIME;
				msg.obj = time_stamp;
				mHandler.sendMessage(msg);
			}
		});
	}
	
	@Override
	public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String reason) {
		if (result == StructStatusBase.StructResult.Success) {
			mStructRecent.request();
			mStructUserDetail.request();
			if (mTopLoginListener != null) {
				mTopLoginListener.onResult(true);
			}
		} else {
			if (mTopLoginListener != null) {
				mTopLoginListener.onResult(false);
			}
		}
	}
	
	/**
	 * 处理onActivityResult结果，如果不是顶级账号登录，返回false
	 * @param requestCode 请求码
	 * @param resultCode 返回码
	 * @param data 数据
	 * @return true 表示handle成功， false表示没有处理
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handle = false;
		// 顶级账号登录
		if (requestCode == 2 && resultCode == 3) {
			String error = data.getStringExtra("error");
			if ("correct".equals(error)) {
				access_token = data.getStringExtra("access_token");
				open_id = data.getStringExtra("open_id");
				String client_id = data.getStringExtra("client_id");
				String server_nonce = data
						.getStringExtra("server_nonce");
				String phone = data.getStringExtra("phone");
				if (phone != null) {
					Log.i("sig-----", phone);
				}
				String email = data.getStringExtra("email");
				if (email != null) {
					Log.i("sig-----", email);
				}
				// Falls back to the local clock when the reply has no time_stamp, and that
				// fallback value is then what gets verified.
				Long time_stamp = data.getLongExtra("time_stamp",
						System.currentTimeMillis());
				String sig = data.getStringExtra("sig");
				// 验证返回的授权信息
				Encrypt.SignatureUtil utilResult = new Encrypt.SignatureUtil(
						client_secret);
				utilResult.append("error", error);
				utilResult.append("access_token", access_token);
				utilResult.append("open_id", open_id);
				utilResult.append("client_id", client_id);
				utilResult.append("server_nonce", server_nonce);
				utilResult.append("phone", phone);
				utilResult.append("email", email);
				utilResult.append("time_stamp", time_stamp);

				if (utilResult.verify(sig)) { // 验证正确
					// The sign is the MD5 hex of the openid, timestamp and secret_key fields in
					// this fixed order. For open_id "u1" and time 1000 the hashed text is
					// "openid=u1&timestamp=1000&secret_key=" followed by yusi_secret.
					String sign = Encrypt.md5("openid="
							+ open_id + "&timestamp=" + time_stamp
							+ "&secret_key=" + yusi_secret);
					mStructLoginTop.setInfo(open_id,
							phone, email, time_stamp, sign);
					mStructLoginTop.request();
				} else if (mTopLoginListener != null) {
					mTopLoginListener.onResult(false);
				}
			} else if ("invalid_request".equals(error)) {
				if (mTopLoginListener != null) {
					mTopLoginListener.onResult(false);
				}
			} else if ("unauthorized_client".equals(error)) {
				// 无权限的客户端
				if (mTopLoginListener != null) {
					mTopLoginListener.onResult(false);
				}
			}
			// Set for every reply with codes 2 and 3, whether verification passed or failed.
			handle = true;
		}
		return handle;
	}
	
	private static final int MSG_ON_GET_TIME = 112;
	private static final int MSG_SET_ACCOUNT = 113;
	/**
	 * The no-argument Handler constructor binds to the constructing thread's Looper, so
	 * TopLoginUtil must be created on a thread that has one. time_stamp_app persists between
	 * messages, so MSG_SET_ACCOUNT reuses the time from the last MSG_ON_GET_TIME, or 0 if none has
	 * arrived.
	 */
	private Handler mHandler = new Handler() {
		long time_stamp_app;
		
		@Override
		public void handleMessage(android.os.Message msg) {
		if (msg.what == MSG_ON_GET_TIME) {
			long serverTime = (Long) msg.obj;
			time_stamp_app = System.currentTimeMillis();
			// A server time of zero or less is treated as unavailable, and the local clock is used
			// instead.
			if (serverTime > 0)
				time_stamp_app = serverTime;
			try {
				// A fresh random nonce is made for each attempt and is both sent and signed as
				// client_nonce.
				String nonce = UUID.randomUUID().toString();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setAction(Intent.ACTION_VIEW);
				// 公有云标识
				intent.putExtra("client_id", client_id);
				// 服务鉴权随机数
				intent.putExtra("client_nonce", nonce);
				// 时间戳，毫秒,如果上面获取服务器时间得到，则传入
				intent.putExtra("time_stamp", time_stamp_app);
				intent.putExtra("scope", scope);
				Encrypt.SignatureUtil utilApp = Encrypt
						.sigutls(client_secret);
				utilApp.append("client_id", client_id);
				utilApp.append("client_nonce", nonce);
				utilApp.append("scope", scope);
				utilApp.append("time_stamp", time_stamp_app);
				// The signed fields are client_id, client_nonce, scope and time_stamp, sorted by
				// key. The same values go into the intent extras alongside sig.
				String sig_app = utilApp.signature();

				intent.putExtra("sig", sig_app);
				ComponentName cn = new ComponentName("com.ods.sso",
						"com.ods.sso.AccountSignInSetActivity"); // 登录界面
				intent.setComponent(cn);
				// 实现回传
				context.startActivityForResult(intent, 2);
			} catch (Exception e) {
				// Any exception, for example ActivityNotFoundException, is only logged, and the
				// listener gets no result for this attempt.
				Log.d("TF-ORDER", e.toString());
			}
		} else if (msg.what == MSG_SET_ACCOUNT) {
			try {
				String nonce = UUID.randomUUID().toString();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setAction(Intent.ACTION_VIEW);
				// 公有云标识
				intent.putExtra("client_id", client_id);
				// 服务鉴权随机数
				intent.putExtra("client_nonce", nonce);
				// 时间戳，毫秒,如果上面获取服务器时间得到，则传入
				intent.putExtra("time_stamp", time_stamp_app);
				intent.putExtra("scope", scope);
				Encrypt.SignatureUtil utilApp = Encrypt
						.sigutls(client_secret);
				utilApp.append("client_id", client_id);
				utilApp.append("client_nonce", nonce);
				utilApp.append("scope", scope);
				utilApp.append("time_stamp", time_stamp_app);
				String sig_app = utilApp.signature();

				intent.putExtra("sig", sig_app);
				ComponentName cn = new ComponentName("com.ods.sso",
						"com.ods.sso.AccountSetActivity"); // 账号界面
				intent.setComponent(cn);
				context.startActivity(intent);
			} catch (Exception e) {
				Log.d("TF-ORDER", e.toString());
			}
		}
	}
	};
}
