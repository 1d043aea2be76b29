/*
 * Runs the splash screen: it shows a cached ad image or the default background, starts requests
 * for the shared data structs, and waits on a timer. The main screen opens only after the timer
 * has run out and the home struct holds new data. Home failures are retried, then end in a toast
 * and finish, or lead to an update flow. A successful ad response downloads the ad image on a
 * background thread for later starts, and its path is recorded in DataStore.
 */
package tv.galsania.edu.art.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.base.StructStatusBase.OnResultListener;
import tv.galsania.edu.art.struct.base.StructStatusBase.StructResult;
import tv.galsania.edu.art.struct.impl.StructAd;
import tv.galsania.edu.art.struct.impl.StructConfig;
import tv.galsania.edu.art.struct.impl.StructFree;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.struct.impl.StructRecent;
import tv.galsania.edu.art.struct.impl.StructSession;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.update.UpdateChannel;
import tv.galsania.edu.art.update.UpdateManager;
import tv.galsania.edu.art.util.ChannelHelper;
import tv.galsania.edu.art.util.CommonMethod;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.util.StorageUtils;

public class StartActivity extends BaseActivity {
	private View mBg;
	private ImageView mChannelLogo;
	/**
	 * Set when the splash delay elapses; it is one of the two conditions checkStartMain waits for.
	 */
	private boolean mAnimEnd = false;
	/**
	 * Stops the main screen from opening twice, since both the timer and the home result call
	 * checkStartMain.
	 */
	private boolean mStarted = false;
	private Handler mHandler = new Handler();

	private StructSession mStructSession = GlobalData.getInstance().getSessionInfo();
	private StructHome mStructHome = GlobalData.getInstance().getStructHome();
	private StructRecent mStructRecent = GlobalData.getInstance().getStructRecent();
	private StructUserDetail mStructUserDetail = GlobalData.getInstance().getUserDetail();
	private StructAd mStructAd = new StructAd();
	private StructFree mStructFree = new StructFree();

	private StructConfig mStructConfig = GlobalData.getInstance().getStructConfig();

	private static final int PAGE_DELAY_SHORT = 4000;
	private static final int PAGE_DELAY_LONG = 8000;

	/**
	 * Back stays disabled on the splash until a home request comes back with a non-success result.
	 */
	private boolean mEnableBackPress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		mBg = findViewById(R.id.bg);
		mChannelLogo = (ImageView) findViewById(R.id.channel_logo);
		if (ChannelHelper.isHuanwang()) {
			mChannelLogo.setImageResource(R.drawable.ic_channel_huanwang);
		} else if (ChannelHelper.isAijia()) {
			mChannelLogo.setImageResource(R.drawable.ic_channel_aijia);
		} else if (ChannelHelper.isDangbei()) {
			mChannelLogo.setImageResource(R.drawable.ic_channel_dangbei);
		} else if (ChannelHelper.isAnhuiguangdian()) {
			mChannelLogo.setImageResource(R.drawable.ic_channel_anhuiguangdian);
		}
		int duration = PAGE_DELAY_SHORT;
		// getAd yields the cached ad file path at index 0 (or null) and a Boolean at index 1;
		// false lengthens the wait from 4000 to 8000 ms.
		Object[] result = DataStore.getInstance().getAd();
		if (!((Boolean) result[1])) {
			duration = PAGE_DELAY_LONG;
		}
		if (result[0] != null) {
			File file = new File((String) result[0]);
			if (file.exists()) {
				CommonMethod.setViewImageFile(mBg, file);
			} else {
				DataStore.getInstance().clearAd();
				CommonMethod.setViewImageResource(mBg, R.drawable.start_bg);
			}
		} else {
			CommonMethod.setViewImageResource(mBg, R.drawable.start_bg);
		}

		DataStore.getInstance().showAd();

		mStructAd.addOnResultListener(mOnResultListener);
		// Session results reach the shared listener but match neither of its branches, so they
		// cause no action.
		mStructSession.addOnResultListener(mOnResultListener);
		mStructHome.addOnResultListener(mOnResultListener);

