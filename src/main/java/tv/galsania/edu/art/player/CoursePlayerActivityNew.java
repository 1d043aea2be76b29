/*
 * Plays the video parts of one course on a TV screen through ijkplayer, driven by D-pad keys.
 * onCreate reads the course, start part, origin position and seek offset from the Intent and
 * builds the views in init. It then calls requestVideoUrl, which checks login and purchase,
 * fetches the part's URL list and exercises, and later starts playback through mOnResultListener
 * and mRunnable. A drop-down tools bar with parts, exercise, clarity and barrage panels is tracked
 * by mToolsShown and mToolsPosition. A danmaku overlay loads comments when the player is prepared
 * and takes new ones from a broadcast. mInitIndex, the current part, is shared by playback, the
 * adapters and the barrage sender.
 */
package tv.galsania.edu.art.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;
import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.BaseActivity;
import tv.galsania.edu.art.activity.LoginActivity2;
import tv.galsania.edu.art.activity.PlayerGuideActivity;
import tv.galsania.edu.art.cache.CacheUtil;
import tv.galsania.edu.art.db.ExerciseHelper;
import tv.galsania.edu.art.dialog.DialogExerciseSingleChoice;
import tv.galsania.edu.art.dialog.DialogPay;
import tv.galsania.edu.art.dialog.DialogTopPay;
import tv.galsania.edu.art.dialog.LoadingDialog;
import tv.galsania.edu.art.dialog.OnBuyResultListener;
import tv.galsania.edu.art.ijkpalyer.Settings;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.base.StructStatusBase.StructResult;
import tv.galsania.edu.art.struct.impl.StructAddBarrage;
import tv.galsania.edu.art.struct.impl.StructBarrage;
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.struct.impl.StructConfig;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.struct.impl.StructDangbeiGoodPID;
import tv.galsania.edu.art.struct.impl.StructExercise;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUrl;
import tv.galsania.edu.art.toppay.TopLoginUtil;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.ChannelHelper;
import tv.galsania.edu.art.util.CommonMethod;
import tv.galsania.edu.art.util.Config;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.util.Log;
import tv.galsania.edu.art.util.StorageUtils;

/**
 * Implements CacheUtil.CacheListener so that, when caching is enabled, a prepared local copy can
 * replace the stream through onCachePrepared.
 */
public class CoursePlayerActivityNew extends BaseActivity implements CacheUtil.CacheListener {
    Settings mSettings;
    public TopLoginUtil mTopLoginUtil = new TopLoginUtil();
    public StructCourse mStructCourse;
    private CheckedTextView mSwitchBarrage;
    private ImageView mQrcode;
    private boolean mToolsShown;
    private Handler mHandler = new Handler();
    /**
     * Threshold compared with StorageUtils.getDataAvailableSize: above it playback uses
     * CacheUtil's local URL, otherwise the online URL.
     */
    private Long DEF_CANCACHE_SIZE = 200L;
    /**
     * Set to true by prepareDanmaku and onMediaPause; the danmaku prepared callback pauses the
     * view right after starting it while this is true.
     */
    private boolean mPaused;
    /**
     * Milliseconds between showTools and the posted hideTools call.
     */
    private static final long HIDE_DELAY = 10000;

    private BaseAdapter mClarityAdapter = new ClarityAdapter();
    private StructExercise mStructExercise = new StructExercise();

    private TextView toolsBarrage;
    private TextView toolsClarity;
    private TextView toolsExercise;
    private TextView toolsSelect;
    private LoadingDialog loadingDialog;


    /**
     * Two back presses must fall within this many milliseconds to leave the player.
     */
    private static final long BACK_PRESSED_INTERVAL = 2000;

    /**
     * Time of the last back press that showed the "press again" toast; 0 at start, so the first
     * press always shows it.
     */
    private long mCurrentBackPressedTime;

    /**
     * Start offset from the Intent's "seek" extra; setVideoUrl uses it only when no clarity-switch
     * position is saved, then zeroes it, so it applies to the first started video only.
     */
    private int mSeekTo;

    private boolean mEnableShare;

    private boolean mLandscape;

    protected AndroidMediaController mediaController;
    protected IjkVideoView videoView;
    private ListView mListClarity, mListParts, mListExercise;
    private View mListBarrage;
    private LinearLayout mControlTools;
    /**
     * Maps a clarity key to its display label; read by ClarityAdapter and by the clarity header
     * text.
     */
    protected HashMap<String, String> mMapClarity;

    boolean danMu;//有无弹幕
    private DanmakuSurfaceView mDanmakuView;
    private MyDanmakuParser mParser;

    private TextView mToolsClarity, mToolsParts, mToolsBarrage, mToolsExercise;

    private List<String> mClarities;

    private boolean mInited;

    /**
     * Part index to playback position in ms, saved when the clarity changes during playback.
     * setVideoUrl removes the entry for mInitIndex and seeks there; the map is cleared before each
     * save, so it holds at most one entry.
     */
    private HashMap<Integer, Integer> mSwitchClaritySeek = new HashMap<Integer, Integer>();

    /**
     * Open tools panel: -1 none, 0 parts, 1 exercise, 2 clarity, 3 barrage. Each hide method
     * resets it to -1 only when its own panel is the open one.
     */
    private int mToolsPosition = -1;
    private static final int VIDEO_HEAD_DURATION = 5000;
    /**
     * Index into video_list of the playing part. It starts from the Intent's "index" extra, is
     * advanced on completion and replaced when a part is clicked.
     */
    private int mInitIndex = -1;
    /**
     * URLs for one (tvid, video_id) pair; requestVideoUrl compares mEpisodeId and mPartId with the
     * requested part to decide whether to reset it.
     */
    private StructUrl mVideoUrlList = new StructUrl();
    /**
     * Question id to stored answer result for the current part; ifExerciseWrong treats a value of
     * 0 as wrong. It stays null until the exercise request first reports back.
     */
    private Map<String, Integer> mExerciseHistory;
    private int mOriginPosition = 0;
    private int mCurrentPosition = -1;