		// Requests start before the timer so that data can arrive while the splash is showing.
		fetchData();
		waitWhileAnimation(duration);
	}

	@Override
	public void onBackPressed() {
		if (mEnableBackPress) {
			super.onBackPressed();
		}
	}

	private void waitWhileAnimation(int delay) {
		mHandler.postDelayed(mDoWhenWaitEnd, delay);
	}

	private void fetchData() {
		mStructAd.request();
		mStructSession.request();
		mStructRecent.request();
		mStructHome.request();
		mStructUserDetail.request();
		mStructConfig.request();
		mStructFree.request();
	}

	private Runnable mDoWhenWaitEnd = new Runnable() {

		@Override
		public void run() {
			mAnimEnd = true;
			checkStartMain();
		}
	};

	@Override
	protected void onDestroy() {
		// Drops the pending timer and any delayed finish, so neither runs after the activity is
		// gone.
		mHandler.removeCallbacksAndMessages(null);
		mStructHome.removeOnResultListener(mOnResultListener);
		mStructSession.removeOnResultListener(mOnResultListener);
		super.onDestroy();
		CommonMethod.recycleView(mBg);
	}

	private void checkStartMain() {
		// For example, if home data arrives at 2 s and the timer ends at 4 s, the home result does
		// nothing here and the timer callback opens the main screen.
		if (mAnimEnd && mStructHome.isNew() && !mStarted) {
			mStarted = true;
			startMainActivity();
		}

	}

	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private Runnable mFinish = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};

	/**
	 * 到应用市场
	 */
	private void gotoMarket() {
		// Opens this package's store page if some activity can handle the market URI; otherwise
		// only a toast appears.
		Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		List<ResolveInfo> infos = this.getPackageManager().queryIntentActivities(intent,
				PackageManager.GET_INTENT_FILTERS);
		if (infos != null && infos.size() != 0) {
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.error_market_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	private OnResultListener mOnResultListener = new OnResultListener() {
		// Retry budget for home request failures; it is shared across calls because it lives on
		// the single listener instance.
		private int repeatTimes = 3;

		@Override
		public void onResult(StructStatusBase struct, StructResult result, String error) {
			if (struct == mStructHome) {
				if (result == StructResult.Success) {
					checkStartMain();
				} else {
					mEnableBackPress = true;
					if (result == StructResult.RequestFail) {
						// With 3 retries, the fourth RequestFail shows the error text and finishes
						// the activity after 2000 ms.
						if (repeatTimes > 0) {
							mStructHome.request();
							repeatTimes--;
						} else {
							Toast.makeText(StartActivity.this, error, Toast.LENGTH_SHORT).show();
							mHandler.postDelayed(mFinish, 2000);
						}
					} else {
						// Any other non-success result is treated as needing an update: an in-app
						// update when the channel allows it, otherwise a toast and the store page.
						if (UpdateChannel.allowUpdate()) {
							new UpdateManager(StartActivity.this).initiativeUpdate();
						} else {
							Toast.makeText(StartActivity.this, R.string.error_need_update, Toast.LENGTH_SHORT).show();
							gotoMarket();
						}

					}
				}
			} else if (struct == mStructAd) {
				// Only a successful ad response with a non-empty URL starts a download into the
				// temp folder.
				if (result == StructResult.Success && mStructAd.mBean.data.url != null
						&& mStructAd.mBean.data.url.length() > 0) {
					new DownloadThread(mStructAd.mBean.data.url, StorageUtils.getFileDirectory(StartActivity.this,
							CommonUtil.getTempFolderName()).getAbsolutePath()).start();
				}
			}
		}
	};

	public static class DownloadThread extends Thread {

		private String path;
		private String savedPath;

		public DownloadThread(String path, String savedPath) {
			this.path = path;
			this.savedPath = savedPath;
		}

		@Override
		public void run() {
			Md5FileNameGenerator md5 = new Md5FileNameGenerator();
			// The file is named by the MD5 of the URL, so the same ad URL always maps to the same
			// file.
			String fileName = md5.generate(path);
			String outPath = savedPath + "/" + fileName;
			File file = new File(outPath);
			file.getParentFile().mkdirs();
			// Skips the download when that file already exists and DataStore already holds an ad
			// path.
			if (file.exists() && DataStore.getInstance().getAd()[0] != null) {
				return;
			}
			try {
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				// Only a 200 response writes the body in 1024-byte chunks and records the file
				// path; other responses and exceptions leave DataStore unchanged.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					try {
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
					} finally {
						is.close();
						fos.close();
					}
					DataStore.getInstance().setAd(outPath);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