    private StructDangbeiGoodPID mStructDangbeiGoodPID;
    /**
     * Clarity and part remembered when requestVideoUrl stops at the login or purchase check, so a
     * later purchase or course refresh can repeat the same request.
     */
    private String mPayOverClarity;
    private int mPayOverPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_courseplayer_new);

        mSettings = new Settings(this);

        danMu = !ChannelHelper.isXiaomi(); //小米先没弹幕

        // Clarity key to label map, loaded before init so that adapters and headers can show
        // labels.
        mMapClarity = StructUrl.getClarityMap(this);
        loadingDialog = new LoadingDialog();
        mStructCourse = (StructCourse) getIntent().getSerializableExtra("data");
        // Missing extras default to 0, so without "index" playback starts at the first part and
        // without "seek" at the beginning.
        mInitIndex = getIntent().getIntExtra("index", 0);
        mOriginPosition = getIntent().getIntExtra("position", 0);
        mSeekTo = getIntent().getIntExtra("seek", 0);
        // init must come first: requestVideoUrl can reach setFinish or setVideoUrl, which use
        // videoView and mediaController.
        init();
        requestVideoUrl(DataStore.getInstance().getClarity(), mInitIndex);
        mVideoUrlList.addOnResultListener(mOnResultListener);
        mStructExercise.addOnResultListener(mOnResultListener);
        // With no "data" extra the course is null; requestVideoUrl then skips the checks and
        // returns false from its lazy branch, so nothing plays.
        if (mStructCourse != null)
            mStructCourse.addOnResultListener(mOnDetailResultListener);
        // Registering for cache events is wrapped so that any exception from CacheUtil is only
        // logged and the player still opens.
        try {
            if (Config.ifUseCache()) {
                CacheUtil.instance().listen(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The guide activity is shown once, on the first run, and the flag is stored as soon as it
        // is launched; later runs only record landscape mode.
        if (DataStore.getInstance().needPlayerGuide()) {
            Intent intent = new Intent(this, PlayerGuideActivity.class);
            startActivityForResult(intent, 0);
            DataStore.getInstance().setHasPlayerGuide();
        } else {
            setPlayerOrientation(true);
        }
    }

    // 初始化
    public void init() {
        videoView = (IjkVideoView) findViewById(R.id.videoView);
        mediaController = (AndroidMediaController) findViewById(R.id.controller);
        videoView.setMediaController(mediaController);
        // Loads ijkplayer's native libraries with the default loader before any playback; native
        // profiling begun here is ended in onStop.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mListExercise = (ListView) findViewById(R.id.list_exercise);
        mListBarrage = findViewById(R.id.list_barrage);
        mListClarity = (ListView) findViewById(R.id.list_clarity);
        mListParts = (ListView) findViewById(R.id.list_parts);

        // The three lists share mOnItemClickListener, which tells them apart by comparing the
        // parent view.
        mListExercise.setAdapter(mExerciseAdapter);
        mListClarity.setAdapter(mClarityAdapter);
        mListParts.setAdapter(mSelectPartAdapter);

        mListExercise.setOnItemClickListener(mOnItemClickListener);
        mListClarity.setOnItemClickListener(mOnItemClickListener);
        mListParts.setOnItemClickListener(mOnItemClickListener);

        mControlTools = (LinearLayout) findViewById(R.id.control_tools);
        // Heights are unknown until the first layout pass, so the listener that moves panels off
        // screen is attached here and removes itself after one run.
        mControlTools.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        mediaController.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 500);

        toolsBarrage = (TextView) findViewById(R.id.tools_barrage);
        toolsClarity = (TextView) findViewById(R.id.tools_clarity);
        toolsExercise = (TextView) findViewById(R.id.tools_exercise);
        toolsSelect = (TextView) findViewById(R.id.tools_select_part);
        mToolsClarity = (TextView) findViewById(R.id.tools_clarity);
        mToolsParts = (TextView) findViewById(R.id.tools_select_part);
        mToolsBarrage = (TextView) findViewById(R.id.tools_barrage);
        mToolsExercise = (TextView) findViewById(R.id.tools_exercise);

        mSwitchBarrage = (CheckedTextView) findViewById(R.id.barrage_switch);
        mQrcode = (ImageView) findViewById(R.id.qr_code);
        // Lists stay unfocusable until their panel opens, so D-pad focus cannot land on a hidden
        // panel.
        mListClarity.setFocusable(false);
        mListParts.setFocusable(false);
        mListExercise.setFocusable(false);

        // On completion the next part plays at the stored clarity. Example: with 3 parts, part
        // index 2 finishing makes mInitIndex 3, which is not below 3, so the activity finishes.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (++mInitIndex < getVideoCount()) {
                    requestVideoUrl(DataStore.getInstance().getClarity(), mInitIndex);
                } else {
                    finish();
                }
            }
        });
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        // Once prepared, the barrage for the current part is fetched over its full duration, only
        // when danmaku is enabled.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if (danMu)
                    onMediaPrepared(mInitIndex, videoView.getDuration());
            }
        });
        initControlLayout();
        setQrcodeUrl();
        //设置弹幕
        if (danMu) {
            mDanmakuView = (DanmakuSurfaceView) findViewById(R.id.danmaku);
            mDanmakuView.setClickable(false);
            // Sets the stroke style with value 3 on the global danmaku configuration before the
            // view is set up.
            DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, 3);
            if (mDanmakuView != null) {
                // When the danmaku view is prepared it starts drawing, and pauses at once if
                // playback was already marked paused.
                mDanmakuView.setCallback(new DrawHandler.Callback() {
                    @Override
                    public void updateTimer(DanmakuTimer timer) {
                    }

                    @Override
                    public void prepared() {
                        mDanmakuView.start();
                        if (mPaused)
                            mDanmakuView.pause();
                    }
                });
                mDanmakuView.showFPS(false);
                mDanmakuView.enableDanmakuDrawingCache(true);
                // Initial visibility follows the stored barrage on/off preference.
                if (DataStore.getInstance().getBarrageStatus()) {
                    mDanmakuView.show();
                } else {
                    mDanmakuView.hide();
                }

                // The receiver is registered only when the danmaku view exists; onDestroy
                // unregisters it under the same condition.
                IntentFilter filter = new IntentFilter();
                filter.addAction("tv.galsania.edu.art.SEND_BARRAGE");
                // Only senders holding the app's own signature permission (its HttpServer) reach it.
                registerReceiver(mReceiverBarrage, filter, "tv.galsania.edu.art.permission.SEND_BARRAGE", null);
            }
        }
    }

    /**
     * Requests barrage entries for the part at position over the range 0..duration; the response
     * reaches mOnResultListener, which prepares the danmaku view. position must be a valid index
     * into video_list.
     */
    protected void onMediaPrepared(int position, int duration) {
        if (mStructCourse == null || mStructCourse.mBean == null)
            return;
        StructCourse.StructBean.DataBean.VideoBean item = mStructCourse.mBean.data.video_list.get(position);

        StructBarrage struct = new StructBarrage();
        struct.setContent(item.video_id, 0, duration);
        struct.addOnResultListener(mOnResultListener);
        struct.request();
    }

    protected void setPlayerOrientation(boolean landscape) {
        mLandscape = landscape;
    }


    @Override
    public void onCachePrepared(String tvid, String vid, final String clarity, final String localUrl) {
        // Switches to the local copy one second later on the main handler and re-checks the
        // current part in the list; onDestroy clears pending posts.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVideoUrl(localUrl, clarity);
                mListParts.setItemChecked(mInitIndex, true);
            }
        }, 1000);
    }

    @Override
    public void onDownloadCompleted(String tvid, String vid, String clarity) {
    }

    /**
     * Returns false when the part cannot play yet (login, purchase or no course) and true once a
     * request or playback was started. The check enters when the course is unpaid and the part not
     * free, or when the part needs login; && binds tighter than ||, so need_login 1 alone is
     * enough. Example: has_pay 0, if_free 1, need_login 1 passes the login check and then skips
     * the purchase branch.
     */
    public boolean requestVideoUrl(String clarity, int position) {
        if (mStructCourse != null && (mStructCourse.mBean.data.info.has_pay == 0 && mStructCourse.mBean.data.video_list.get(position).if_free == 0
                || mStructCourse.mBean.data.video_list.get(position).need_login == 1)) {
            mPayOverClarity = clarity;
            mPayOverPosition = position;
            // hasLogin has already launched a login screen when it returns false, and the activity
            // closes here.
            if (!hasLogin()) {
                setFinish();
                return false;
            }
            Log.d("CoursePlayerActivityNew", "Check Free, flavor=free,free id=" + DataStore.getInstance().getFreeId());
            // Purchase is skipped when DataStore's free id equals the course tvid parsed as an
            // int, or when the course is marked is_test; Integer.parseInt throws
            // NumberFormatException for a non-numeric tvid.
            if ("free".equals("free") && DataStore.getInstance().getFreeId() == Integer.parseInt(mStructCourse.mBean.data.info.tvid) || mStructCourse.mBean.data.info.is_test) {

            } else if (mStructCourse.mBean.data.info.has_pay == 0 && mStructCourse.mBean.data.video_list.get(position).if_free == 0) {
                prepareToBuy();
                return false;
            }
        }
        if (mStructCourse != null && mStructCourse.mBean != null) {
            // URLs left over from another course or part are dropped before the state checks
            // below.
            if (!mStructCourse.mBean.data.info.tvid.equals(mVideoUrlList.mEpisodeId) || !mStructCourse.mBean.data.video_list.get(position).video_id.equals(mVideoUrlList.mPartId)) {
                mVideoUrlList.reset();
            }
        }
        // With nothing loaded yet, the URL list and the exercises for the part are both requested;
        // playback starts later from mOnResultListener.
        if (mVideoUrlList.isLazy()) {
            if (mStructCourse != null && mStructCourse.mBean != null) {
                mVideoUrlList.setParameter(mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.video_list.get(position).video_id);
                mVideoUrlList.request();
                mStructExercise.setParams(mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.video_list.get(position).video_id);
                mStructExercise.request();
                resetVideoExercises();
            } else {
                return false;
            }
        } else if (mVideoUrlList.isNew()) {
            setVideoClarities(mVideoUrlList.getClarities(this));

            String[] url = mVideoUrlList.getUrl(clarity);
            if (url != null) {
                if (Config.ifUseCache() && CacheUtil.hasInitialized()) {

                    // Enough free storage: stream through the cache's local URL so the video is
                    // kept; otherwise play the online URL directly.
                    if (StorageUtils.getDataAvailableSize(this) > DEF_CANCACHE_SIZE) {
                        //使用本地缓存视频
                        setVideoUrl(CacheUtil.instance().getLocalUrl(url[1]), url[0]);
                    } else {
                        //本地空间不足,使用在线视频
                        setVideoUrl(url[1], url[0]);
                    }
                } else {
                    setVideoUrl(url[1], url[0]);
                }
            }

        }
        return true;
    }

    /**
     * Returns true when no login is needed. Otherwise it starts a login and returns false at once,
     * since login finishes asynchronously.
     */
    private boolean hasLogin() {
        StructLogin struct = new StructLogin();
        if (struct.needLogin()) {
            if (ChannelHelper.isYunguan()) {
                // Through TopLoginUtil, a successful login re-requests the course detail, and
                // mOnDetailResultListener then resumes the pending request.
                mTopLoginUtil.login(this, new TopLoginUtil.TopLoginListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            mStructCourse.request();
                        }
                    }
                });
            } else {
                Intent intent = new Intent(this, LoginActivity2.class);
                // Started with request code 1.
                startActivityForResult(intent, 1);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 0 when the course or its bean is missing, which makes completion finish the activity and
     * leaves the parts list empty.
     */
    public int getVideoCount() {
        return mStructCourse != null && mStructCourse.mBean != null ? mStructCourse.mBean.data.video_list.size() : 0;
    }

    /**
     * Loads the barrage data into a new parser and prepares the view with it.
     */
    public void prepareDanmaku(StructBarrage struct) {
        mParser = new MyDanmakuParser();
        mParser.load(new DataSource(struct));
        mDanmakuView.prepare(mParser);
        // While video is playing and the controller's pre-wait screen is not showing, the danmaku
        // runs; otherwise it is marked paused, and paused now if the view is already prepared.
        if (videoView.isPlaying() && !mediaController.isPreWaitShowing()) {
        } else {
            mPaused = true;
            if (mDanmakuView.isPrepared())
                mDanmakuView.pause();
        }
    }

    /**
     * One listener for several requests, told apart by identity or type; each branch handles one
     * kind of response.
     */
    private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructResult result, String desc) {
            if (struct == mVideoUrlList) {
                // The one-second delay happens before mRunnable picks the clarity and starts
                // playback; a failed URL request closes the player.
                if (result == StructResult.Success) {
                    mHandler.postDelayed(mRunnable, 1000);
                } else {
                    mVideoUrlList.reset();
                    finish();
                }
            } else if (struct instanceof StructBuy) {
                // A zero-price purchase is recorded as PayType.ByZero, then the remembered request
                // is repeated, now past the purchase check because has_pay is 1.
                if (result == StructResult.Success) { //购买成功刷新视频播放地址
                    onBuySuccess(StatisticHelper.PayType.ByZero);
                    requestVideoUrl(mPayOverClarity, mPayOverPosition);
                }
            } else if (struct == mStructExercise) {
                // Runs for any result. History is read with mVideoUrlList's ids, which
                // requestVideoUrl set to the same part just before requesting exercises.
                mExerciseHistory = ExerciseHelper.getInstance(CoursePlayerActivityNew.this).getExerciseHistory(
                        mVideoUrlList.mEpisodeId, mVideoUrlList.mPartId);
                resetVideoExercises();
            } else if (mStructDangbeiGoodPID == struct) {
                // On success it opens DangBeiPayActivity with the goods id, order id and course
                // id, using request code 0; a failed response issues the request again.
                if (result == StructResult.Success ) {
                    Intent intent = new Intent();
                    intent.setClass(CoursePlayerActivityNew.this, DangBeiPayActivity.class);
                    final Bundle bundle = new Bundle();
                    intent.putExtra("PID", mStructDangbeiGoodPID.mBean.data.goods_id);
                    Log.d("tag","param: PID:"+mStructDangbeiGoodPID.mBean.data.goods_id+"  order:"+mStructDangbeiGoodPID.mBean.data.order_id+"  extra:"+mStructDangbeiGoodPID.mBean.data.course_id);
                    intent.putExtra("order", mStructDangbeiGoodPID.mBean.data.order_id);
                    intent.putExtra("extra", mStructDangbeiGoodPID.mBean.data.course_id);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                    loadingDialog.dismiss();
                } else {
                    mStructDangbeiGoodPID.request();
                }
            } else if (struct instanceof StructBarrage) {
                // Each StructBarrage is created per request, so the listener is detached after its
                // single response.
                prepareDanmaku((StructBarrage) struct);
                struct.removeOnResultListener(this);
            }
        }
    };

    /**
     * Runs after the URL list arrives: refreshes the clarity choices, plays at the stored clarity,
     * and uses the cache under the same rules as requestVideoUrl.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setVideoClarities(mVideoUrlList.getClarities(CoursePlayerActivityNew.this));
            String clarity = getClarity();
            String[] url = mVideoUrlList.getUrl(clarity);
            Log.d("tag","xxxx");
            if (url != null) {
                if (Config.ifUseCache() && CacheUtil.hasInitialized()) {
                    if (StorageUtils.getDataAvailableSize(CoursePlayerActivityNew.this) > DEF_CANCACHE_SIZE) {
                        //使用本地缓存视频
                        setVideoUrl(CacheUtil.instance().getLocalUrl(url[1]), url[0]);
                    } else {
                        //本地空间不足,使用在线视频
                        setVideoUrl(url[1], url[0]);
                    }
                } else {
                    setVideoUrl(url[1], url[0]);
                }
            }
        }
    };

    /**
     * Handles a refreshed course detail. If it is still unpaid, the remembered request is repeated
     * and leads to purchase; if it is paid, the parts list is refreshed. A failed detail request
     * closes the player.
     */
    private StructStatusBase.OnResultListener mOnDetailResultListener = new StructStatusBase.OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructResult result, String desc) {
            if (result == StructResult.Success) {
                if (mStructCourse.mBean.data.info.has_pay == 0) {
                    requestVideoUrl(mPayOverClarity, mPayOverPosition);
                } else {
                    resetPlayList(mInitIndex);
                }
            } else {
                finish();
            }
        }
    };

    /**
     * Marks the course paid in memory so that later requestVideoUrl calls skip the purchase check.
     * The statistics price is price × discount truncated to an int, for example "30" and "80" give
     * 2400.
     */
    private void onBuySuccess(StatisticHelper.PayType type) {
        mStructCourse.mBean.data.info.has_pay = 1;

        Toast.makeText(this, R.string.detail_buy_success, Toast.LENGTH_LONG).show();

        int price = (int) (Double.valueOf(mStructCourse.mBean.data.info.price) * Double.valueOf(mStructCourse.mBean.data.info.discount));

        StatisticHelper.onBuySuccess(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name, type, price);
    }

    /**
     * Result of the payment dialogs: success records the purchase and repeats the remembered
     * request; cancel closes the player and shows desc when one is given.
     */
    private OnBuyResultListener mOnBuyResultListener = new OnBuyResultListener() {
        @Override
        public void onSuccess(StructQueryOrder result, StatisticHelper.PayType type) {
            onBuySuccess(type);
            requestVideoUrl(mPayOverClarity, mPayOverPosition);
        }

        @Override
        public void onCancel(String desc) {
            finish();
            if (desc != null) {
                Toast.makeText(CoursePlayerActivityNew.this, desc, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * When not logged in, hasLogin starts the login flow and purchase waits for it.
     */
    private void prepareToBuy() {
        if (hasLogin()) {
            buy();
        }
    }

    /**
     * Chooses a payment path by channel for the amount to pay. Double.valueOf throws
     * NumberFormatException if price or discount is not numeric.
     */
    private void buy() {
        if (mStructCourse != null && mStructCourse.mBean != null) {
            String coursePrice = mStructCourse.mBean.data.info.price;

            double price = Double.valueOf(coursePrice);
            double discount = Double.valueOf(mStructCourse.mBean.data.info.discount);
            // discount is a percentage: price "30" and discount "80" give 24.0.
            double toPay = price * discount / 100;
            // A zero amount is claimed with StructBuy and no payment dialog; its response goes to
            // the StructBuy branch of mOnResultListener.
            if (toPay == 0) {
                StructBuy structBuy = new StructBuy(0, mStructCourse.mBean.data.info.tvid, false);
                structBuy.request();
                structBuy.addOnResultListener(mOnResultListener);
            } else {
                if (ChannelHelper.isYunguan()) {
                    DialogTopPay dialog = new DialogTopPay(this, mStructCourse.mBean.data.info.tvid, toPay);
                    dialog.setOnBuyResultListener(mOnBuyResultListener);
                    dialog.show();
                } else if (ChannelHelper.isDangbei()) {
                    // Any earlier goods-id request loses the listener first, so only the newest
                    // response opens the payment activity.
                    if (mStructDangbeiGoodPID != null) {
                        mStructDangbeiGoodPID.removeOnResultListener(mOnResultListener);
                    }
                    mStructDangbeiGoodPID = new StructDangbeiGoodPID();
                    mStructDangbeiGoodPID.addOnResultListener(mOnResultListener);
                    mStructDangbeiGoodPID.setParams(mStructCourse.mBean.data.info.tvid);
                    mStructDangbeiGoodPID.request();

                } else {
                    DialogPay dialog = new DialogPay(this, 0, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name, toPay);
                    dialog.setOnBuyResultListener(mOnBuyResultListener);
                    dialog.show();
                }

            }

            // Reported amount is toPay × 100 truncated, for example 24.0 becomes 2400, the same
            // figure onBuySuccess reports.
            StatisticHelper.onPrepareToBuy(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name, StatisticHelper.BuyFrom.FromPlayer, (int) (toPay * 100));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the native profiling begun in init.
        IjkMediaPlayer.native_profileEnd();
    }

    public StructExercise getExerciseStruct() {
        return mStructExercise;
    }

    /**
     * Joins course and part names, for example "Sketch" and "Lesson 1" give "Sketch-Lesson 1". A
     * null part name gives the course name alone, and a missing course gives null.
     */
    public String getFullTitle(int position) {
        if (mStructCourse != null && mStructCourse.mBean != null) {
            String title = mStructCourse.mBean.data.video_list.get(position).name;
            return mStructCourse.mBean.data.info.name + (title == null ? "" : "-" + title);
        }
        return null;
    }

    /**
     * Part name, falling back to the course name when the part has none; null without a course.
     */
    public String getPartTitle(int position) {
        if (mStructCourse != null && mStructCourse.mBean != null) {
            String title = mStructCourse.mBean.data.video_list.get(position).name;
            if (title == null) {
                title = mStructCourse.mBean.data.info.name;
            }
            return title;
        }
        return null;
    }

    /**
     * 0 until the exercise request has loaded data.
     */
    public int getExerciseCount() {
        return getExerciseStruct().isNew() ? getExerciseStruct().mBean.list.size() : 0;
    }

    /**
     * True only when history exists and holds 0 for id; an unknown id or no history gives false.
     */
    public boolean ifExerciseWrong(String id) {
        boolean result = false;
        if (mExerciseHistory != null) {
            Integer temp = mExerciseHistory.get(id);
            if (temp != null && temp == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Hides the tools bar without animation, shifting it up by its measured height; used once from
     * the first layout pass.
     */
    private void hideToolsImmediately() {
        if (mediaController != null) {
            mToolsShown = false;
            mListClarity.clearFocus();
            mListClarity.setFocusable(false);

            mListParts.clearFocus();
            mListParts.setFocusable(false);

            mSwitchBarrage.clearFocus();
            mSwitchBarrage.setFocusable(false);

            mControlTools.setTranslationY(-mControlTools.getMeasuredHeight());
        }
    }

    /**
     * Recycles the old image before HttpServer.setQrcodeBarrage fills mQrcode again.
     */
    public void setQrcodeUrl() {
        clearQrcode();

        HttpServer.setQrcodeBarrage(this, mQrcode);
    }

    private void clearQrcode() {
        CommonMethod.recycleView(mQrcode);
    }

    //init layout
    private void initControlLayout() {

        boolean danMu = !ChannelHelper.isXiaomi(); //小米先没弹幕
        mToolsBarrage.setVisibility(danMu ? View.VISIBLE : View.GONE);
        mListBarrage.setVisibility(danMu ? View.VISIBLE : View.GONE);
        boolean result = DataStore.getInstance().getBarrageStatus();
        // Without danmaku the barrage state always counts as off.
        result = danMu ? result : false;
        // The switch is checked when barrage is off, and its text names the action the next click
        // performs.
        mSwitchBarrage.setChecked(!result);
        mSwitchBarrage.setText(result ? R.string.player_barrage_off : R.string.player_barrage_on);
        mSwitchBarrage.setOnClickListener(mOnClickListener);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        // QR height is a sixth of the width minus a normal gap on each side; at width 1920 that is
        // 320 − 2 × gap_normal.
        mQrcode.getLayoutParams().height = width / 6 -
                getResources().getDimensionPixelSize(R.dimen.gap_normal) * 2;

        // Example at width 1920: w is 320. With danmaku the headers run barrage 320, clarity 320,
        // exercise 640 and parts 640, and the lists are shifted to x 320, 640 and 1280 to sit
        // under their headers.
        int w = width / 6;
        if (danMu) {
            mToolsClarity.getLayoutParams().width = w;
            mToolsBarrage.getLayoutParams().width = w;
            mToolsExercise.getLayoutParams().width = w*2;
            mToolsParts.getLayoutParams().width = width - w*4;

            mListClarity.getLayoutParams().width = w;
            mListBarrage.getLayoutParams().width = w;
            mListExercise.getLayoutParams().width = w*2;
            mListParts.getLayoutParams().width = w*2;
            mToolsParts.getLayoutParams().width = width - w*4;

            mListClarity.setTranslationX(w);
            mListExercise.setTranslationX(w*2);
            mListParts.setTranslationX(w*4);

        } else {
            // Without danmaku the clarity column takes the barrage column's place: clarity 640 at
            // x 0, exercise 640 at x 640, parts at x 1280.
            mToolsClarity.getLayoutParams().width = w*2;
            mToolsExercise.getLayoutParams().width = w*2;
            mToolsParts.getLayoutParams().width = width - w*4;

            mListClarity.getLayoutParams().width = w*2;
            mListExercise.getLayoutParams().width = w*2;
            mListParts.getLayoutParams().width = w*2;
            mToolsParts.getLayoutParams().width = width - w*4;

            mListExercise.setTranslationX(w*2);
            mListParts.setTranslationX(w*4);
        }
    }

    protected void onBarrageSwitch(boolean enable) {
        if (mDanmakuView != null) {
            if (enable) {
                mDanmakuView.show();
            } else
                mDanmakuView.hide();
        }
    }

    /**
     * Refreshes the seek-bar exercise marks and the exercise list.
     */
    public void resetVideoExercises() {
        resetProgressPoints();

        mExerciseAdapter.notifyDataSetChanged();
    }

    private void resetProgressPoints() {
        StructExercise struct = getExerciseStruct();
        // Marks are set only once exercises are loaded and playback has a position above 0, so a
        // call before playback starts leaves the seek bar unchanged.
        if (struct.isNew() && videoView.getCurrentPosition() > 0) {

            int[] list = new int[struct.mBean.list.size()];
            for (int i = 0; i < struct.mBean.list.size(); i++) {
                // Exercise times are whole seconds as strings, converted to ms: "75" gives 75000.
                // Integer.valueOf throws for a non-integer string.
                list[i] = Integer.valueOf(struct.mBean.list.get(i).time) * 1000;
            }

            mediaController.setPoints(list);
        }
    }

    /**
     * Stops the player only when it is neither playing nor paused, then closes the activity.
     */
    public void setFinish() {
        if (!videoView.isPlaying() && !videoView.isPaused()) {
            videoView.stopPlayback();
        }
        finish();
    }

    public void setEnableShare(boolean enable) {
        mEnableShare = enable;
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open tools panel or the controller. Otherwise,
        // presses at t=0 and t=1500 ms leave the player, while a second press at t=2500 ms shows
        // the toast again.
        if (!dealBackPressed()) {
            long current = System.currentTimeMillis();
            if (current - mCurrentBackPressedTime > BACK_PRESSED_INTERVAL) {
                mCurrentBackPressedTime = current;
                Toast.makeText(this, R.string.player_press_again, Toast.LENGTH_SHORT).show();
            } else {
                stop();
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns true when the press was used to close something, tools panel first, then controller.
     */
    public boolean dealBackPressed() {
        if (mToolsPosition != -1) {
            hideTools();
            return true;
        } else if (mediaController.isShowing()) {
            hideController();
            return true;
        } else {
            return false;
        }
    }

    public void stop() {
        videoView.stopPlayback();
    }

    /**
     * Restarts the player on a new path and seeks before the stream has loaded. A position saved
     * for this part by a clarity switch wins over mSeekTo. The clarity is stored as the default
     * for later parts.
     */
    public void setVideoUrl(String url, String clarity) {
        videoView.stopPlayback();
        videoView.setVideoPath(url);
        videoView.start();
        // Removing the entry makes the saved position apply once; a later restart of the same part
        // uses mSeekTo, which is 0 by then.
        Integer seek = mSwitchClaritySeek.remove(mInitIndex);
        videoView.seekTo(seek != null ? seek : mSeekTo);
        mSeekTo = 0;
        mediaController.setPreTitle(getFullTitle(mInitIndex));
        mediaController.setVideoTitle(getFullTitle(mInitIndex));
        DataStore.getInstance().setClarity(clarity);

        if (mToolsClarity != null) {
            mToolsClarity.setText(mMapClarity.get(clarity));
        }
    }

    /**
     * The stored clarity, shared by requestVideoUrl callers and mRunnable.
     */
    public String getClarity() {
        return DataStore.getInstance().getClarity();
    }

    public void setVideoClarities(List<String> clarities) {
        mClarities = clarities;

        mClarityAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the parts list after the course detail shows it paid.
     */
    public void resetPlayList(int index) {
        mSelectPartAdapter.notifyDataSetChanged();
        if (videoView != null) {
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending mRunnable and cache switch posts so neither runs after the player is
        // stopped.
        mHandler.removeCallbacksAndMessages(null);
        mVideoUrlList.removeOnResultListener(mOnResultListener);
        try {
            if (Config.ifUseCache()) {
                CacheUtil.instance().unlisten();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearQrcode();
        stop();
        // Matches init: the receiver exists only when the danmaku view was created, so it is
        // unregistered only then.
        if (mDanmakuView != null) {
            mDanmakuView.setCallback(null);
            if (mDanmakuView != null)
                mDanmakuView.release();
            unregisterReceiver(mReceiverBarrage);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press also goes to the controller so it can handle its own seek focus.
        mediaController.dispatchKeyEvent(event);//传递按键，准备处理videocontroller里的虚拟按键SeekFocus
        return super.onKeyDown(keyCode,event);//保持继续
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key release is where player actions run; unhandled keys fall through to the default
        // handling.
        return dealKeyEvent(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    private boolean dealKeyEvent(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // With a panel open, Left moves one panel left: parts to exercise, exercise to
            // clarity, clarity to barrage unless ChannelHelper.isXiaomi() is true. Barrage stays,
            // and the key counts as handled. With no panel open it goes to the controller and is
            // reported as not handled.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                android.util.Log.d("tag", "qqqqq1  left");
                if (mToolsPosition != -1) {
                    if (mToolsPosition == 0)
                        showExercise();
                    else if (mToolsPosition == 1)
                        showClarity();
                    else if (mToolsPosition == 2 && !ChannelHelper.isXiaomi())
                        showBarrage();
                    return true;
                } else {
                    mediaController.dispatchKeyEvent(event);//虚拟键盘
                    return false;
                }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                android.util.Log.d("tag", "qqqqq1  right");
                // With a panel open, Right moves one panel right: exercise to parts, clarity to
                // exercise, barrage to clarity; parts stays. It returns false either way, so the
                // default handling also runs. Without a panel it goes to the controller and then
                // counts as handled.
                if (mToolsPosition != -1) {
                    if (mToolsPosition == 1)
                        showSelectParts();
                    else if (mToolsPosition == 2)
                        showExercise();
                    else if (mToolsPosition == 3)
                        showClarity();
                    return false;
                } else {
                    mediaController.dispatchKeyEvent(event);//虚拟键盘
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            // Up, Down and Menu all open the tools bar.
            case KeyEvent.KEYCODE_MENU:
                showMenu();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:

            case KeyEvent.KEYCODE_ENTER:

                // Center or Enter toggles playback; pausing also pauses the danmaku and shows the
                // controller.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    //弹幕处理
                    onMediaPause();

                    showController();
                } else {
                    videoView.start();
                }
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Acts only once a danmaku parser has been loaded.
     */
    protected void onMediaPause() {
        if (mParser != null && mDanmakuView != null) {
            if (mDanmakuView.isPrepared())
                mDanmakuView.pause();
            mPaused = true;
        }
    }

    /**
     * Not while the controller's pre-wait screen is showing; the controller is hidden before the
     * tools open.
     */
    private void showMenu() {
        if (!mediaController.isPreWaitShowing()) {
            hideController();
            showTools();
        }
    }

    /**
     * Like the other show methods: it first collapses the other panels, each hide acting only if
     * its panel is open, then opens its own only if it is not open already.
     */
    private void showBarrage() {
        hideClarity();
        hideSelectParts();
        hideExercise();

        if (mToolsPosition != 3) {
            mToolsPosition = 3;
            mSwitchBarrage.setFocusable(true);
            mSwitchBarrage.requestFocus();

            mListBarrage.animate().cancel();
            mListBarrage.animate().translationY(0).start();
        }
    }

    private void showClarity() {
        hideSelectParts();
        hideBarrage();
        hideExercise();

        if (mToolsPosition != 2) {
            mToolsPosition = 2;
            mListClarity.setFocusable(true);
            mListClarity.requestFocus();
            mToolsClarity.setSelected(true);

            mListClarity.animate().cancel();
            mListClarity.animate().translationY(0).start();
        }
    }

    private void showExercise() {
        hideClarity();
        hideBarrage();
        hideSelectParts();

        if (mToolsPosition != 1) {
            mToolsPosition = 1;
            mExerciseAdapter.notifyDataSetChanged();
            mListExercise.setFocusable(true);
            mListExercise.requestFocus();
            mToolsExercise.setSelected(true);

            mListExercise.animate().cancel();
            mListExercise.animate().translationY(0).start();
        }
    }

    /**
     * Opening always starts on the parts panel and starts the auto-hide timer; the controller
     * gives up seek focus so D-pad keys reach the panels.
     */
    private void showTools() {
        if (!mToolsShown) {
            mediaController.setSeekFocus(false);
            hideToolsDelay();
            mToolsShown = true;

            showSelectParts();

            mControlTools.animate().cancel();
            mControlTools.animate().translationY(0).start();
        }
    }

    private void showSelectParts() {
        hideClarity();
        hideBarrage();
        hideExercise();

        if (mToolsPosition != 0) {
            mToolsPosition = 0;
            mListParts.setFocusable(true);
            mListParts.requestFocus();
            mToolsParts.setSelected(true);

            mListParts.animate().cancel();
            mListParts.animate().translationY(0).start();
        }
    }

    private void hideExercise() {
        if (mToolsPosition == 1) {
            mToolsPosition = -1;
            mListExercise.clearFocus();
            mListExercise.setFocusable(false);
            mToolsExercise.setSelected(false);

            mListExercise.animate().cancel();
            mListExercise.animate().translationY(-mListExercise.getMeasuredHeight()).start();
        }
    }

    private void hideBarrage() {
        if (mToolsPosition == 3) {
            mToolsPosition = -1;
            mSwitchBarrage.clearFocus();
            mSwitchBarrage.setFocusable(false);

            mListBarrage.animate().cancel();
            mListBarrage.animate().translationY(-mListBarrage.getMeasuredHeight()).start();
        }
    }

    private void hideClarity() {
        if (mToolsPosition == 2) {
            mToolsPosition = -1;
            mListClarity.clearFocus();
            mListClarity.setFocusable(false);
            mToolsClarity.setSelected(false);

            mListClarity.animate().cancel();
            mListClarity.animate().translationY(-mListClarity.getMeasuredHeight()).start();
        }
    }

    /**
     * Posted on the tools bar; hideTools ignores it if the bar is already hidden.
     */
    private void hideToolsDelay() {
        mControlTools.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideTools();
            }
        }, HIDE_DELAY);
    }

    /**
     * Collapses any open panel, slides the bar up by its height and gives seek focus back to the
     * controller.
     */
    private void hideTools() {
        if (mToolsShown) {
            mToolsShown = false;
            mediaController.setSeekFocus(true);

            hideClarity();
            hideBarrage();
            hideSelectParts();
            hideExercise();
            mToolsPosition = -1;

            mControlTools.animate().cancel();
            mControlTools.animate().translationY(-mControlTools.getMeasuredHeight()).start();
        }
    }

    private void hideSelectParts() {
        if (mToolsPosition == 0) {
            mToolsPosition = -1;
            mListParts.clearFocus();
            mListParts.setFocusable(false);
            mToolsParts.setSelected(false);

            mListParts.animate().cancel();
            mListParts.animate().translationY(-mListParts.getMeasuredHeight()).start();
        }
    }

    private void showController() {
        if (!mediaController.isShowing()) {
            mediaController.show();
        }
    }

    private void hideController() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        }
    }

    /**
     * Rows are clarity keys shown through mMapClarity; the checked row follows the ListView's
     * checked position.
     */
    class ClarityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mClarities == null ? 0 : mClarities.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mClarities.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(CoursePlayerActivityNew.this).inflate(R.layout.item_player_clarity,
                        parent, false);
            }
            String clarity = (String) getItem(position);

            CheckedTextView tv = (CheckedTextView) convertView.findViewById(R.id.text);
            tv.setText(mMapClarity.get(clarity));
            tv.setChecked(position == mListClarity.getCheckedItemPosition());

            return convertView;
        }
    }

    /**
     * One row per part, numbered from 1: part index 0 named "Lesson" shows "1 Lesson".
     */
    private BaseAdapter mSelectPartAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return getVideoCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(CoursePlayerActivityNew.this).inflate(R.layout.item_player_select_part,
                        parent, false);
            }
            CheckedTextView tv = (CheckedTextView) convertView.findViewById(R.id.text);
            tv.setText((position + 1) + " " + getPartTitle(position));

            tv.setChecked(position == mListParts.getCheckedItemPosition());

            return convertView;
        }

    };

    /**
     * Row 0 is the exercise on/off switch; rows 1..n show the loaded questions with an offset of
     * 1, so the count is one more than the question count.
     */
    private BaseAdapter mExerciseAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return getExerciseCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            if (type == 0) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CoursePlayerActivityNew.this).inflate(R.layout.item_player_exercise_onoff,
                            parent, false);
                }

                TextView tv = (TextView) convertView.findViewById(R.id.text);
                int update = DataStore.getInstance().getExerciseStatus();
                StructConfig structConfig = GlobalData.getInstance().getStructConfig();
                // A stored status below 0 means none was chosen, so the config's open_exercise
                // decides, but only when the config has loaded. Otherwise status above 0 means on.
                // Example: status −1 with config not loaded gives off.
                boolean result = (update < 0 && structConfig.isNew() ? structConfig.mBean.info.andriod.open_exercise > 0 : update > 0);
                tv.setText(result ? R.string.player_exercise_off : R.string.player_exercise_on);
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CoursePlayerActivityNew.this).inflate(R.layout.item_player_exercise,
                            parent, false);
                }

                CheckedTextView tv = (CheckedTextView) convertView.findViewById(R.id.text);

                StructExercise struct = getExerciseStruct();
                if (struct.isNew()) {

                    tv.setText(struct.mBean.list.get(position - 1).question);
                    // Checked marks a question answered wrong.
                    tv.setChecked(ifExerciseWrong(struct.mBean.list.get(position - 1).id));
                }


            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, so recycling keeps switch rows and question rows in separate
            // layouts.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

    };

    /**
     * Sends a barrage text to the server at the current video position, URL-encoded, and shows it
     * locally; ignored until the course and a danmaku parser are loaded.
     */
    BroadcastReceiver mReceiverBarrage = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("tv.galsania.edu.art.SEND_BARRAGE")) {
                String barrage = intent.getStringExtra("barrage");
                StructCourse structCourse = mStructCourse;
                Log.v("DanmakuFragmentPlayer", "begin send barrage, mParser="+(mParser==null?"null":"true"));
                if (structCourse == null || structCourse.mBean == null || mParser == null)
                    return;

                StructAddBarrage struct = new StructAddBarrage();
                struct.setContent(structCourse.mBean.data.video_list.get(mInitIndex).video_id, Uri.encode(barrage), videoView.getCurrentPosition());
                struct.request();

                Log.v("DanmakuFragmentPlayer", "send barrage");

                BaseDanmaku danmaku = DanmakuFactory.createDanmaku(1);
                danmaku.text = barrage;
                // Shown 200 ms after the danmaku clock; the size scales with density, so density
                // 2.0 gives 64 × 1.4 = 89.6.
                danmaku.time = mDanmakuView.getCurrentTime() + 200;
                danmaku.textSize = 64 * (mParser.getDisplayer().getDensity() - 0.6f);
                danmaku.textColor = Color.WHITE;
                danmaku.textShadowColor = -1874688;
                mDanmakuView.addDanmaku(danmaku);
            }
        }

    };

    /**
     * Runs on the first layout only, when measured heights exist: moves each list up by its own
     * height and hides the tools bar and the controller.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!mInited) {
                mControlTools.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                mListClarity.setTranslationY(-mListClarity.getMeasuredHeight());
                mListParts.setTranslationY(-mListParts.getMeasuredHeight());
                mListBarrage.setTranslationY(-mListBarrage.getMeasuredHeight());
                mListExercise.setTranslationY(-mListExercise.getMeasuredHeight());
                hideToolsImmediately();
                hideController();

                mInited = true;
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the stored barrage state. Example: on becomes off, the switch shows checked
            // with the "on" label, and the danmaku view is hidden.
            if (v == mSwitchBarrage) {
                hideTools();
                boolean result = DataStore.getInstance().getBarrageStatus();
                DataStore.getInstance().setBarrageStatus(!result);
                mSwitchBarrage.setChecked(result);
                mSwitchBarrage.setText(result ? R.string.player_barrage_on : R.string.player_barrage_off);
                onBarrageSwitch(!result);
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent == mListParts) {
                hideTools();
                // mInitIndex must change first, since setVideoUrl, the titles and the checked row
                // all read it.
                mInitIndex = position;

                requestVideoUrl(DataStore.getInstance().getClarity(), position);
                mSelectPartAdapter.notifyDataSetChanged();
            } else if (parent == mListClarity) {
                hideTools();
                // The new clarity is stored before the request, because mRunnable and later parts
                // read the stored value.
                DataStore.getInstance().setClarity(mClarities.get(position));
                if (mToolsClarity != null) {
                    mToolsClarity.setText(mMapClarity.get(DataStore.getInstance().getClarity()));
                }
                mSwitchClaritySeek.clear();
                // Position is saved only while playing; a paused video restarts from mSeekTo,
                // which is 0 by then.
                if (videoView.isPlaying()) {
                    mSwitchClaritySeek.put(mInitIndex, videoView.getCurrentPosition());
                }
                // Same part, so its URLs are usually loaded already and requestVideoUrl plays the
                // new clarity at once.
                requestVideoUrl(DataStore.getInstance().getClarity(), mInitIndex);
                //adapterclaritychanged in callback
            } else if (parent == mListExercise) {
                hideTools();
                if (position == 0) {
                    int update = DataStore.getInstance().getExerciseStatus();
                    StructConfig structConfig = GlobalData.getInstance().getStructConfig();
                    boolean result = (update < 0 && structConfig.isNew() ? structConfig.mBean.info.andriod.open_exercise > 0 : update > 0);
                    // Writes an explicit 0 or 1, so the config default no longer applies after the
                    // first toggle.
                    DataStore.getInstance().setExerciseStatus(result ? 0 : 1);
                    mExerciseAdapter.notifyDataSetChanged();
                } else {
                    showExerciseDialog(position - 1, false);
                }
            }
        }
    };

    /**
     * Pauses playback while the question dialog is open and resumes it on dismiss; position is the
     * question index without the switch row.
     */
    private void showExerciseDialog(int position, boolean stop) {
        pause();
        StructExercise struct = getExerciseStruct();
        DialogExerciseSingleChoice dialog = new DialogExerciseSingleChoice(this, struct, mExerciseHistory, position, stop);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resume();
            }
        });
        dialog.show();
    }

    public void pause() {
        if (videoView.isPlaying() && !videoView.isPaused()) {
            videoView.pause();
        }
    }

    /**
     * Restarts only a paused player, so closing a dialog does not start a stopped video.
     */
    public void resume() {
        if (videoView.isPaused()) {
            videoView.start();
        }
    }
}
