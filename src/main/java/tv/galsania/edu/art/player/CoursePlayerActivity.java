/*
 * Plays the parts of a course (the StructCourse passed in the intent as "data") in a VideoView and
 * lets the user pick part, clarity, exercises and barrage from a drop-down tool bar driven by
 * D-pad keys. Starting a part goes through requestVideoUrl, which first sends unpaid or
 * login-required parts to login or the buy flow, then fetches the part's URL list and exercises
 * through StructUrl and StructExercise. Their results return through mOnResultListener, and
 * setVideoUrl finally starts the player, using CacheUtil's local URL when caching is on and there
 * is enough free space. mInitIndex holds the index of the current part and is read by the
 * completion listener, item clicks, the barrage receiver and the title lookups. When danMu is set,
 * each prepared video loads its barrage into a DanmakuSurfaceView, and SEND_BARRAGE broadcasts add
 * new barrage on screen; the tool panels share one selection state, mToolsPosition.
 */
package tv.galsania.edu.art.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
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

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.BaseActivity;
import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.activity.PlayerGuideActivity;
import tv.galsania.edu.art.cache.CacheUtil;
import tv.galsania.edu.art.db.ExerciseHelper;
import tv.galsania.edu.art.dialog.DialogExerciseSingleChoice;
import tv.galsania.edu.art.dialog.DialogPay;
import tv.galsania.edu.art.dialog.DialogTopPay;
import tv.galsania.edu.art.dialog.LoadingDialog;
import tv.galsania.edu.art.dialog.OnBuyResultListener;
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

public class CoursePlayerActivity extends BaseActivity implements CacheUtil.CacheListener {

    private static final int VIDEO_HEAD_DURATION = 5 * 1000;

    /**
     * Time in milliseconds after showTools before the tool bar hides itself through
     * hideToolsDelay.
     */
    private static final long HIDE_DELAY = 10 * 1000;

    /**
     * Two back presses closer together than this many milliseconds leave the player; see
     * onBackPressed.
     */
    private static final long BACK_PRESSED_INTERVAL = 2000;

    protected ListView exerciseList;

    protected MediaController mediaController;

    public TopLoginUtil mTopLoginUtil = new TopLoginUtil();
    private TextView mToolsParts;

    private TextView mToolsClarity;

    private ListView mListClarity ;

    private DanmakuSurfaceView mDanmakuView;

    private MyDanmakuParser mParser;

    private CheckedTextView mSwitchBarrage;
    /**
     * Maps clarity keys from StructUrl to display labels, used by ClarityAdapter and the clarity
     * tool text.
     */
    protected HashMap<String, String> mMapClarity;

    /**
     * Clarity keys offered for the current part, in list order; a clarity list click indexes into
     * it, so it must match what ClarityAdapter shows.
     */
    private List<String> mClarities;

    /**
     * True while the tool bar is slid down; showTools and hideTools test it so they don't animate
     * twice.
     */
    private boolean mToolsShown;
    /**
     * Set after the first global layout, once the drop-down lists have been measured and moved out
     * of view.
     */
    private boolean mInited;

    private LinearLayout mControlTools;

    private TextView mToolsExercise;

    private TextView mToolsBarrage;
    private View mListBarrage;
    private ListView mListExercise;

    private TextView toolsClarity;
    private TextView toolsSelect;

    private TextView toolsBarrage;

    private TextView toolsExercise;
    private LoadingDialog loadingDialog;

    /**
     * Which drop-down is open: 0 parts, 1 exercise, 2 clarity, 3 barrage, -1 none. Each show
     * method sets it and each hide method resets it only when it holds its own value.
     */
    private int mToolsPosition = -1;

    private StructExercise mStructExercise = new StructExercise();

    /**
     * Answers per exercise id loaded from ExerciseHelper for the current part; a value of 0 marks
     * a wrong answer in ifExerciseWrong.
     */
    private Map<String, Integer> mExerciseHistory;

    public StructCourse mStructCourse;

    /**
     * Start offset in milliseconds from the intent's "seek" extra; setVideoUrl uses it once and
     * then clears it, so only the first video seeks there.
     */
    private int mSeekTo;

    private ListView mListParts;

    /**
     * Part index saved when requestVideoUrl is stopped by login or payment, so the buy and detail
     * listeners can retry the same request afterwards.
     */
    private int mPayOverPosition;

    /**
     * Clarity saved along with mPayOverPosition for the same retry.
     */
    private String mPayOverClarity;

    protected VideoView videoView;

    private Handler mHandler = new Handler();

    private boolean mEnableShare;

    private long mCurrentBackPressedTime;

    private ImageView mQrcode;

    private final Long DEF_CANCACHE_SIZE = 200L; // 可用空间大于这个值时边看边缓存
    private StructDangbeiGoodPID mStructDangbeiGoodPID;

    private boolean mPaused;

    // 用以标识当前是否是横屏播放
    private boolean mLandscape;

    /**
     * Playback position in milliseconds keyed by part index, recorded when the clarity changes
     * during playback so setVideoUrl can resume at the same point in the new stream.
     */
    private HashMap<Integer, Integer> mSwitchClaritySeek = new HashMap<>();

    private int mCurrentPosition = -1;

    /**
     * Index into video_list of the part being played; onCompletion advances it and the parts list
     * sets it.
     */
    private int mInitIndex = -1;
    /**
     * Receives the barrage text sent to this activity, posts it to the server for the current part
     * and shows it at once on the danmaku view.
     */
    BroadcastReceiver mReceiverBarrage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("tv.galsania.edu.art.SEND_BARRAGE") ) {
                String barrage = intent.getStringExtra("barrage");
                StructCourse struct = mStructCourse;
                Log.v("DanmakuFragmentPlayer", "begin send barrage, mParser=" + (mParser == null ? "null" : "true"));
                // Needs a loaded course and a parser, so nothing is sent before prepareDanmaku has
                // run for a video.
                if (struct != null && struct.mBean != null && mParser != null) {
                    StructAddBarrage structAddBarrage = new StructAddBarrage();
                    // The server gets the URI-encoded text and the current video position in
                    // milliseconds, while the local danmaku below keeps the raw text.
                    structAddBarrage.setContent(struct.mBean.data.video_list.get(mInitIndex).video_id, Uri.encode(barrage), videoView.getCurrentPosition());
                    structAddBarrage.request();
                    Log.v("DanmakuFragmentPlayer", "send barrage");
                    BaseDanmaku danmaku = DanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
                    danmaku.text = barrage;
                    // Scheduled 200 ms after the danmaku view's current time so it enters just
                    // after the send.
                    danmaku.time = mDanmakuView.getCurrentTime() + 200;
                    // Text size grows with screen density: at density 2.0 it is 64 × (2.0 − 0.6) =
                    // 89.6, at 1.5 it is 57.6.
                    danmaku.textSize = 64 * (mParser.getDisplayer().getDensity() - 0.6f);
                    danmaku.textColor = Color.WHITE;
                    danmaku.textShadowColor = 0xFFE36500;
                    mDanmakuView.addDanmaku(danmaku);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_courseplayer);
        // danMu must be set before init(), which reads it to decide whether to set up the danmaku
        // view and register the barrage receiver.
        danMu = !ChannelHelper.isXiaomi();
        mMapClarity = StructUrl.getClarityMap(this);
        loadingDialog = new LoadingDialog();
        // The course, starting part, position and seek offset all come from the launching intent;
        // index and seek default to 0.
        mStructCourse = (StructCourse) getIntent().getSerializableExtra("data");
        mInitIndex = getIntent().getIntExtra("index", 0);
        mOriginPosition = getIntent().getIntExtra("position", 0);
        mSeekTo = getIntent().getIntExtra("seek", 0);
        // init() must run first because requestVideoUrl and setVideoUrl use the views and adapters
        // it sets up.
        init();
        // Starts the first part with the stored clarity; this may instead open login or the buy
        // flow and return false.
        requestVideoUrl(DataStore.getInstance().getClarity(), mInitIndex);
        mVideoUrlList.addOnResultListener(mOnResultListener);
        mStructExercise.addOnResultListener(mOnResultListener);
        if (mStructCourse != null) {
            // Results of re-requesting the course (after the TopLoginUtil login) are handled by
            // mOnDetailResultListener.
            mStructCourse.addOnResultListener(mOnDetailResultListener);
        }

        // Registers for cache callbacks only when caching is enabled; failures are printed and
        // playback goes on without caching.
        try {
            if(Config.ifUseCache())
                CacheUtil.instance().listen(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On first use the guide screen is shown and the flag stored so it is not shown again.
        if (DataStore.getInstance().needPlayerGuide()) {
            Intent intent = new Intent(this, PlayerGuideActivity.class);
            startActivityForResult(intent, 0);
            DataStore.getInstance().setHasPlayerGuide();
        } else {
            setPlayerOrientation(true);
        }
    }

    public void init() {
        videoView = (VideoView) findViewById(R.id.videoView);
        mediaController = (MediaController) findViewById(R.id.controller);
        videoView.setMediaController(mediaController);

        mListExercise = (ListView) findViewById(R.id.list_exercise);
        mListBarrage = findViewById(R.id.list_barrage);
        mListClarity = (ListView) findViewById(R.id.list_clarity);
        mListParts = (ListView) findViewById(R.id.list_parts);
        // All three lists share mOnItemClickListener, which tells them apart by the parent view.
        mListExercise.setAdapter(mExerciseAdapter);
        mListClarity.setAdapter(mClarityAdapter);
        mListParts.setAdapter(mSelectPartAdapter);
        mListExercise.setOnItemClickListener(mOnItemClickListener);
        mListClarity.setOnItemClickListener(mOnItemClickListener);
        mListParts.setOnItemClickListener(mOnItemClickListener);
        mControlTools = (LinearLayout) findViewById(R.id.control_tools);
        // Sizes of the lists are only known after layout, so hiding them is deferred to
        // mOnGlobalLayoutListener.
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

        // Lists start unfocusable so D-pad focus stays on the player until a show method makes one
        // focusable.
        mListClarity.setFocusable(false);
        mListParts.setFocusable(false);
        mListExercise.setFocusable(false);


        // At the end of a part the next one is requested with the stored clarity; after the last
        // part the activity closes.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mInitIndex++;
                if(mInitIndex < getVideoCount()) {
                    requestVideoUrl(DataStore.getInstance().getClarity(), mInitIndex);
                } else {
                    finish();
                }
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        // The barrage for a video is requested only once its duration is known, which is why it is
        // done on prepare.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if(danMu)
                    onMediaPrepared(mInitIndex, videoView.getDuration());
            }
        });

        // initControlLayout needs the tool text views found above.
        initControlLayout();
        setQrcodeUrl();
        // The danmaku view is only found and set up when danMu is set, so mDanmakuView stays null
        // otherwise and every later use checks for that.
        if(danMu) {
            mDanmakuView = (DanmakuSurfaceView) findViewById(R.id.danmaku);
            mDanmakuView.setClickable(false);
            DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, 3);
            if (mDanmakuView != null) {
                mDanmakuView.setCallback(new DrawHandler.Callback() {
                    @Override
                    public void updateTimer(DanmakuTimer timer) {

                    }

                    // When the parser is ready the view starts, then pauses again if the video was
                    // not playing, so barrage does not scroll over a paused video.
                    @Override
                    public void prepared() {
                        mDanmakuView.start();
                        if (mPaused) {
                            mDanmakuView.pause();
                        }
                    }
                });
                mDanmakuView.showFPS(false);
                mDanmakuView.enableDanmakuDrawingCache(true);

                // Shows or hides barrage according to the stored user choice.
                if (DataStore.getInstance().getBarrageStatus()) {
                    mDanmakuView.show();
                } else {
                    mDanmakuView.hide();
                }

                // The receiver is registered only inside this branch, which is why onDestroy
                // unregisters it only when mDanmakuView is not null.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("tv.galsania.edu.art.SEND_BARRAGE");
                // Only senders holding the app's own signature permission (its HttpServer) reach it.
                registerReceiver(mReceiverBarrage, intentFilter, "tv.galsania.edu.art.permission.SEND_BARRAGE", null);
            }
        }
    }

    /**
     * Asks for the barrage of the part at index covering 0 to duration; mOnResultListener passes
     * the result to prepareDanmaku and then drops its listener from that one request.
     */
    protected void onMediaPrepared(int index, int duration) {
        StructCourse struct = mStructCourse;
        if (struct != null && struct.mBean != null) {
            StructCourse.StructBean.DataBean.VideoBean video = struct.mBean.data.video_list.get(index);
            StructBarrage barrage = new StructBarrage();
            barrage.setContent(video.video_id, 0, duration);
            barrage.addOnResultListener(mOnResultListener);
            barrage.request();
        }
    }

    /**
     * Only records the flag; this class does not read mLandscape.
     */
    protected void setPlayerOrientation(boolean landscape) {
        mLandscape = landscape;
    }

    @Override
    public void onCachePrepared(String tvid, String vid,final String clarity, final String localUrl) {
        // Waits one second before switching to the local URL, then marks the current part as
        // checked in the parts list.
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

    private int mOriginPosition = 0;

    /**
     * URL list for one part, reused while the course tvid and video_id match; mOnResultListener
     * receives its results.
     */
    private StructUrl mVideoUrlList = new StructUrl();
    /**
     * Starts the part at position with the given clarity. It returns false when the part needs
     * login or payment (after opening that flow), and true otherwise, which does not mean playback
     * has begun: when the URLs are still loading, the player starts later from mRunnable.
     */
    public boolean requestVideoUrl(String clarity, int position) {
        // The gate covers an unpaid course whose part is not free, or any part that needs login.
        if (mStructCourse != null && (mStructCourse.mBean.data.info.has_pay == 0 && mStructCourse.mBean.data.video_list.get(position).if_free == 0) || // 未购买的收费视频
                (mStructCourse != null && mStructCourse.mBean.data.video_list.get(position).need_login == 1)) { // 需要登录
            // Saved so the login and pay result listeners can call this method again with the same
            // arguments.
            mPayOverClarity = clarity;
            mPayOverPosition = position;
            // hasLogin() itself opens the login screen when needed, so this branch only closes the
            // player.
            if (!hasLogin()) {
                // 跳转到登录界面
                setFinish();
                return false;
            } else {
                // 未购买，需要购买
                if (!mStructCourse.mBean.data.info.is_test && mStructCourse.mBean.data.info.has_pay == 0 && mStructCourse.mBean.data.video_list.get(position).if_free == 0) {
                    prepareToBuy();
                    return false;
                }
            }
        }

        // A URL list loaded for another course or part is reset so it is not played for this part.
        if (mStructCourse != null && mStructCourse.mBean != null && (!mStructCourse.mBean.data.info.tvid.equals(mVideoUrlList.mEpisodeId) || !mStructCourse.mBean.data.video_list.get(position).video_id.equals(mVideoUrlList.mPartId))) {
            mVideoUrlList.reset();
        }




        // First request for this part: the URL list and exercises are fetched together, and the
        // list's result arrives in mOnResultListener, which plays through mRunnable.
        if (mVideoUrlList.isLazy()) {

            if (mStructCourse == null || mStructCourse.mBean == null) {
                return false;
            }
            mVideoUrlList.setParameter(mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.video_list.get(position).video_id);
            mVideoUrlList.request();
            // Exercises use the same tvid and video_id as the URL request, so their history lookup
            // later matches mVideoUrlList's ids.
            mStructExercise.setParams(mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.video_list.get(position).video_id);
            mStructExercise.request();
            resetVideoExercises();
        } else if (mVideoUrlList.isNew()) {
            setVideoClarities(mVideoUrlList.getClarities(this));
            // pair[0] is the clarity actually found and pair[1] the URL; a null pair means no URL,
            // and nothing is played.
            String[] pair = mVideoUrlList.getUrl(clarity);
            if (pair != null) {
                // The local cache URL is used only when caching is on, CacheUtil is ready and
                // available space is above DEF_CANCACHE_SIZE; otherwise the remote URL is played.
                if (Config.ifUseCache() && CacheUtil.hasInitialized()) {
                    if(StorageUtils.getDataAvailableSize(this) > DEF_CANCACHE_SIZE) {
                        setVideoUrl(CacheUtil.instance().getLocalUrl(pair[1]), pair[0]);
                    } else {
                        setVideoUrl(pair[1], pair[0]);
                    }
                } else {
                    setVideoUrl(pair[1], pair[0]);
                }
            }
        }
        return true;
    }


    /**
     * One listener shared by the URL list, barrage, free buy, exercise and pay-product requests;
     * it tells them apart by identity or type.
     */
    private
    StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String reason) {
            if (struct == mVideoUrlList) {
                if (result == StructResult.Success) {
                    // Playback starts one second later through mRunnable; onDestroy removes
                    // pending callbacks from mHandler.
                    mHandler.postDelayed(mRunnable, 1000);
                } else {
                    // A failed URL request clears the list and closes the player.
                    mVideoUrlList.reset();
                    finish();
                }
            } else if (struct instanceof StructBarrage) {
                prepareDanmaku((StructBarrage) struct);
                // Each StructBarrage is new per video, so the listener is removed once its data
                // has been used.
                struct.removeOnResultListener(this);
            } else if (struct instanceof StructBuy) {
                if(result == StructResult.Success){
                    onBuySuccess(StatisticHelper.PayType.ByZero);
                    requestVideoUrl(mPayOverClarity, mPayOverPosition);
                }
            } else if (struct == mStructExercise) {
                mExerciseHistory= ExerciseHelper.getInstance(CoursePlayerActivity.this).getExerciseHistory(mVideoUrlList.mEpisodeId, mVideoUrlList.mPartId);
                resetVideoExercises();
            } else if(mStructDangbeiGoodPID == struct) {
                if(result == StructResult.Success) {
                    Intent in = new Intent();
                    in.setClass(CoursePlayerActivity.this,DangBeiPayActivity.class);
                    Bundle bs  = new Bundle();
                    in.putExtra("PID", mStructDangbeiGoodPID.mBean.data.goods_id);
                    in.putExtra("order", mStructDangbeiGoodPID.mBean.data.order_id);
                    in.putExtra("extra", mStructDangbeiGoodPID.mBean.data.course_id);
                    in.putExtras(bs);
                    startActivityForResult(in, 0);
                    loadingDialog.dismiss();
                } else {
                    // On failure the same product request is sent again.
                    mStructDangbeiGoodPID.request();
                }
            }
        }
    };

    /**
     * Plays the loaded URL list with the stored clarity, using the same cache rule as
     * requestVideoUrl.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setVideoClarities(mVideoUrlList.getClarities(CoursePlayerActivity.this));
            String[] pair = mVideoUrlList.getUrl(getClarity());
            Log.d("tag", "xxxx");
            if (pair != null) {
                if (Config.ifUseCache() && CacheUtil.hasInitialized()) {
                    if ( StorageUtils.getDataAvailableSize(CoursePlayerActivity.this) > DEF_CANCACHE_SIZE) {
                        setVideoUrl(CacheUtil.instance().getLocalUrl(pair[1]), pair[0]);
                    } else {
                        setVideoUrl(pair[1], pair[0]);
                    }
                } else {
                    setVideoUrl(pair[1], pair[0]);
                }
            }
        }
    };

    /**
     * Handles the course re-request started after the TopLoginUtil login: a still unpaid course
     * goes back through requestVideoUrl (and so to buying), a paid one just refreshes the parts
     * list; failure closes the player.
     */
    private StructStatusBase.OnResultListener mOnDetailResultListener = new StructStatusBase.OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructResult result, String reason) {
            if (result == StructResult.Success) {
                    if(mStructCourse.mBean.data.info.has_pay == 0) {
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
     * Runs once after the first layout, when the lists have measured heights; each list is moved
     * up by its own height so it sits hidden above the tool bar.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(!mInited) {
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

    /**
     * Toggles barrage on click: the stored status is flipped and the switch shows the action now
     * available.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mSwitchBarrage) {
                hideTools();
                boolean barrageOn = DataStore.getInstance().getBarrageStatus();
                DataStore.getInstance().setBarrageStatus(!barrageOn);
                // Checked is set to the old value, so the switch is checked while barrage is off,
                // as in initControlLayout.
                mSwitchBarrage.setChecked(barrageOn);
                mSwitchBarrage.setText(barrageOn ? R.string.player_barrage_on : R.string.player_barrage_off);
                onBarrageSwitch(!barrageOn);
            }
        }
    };

    /**
     * Handles clicks in the parts, clarity and exercise lists; each first closes the tool bar.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent == mListParts) {
                hideTools();
                // The clicked part becomes current before the request, so titles and the seek map
                // use the new index.
                mInitIndex = position;
                requestVideoUrl(DataStore.getInstance().getClarity(), position);
                mSelectPartAdapter.notifyDataSetChanged();
            } else if (parent == mListClarity) {
                hideTools();

                // The new clarity is stored first and then used for the request, so later parts
                // keep it too.
                DataStore.getInstance().setClarity(mClarities.get(position));
                if(mToolsClarity!=null) {
                    mToolsClarity.setText(mMapClarity.get(DataStore.getInstance().getClarity()));
                }


                // Only the current part's position is kept; when the video is not playing nothing
                // is recorded and the new stream starts at mSeekTo or 0.
                mSwitchClaritySeek.clear();
                if(videoView.isPlaying()) {
                    mSwitchClaritySeek.put(mInitIndex, videoView.getCurrentPosition());
                }
                requestVideoUrl(DataStore.getInstance().getClarity(), mInitIndex);
            } else if (parent == mListExercise) {
                hideTools();
                // Row 0 toggles exercises on or off. With no stored choice (status below 0) and a
                // loaded config, the config's open_exercise decides; otherwise status above 0
                // means on. Example: status -1 and open_exercise 1 give on, so 0 is stored; status
                // 0 gives off, so 1 is stored.
                if (position == 0) {
                    int status = DataStore.getInstance().getExerciseStatus();
                    StructConfig structConfig = GlobalData.getInstance().getStructConfig();
                    boolean isOn = status < 0 && structConfig.isNew() ? (structConfig.mBean.info.andriod.open_exercise > 0) : status > 0;
                    DataStore.getInstance().setExerciseStatus(!isOn ? 1 : 0);
                    mExerciseAdapter.notifyDataSetChanged();
                } else {
                    // Other rows are shifted by one, so row 3 opens exercise 2.
                    showExerciseDialog(position - 1, false);
                }

            }
        }
    };

    /**
     * Builds "course-part", or just the course name when the part has no name, e.g. "Sketch" and
     * "Lesson 1" give "Sketch-Lesson 1"; returns null before the course is loaded.
     */
    public String getFullTitle(int position) {
        String title = null;
        if (mStructCourse != null && mStructCourse.mBean != null) {
            String partTitle = mStructCourse.mBean.data.video_list.get(position).name;
            title = mStructCourse.mBean.data.info.name + (partTitle == null ? "" : "-" + partTitle);
        }
        return title;
    }

    /**
     * Part name, falling back to the course name when the part has none; null before the course is
     * loaded.
     */
    public String getPartTitle(int position) {
        String title = null;
        if (mStructCourse != null && mStructCourse.mBean != null) {
            title = mStructCourse.mBean.data.video_list.get(position).name;
            if (title == null) {
                title = mStructCourse.mBean.data.info.name;
            }
        }
        return title;
    }

    /**
     * Lists parts as "number title" starting at 1, with the checked row taken from the list's own
     * checked position.
     */
    private BaseAdapter mSelectPartAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 创建要呈现的视图
            if (convertView == null) {
                convertView = LayoutInflater.from(CoursePlayerActivity.this).inflate(R.layout.item_player_select_part, parent, false);
            }
            CheckedTextView text = (CheckedTextView)convertView.findViewById(R.id.text);
            text.setText((position + 1) +" "+ getPartTitle(position));
            text.setChecked(position == mListParts.getCheckedItemPosition());
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            return getVideoCount();
        }
    };

    /**
     * Number of parts, 0 while the course or its bean is missing; the parts list and the
     * completion listener depend on it.
     */
    public int getVideoCount() {
        return mStructCourse != null && mStructCourse.mBean != null ? mStructCourse.mBean.data.video_list.size() : 0;
    }

    /**
     * Loads barrage data into a fresh parser and prepares the view. If the video is not playing or
     * the controller's pre-wait screen shows, it marks the state paused so the prepared callback
     * pauses too, and pauses now if the view is already prepared.
     */
    public void prepareDanmaku(StructBarrage struct) {
        mParser = new MyDanmakuParser();
        mParser.load(new DataSource(struct));
        mDanmakuView.prepare(mParser);

        if (!videoView.isPlaying() || mediaController.isPreWaitShowing()) {
            mPaused = true;
            if (mDanmakuView.isPrepared()) {
                mDanmakuView.pause();
            }
        }
    }

    /**
     * Marks the course paid locally so the next requestVideoUrl passes the gate, then records the
     * sale.
     */
    private void onBuySuccess(StatisticHelper.PayType type) {
        mStructCourse.mBean.data.info.has_pay = 1;
        Toast.makeText(this, R.string.detail_buy_success, Toast.LENGTH_LONG).show();
        // price × discount, truncated; price "30" with discount "80" gives 2400, the same figure
        // buy() reports as realPrice × 100.
        int price = (int) (Double.valueOf(mStructCourse.mBean.data.info.price) * Double.valueOf(mStructCourse.mBean.data.info.discount));
        StatisticHelper.onBuySuccess(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name, type, price);
    }

    /**
     * Buying starts only for a logged-in user; otherwise hasLogin has opened login.
     */
    private void prepareToBuy() {
        if (!hasLogin()) return;
        buy();
    }


    /**
     * Result of the pay dialogs: success unlocks and replays the saved request, cancel closes the
     * player and shows any message.
     */
    private
    OnBuyResultListener mOnBuyResultListener = new OnBuyResultListener() {
        @Override
        public void onSuccess(StructQueryOrder structQueryOrder, StatisticHelper.PayType type) {
            onBuySuccess(type);
            requestVideoUrl(mPayOverClarity, mPayOverPosition);
        }

        @Override
        public void onCancel(String msg) {
            finish();
            if(msg != null)
                Toast.makeText(CoursePlayerActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Starts the purchase for the current course at price × discount / 100, e.g. price "30" and
     * discount "80" give 24.0. A zero price places a free order; otherwise the pay path depends on
     * the channel.
     */
    private void buy() {
        if (mStructCourse != null && mStructCourse.mBean != null) {
            String tvid = mStructCourse.mBean.data.info.tvid;
            String album_name = mStructCourse.mBean.data.info.name;
            String price = mStructCourse.mBean.data.info.price;
            double dprice = Double.valueOf(price);
            double discount = Double.valueOf(mStructCourse.mBean.data.info.discount);
            final double realPrice = dprice * discount / 100 ;
            if(realPrice == 0) {
                StructBuy structBuy = new StructBuy(0, tvid, false);
                structBuy.request();
                // The listener is added after request(), so the result reaches mOnResultListener's
                // StructBuy branch.
                structBuy.addOnResultListener(mOnResultListener);
            } else {
                if(ChannelHelper.isYunguan()) {
                    DialogTopPay dialog = new DialogTopPay(this, tvid, realPrice);
                    dialog.setOnBuyResultListener(mOnBuyResultListener);
                    dialog.show();
                } else if(ChannelHelper.isDangbei()) {
                    // The old product request loses the listener before being replaced, so only
                    // the newest one can open the pay activity.
                    if(mStructDangbeiGoodPID != null)
                        mStructDangbeiGoodPID.removeOnResultListener(mOnResultListener);
                    mStructDangbeiGoodPID = new StructDangbeiGoodPID();
                    mStructDangbeiGoodPID.addOnResultListener(mOnResultListener);
                    mStructDangbeiGoodPID.setParams(mStructCourse.mBean.data.info.tvid);
                    mStructDangbeiGoodPID.request();
                } else {
                    DialogPay dialog = new DialogPay(this, 0 ,tvid, album_name, realPrice);
                    dialog.setOnBuyResultListener(mOnBuyResultListener);
                    dialog.show();
                }
            }
            // Recorded for every price path, in hundredths: 24.0 is sent as 2400.
            StatisticHelper.onPrepareToBuy(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name, StatisticHelper.BuyFrom.FromPlayer, (int)(realPrice * 100));
        }
    }

    /**
     * Returns true when no login is needed. Otherwise it starts a login flow and returns false:
     * TopLoginUtil on one channel, whose success re-requests the course, or LoginActivity with
     * request code 1.
     */
    private boolean hasLogin() {
        if (new StructLogin().needLogin()) {
            if (ChannelHelper.isYunguan()) {
                mTopLoginUtil.login(this, new TopLoginUtil.TopLoginListener() {
                    @Override
                    public void onResult(boolean ifBuy) {
                        if (ifBuy) {
                            mStructCourse.request();
                        }
                    }
                });
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, 1);
            }
            return false;
        }
        return true;
    }

    /**
     * Row 0 is the on/off toggle and the remaining rows are exercises, hence two view types and a
     * count of exercises plus one.
     */
    private BaseAdapter mExerciseAdapter = new BaseAdapter() {

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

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
            int itemViewType = getItemViewType(position);
            if (itemViewType == 0) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CoursePlayerActivity.this).inflate(R.layout.item_player_exercise_onoff, parent, false);
                }
                TextView text = (TextView)convertView.findViewById(R.id.text);
                int status = DataStore.getInstance().getExerciseStatus();
                StructConfig structConfig = GlobalData.getInstance().getStructConfig();
                // Same on/off rule as the click handler; the label names the action, so when on it
                // shows the switch-off text.
                boolean isOn = status < 0 && structConfig.isNew() ? (structConfig.mBean.info.andriod.open_exercise > 0) : status > 0;
                text.setText(isOn ? R.string.player_exercise_off : R.string.player_exercise_on);
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CoursePlayerActivity.this).inflate(R.layout.item_player_exercise, parent, false);
                }
                CheckedTextView text = (CheckedTextView)convertView.findViewById(R.id.text);
                // Until the exercise data is loaded, recycled rows keep their old text.
                StructExercise struct = getExerciseStruct();
                if (struct.isNew()) {
                    text.setText(struct.mBean.list.get(position-1).question);
                    // Rows are checked for exercises answered wrongly according to
                    // mExerciseHistory.
                    text.setChecked(ifExerciseWrong(struct.mBean.list.get(position-1).id));
                }
            }
            return convertView;
        }
    };

    /**
     * Shows the clarity keys through mMapClarity labels and checks the row the list has checked.
     */
    class ClarityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mClarities == null ? 0 : mClarities.size();
        }

        @Override
        public Object getItem(int position) {
            return mClarities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(CoursePlayerActivity.this).inflate(R.layout.item_player_clarity, parent, false);
            }
            String key = (String) getItem(position);
            CheckedTextView text = (CheckedTextView)convertView.findViewById(R.id.text);
            text.setText(mMapClarity.get(key));
            text.setChecked(position == mListClarity.getCheckedItemPosition());
            return convertView;
        }
    }

    private BaseAdapter mClarityAdapter = new ClarityAdapter();

    public StructExercise getExerciseStruct() {
        return mStructExercise;
    }

    public int getExerciseCount() {
        return mStructExercise.isNew() ? mStructExercise.mBean.list.size() : 0;
    }

    /**
     * True only when the history holds 0 for this id; e.g. history {"q7":0} gives true for "q7",
     * while a missing id or any other value gives false.
     */
    public boolean ifExerciseWrong(String id) {
        if (mExerciseHistory != null) {
            Integer ret = mExerciseHistory.get(id);
            if (ret != null && ret == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the tool bar without animation, as used at first layout; it needs measured heights, so
     * calling it earlier would not move the bar out of view.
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
     * Recycles the old QR image before HttpServer sets the new one.
     */
    public void setQrcodeUrl() {
        clearQrcode();
        HttpServer.setQrcodeBarrage(this, mQrcode);
    }

    private void clearQrcode() {
        CommonMethod.recycleView(mQrcode);
    }

    boolean danMu;

    /**
     * Lays out the tool bar on a grid of one sixth of the screen width, with barrage only when
     * danMu is allowed.
     */
    private void initControlLayout() {
        boolean allowDanmaku = !ChannelHelper.isXiaomi();

        mToolsBarrage.setVisibility(allowDanmaku ? View.VISIBLE : View.GONE);
        mListBarrage.setVisibility(allowDanmaku ? View.VISIBLE : View.GONE);
        boolean barrageOn = DataStore.getInstance().getBarrageStatus();
        if (!allowDanmaku) {
            barrageOn = false;
        }
        // Uses the same checked and label convention as the click handler, with barrage treated as
        // off when not allowed.
        mSwitchBarrage.setChecked(!barrageOn);
        mSwitchBarrage.setText(barrageOn ? R.string.player_barrage_off : R.string.player_barrage_on);
        mSwitchBarrage.setOnClickListener(mOnClickListener);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        // The QR code fills one column less a gap on each side: for width 1920 that is 320 − 2 ×
        // gap_normal.
        mQrcode.getLayoutParams().height = width / 6 - getResources().getDimensionPixelSize(R.dimen.gap_normal)*2;

        // For width 1920: paddingSize 320, clarity and barrage 320 each, exercise 640 and parts
        // 1920 − 1280 = 640; the lists are shifted right to sit under their tools, clarity at 320,
        // exercise at 640 and parts at 1280.
        int paddingSize =  width / 6 ;
        if (allowDanmaku) {
            mToolsClarity.getLayoutParams().width = paddingSize;
            mToolsBarrage.getLayoutParams().width = paddingSize;
            mToolsExercise.getLayoutParams().width = 2 * paddingSize;
            mToolsParts.getLayoutParams().width = width - 4 * paddingSize;

            mListClarity.getLayoutParams().width = paddingSize;
            mListBarrage.getLayoutParams().width = paddingSize;
            mListExercise.getLayoutParams().width = 2 * paddingSize;
            mListParts.getLayoutParams().width = 2 * paddingSize;
            mToolsParts.getLayoutParams().width = width - 4 * paddingSize;

            mListClarity.setTranslationX(paddingSize);
            mListExercise.setTranslationX(2 * paddingSize);
            mListParts.setTranslationX(4 * paddingSize);
        } else {
            mToolsClarity.getLayoutParams().width = 2 * paddingSize;
            mToolsExercise.getLayoutParams().width = 2 * paddingSize;
            mToolsParts.getLayoutParams().width = width - 4 * paddingSize;

            mListClarity.getLayoutParams().width = 2 * paddingSize;
            mListExercise.getLayoutParams().width = 2 * paddingSize;
            mListParts.getLayoutParams().width = 2 * paddingSize;
            mToolsParts.getLayoutParams().width = width - 4 * paddingSize;

            mListExercise.setTranslationX(2 * paddingSize);
            mListParts.setTranslationX(4 * paddingSize);
        }
    }

    protected void onBarrageSwitch(boolean on) {
        if (mDanmakuView != null) {
            if (on) {
                mDanmakuView.show();
            } else {
                mDanmakuView.hide();
            }
        }
    }

    /**
     * 重置视频知识点列表
     */
    public void resetVideoExercises() {
        resetProgressPoints();
        mExerciseAdapter.notifyDataSetChanged();
    }

    /**
     * Passes exercise times to the controller as markers, converting seconds to milliseconds ("75"
     * becomes 75000); skipped when the exercises aren't loaded or playback is at position 0.
     */
    private void resetProgressPoints() {
        StructExercise struct = getExerciseStruct();
        if (struct.isNew() && videoView.getCurrentPosition() > 0) {
            int points[] = new int[struct.mBean.list.size()];
            for (int i=0;i<struct.mBean.list.size();i++) {
                points[i] = Integer.valueOf(struct.mBean.list.get(i).time) * 1000;
            }
            mediaController.setPoints(points);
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


    public void setEnableShare(boolean enableShare) {
        mEnableShare = enableShare;
    }

    /**
     * Back first closes an open drop-down or the controller; otherwise a second press within
     * BACK_PRESSED_INTERVAL stops playback and leaves. Presses at 0 and 1500 ms leave; at 0 and
     * 2500 ms the second only shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (dealBackPressed()) {

        } else {
            long time = System.currentTimeMillis();
            if (time - mCurrentBackPressedTime > BACK_PRESSED_INTERVAL) {
                mCurrentBackPressedTime = time;
                Toast.makeText(this, R.string.player_press_again, Toast.LENGTH_SHORT).show();
            } else {
                stop();
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns true when the press was used to close the tools or the controller.
     */
    public boolean dealBackPressed() {
        if (mToolsPosition != -1) {
            hideTools();
            return true;
        }
        if (mediaController.isShowing()) {
            hideController();
            return true;
        }
        return false;
    }

    public void stop() {
        videoView.stopPlayback();
    }

    /**
     * Restarts the player on the given URL and seeks to the saved clarity-switch position for this
     * part if any, else to mSeekTo.
     */
    public void setVideoUrl(String url, String clarity) {
        videoView.stopPlayback();
        videoView.setVideoPath(url);
        videoView.start();
        Integer seek = mSwitchClaritySeek.remove(mInitIndex);
        videoView.seekTo(seek != null ? seek : mSeekTo);
        // Cleared after one use so later parts and clarity changes don't jump to the intent's seek
        // offset.
        mSeekTo = 0;
        mediaController.setPreTitle(getFullTitle(mInitIndex));
        mediaController.setVideoTitle(getFullTitle(mInitIndex));
        // The clarity actually played is stored, which may differ from the one requested when
        // StructUrl returned another.
        DataStore.getInstance().setClarity(clarity);
        if(mToolsClarity != null) {
            mToolsClarity.setText(mMapClarity.get(clarity));
        }
    }

    public String getClarity() {
        return DataStore.getInstance().getClarity();
    }

    /**
     * Replaces the list that ClarityAdapter reads and refreshes it.
     */
    public void setVideoClarities(List<String> clarities) {
        mClarities = clarities;
        mClarityAdapter.notifyDataSetChanged();
    }

    public void resetPlayList(int position) {
        mSelectPartAdapter.notifyDataSetChanged();
        if(videoView!=null) {

        }
    }

    /**
     * Removes pending mHandler callbacks (including the delayed mRunnable and cache switch) and
     * listeners before stopping playback and releasing the danmaku view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        mVideoUrlList.removeOnResultListener(mOnResultListener);
        try {
            if(Config.ifUseCache())
                CacheUtil.instance().unlisten();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearQrcode();
        stop();
        if (mDanmakuView != null) {
            // dont forget release!
            mDanmakuView.setCallback(null);
            if (mDanmakuView != null) {
                mDanmakuView.release();
            }
            // Unregistered only here because the receiver was registered only when the danmaku
            // view existed.
            unregisterReceiver(mReceiverBarrage);
        }
    }

    /**
     * Keys are handled on release; unhandled keys go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (dealKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Maps remote-control keys to player actions; returns true when the key was used.
     */
    private boolean dealKeyEvent(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Center or Enter toggles play and pause; pausing also pauses barrage and shows
                // the controller.
                if(videoView.isPlaying()){
                    videoView.pause();
                    onMediaPause();
                    showController();
                }else {
                    videoView.start();
                }
                return true;
            // Menu, up and down all open the tool bar.
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                showMenu();
                return true;
            // Left moves to the tool on the left: parts (0) to exercise (1), exercise to clarity
            // (2), and clarity to barrage (3) only when barrage is allowed. With no drop-down open
            // it shows the controller if hidden.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mToolsPosition != -1) {
                    if (mToolsPosition == 0) {
                        showExercise();
                    } else if (mToolsPosition == 1) {
                        showClarity();
                    } else if (mToolsPosition == 2 && !ChannelHelper.isXiaomi()) {
                        showBarrage();
                    }
                    return true;
                }
                if (!mediaController.isShowing()) {
                    showController();
                    return true;
                }
                break;
            // Right moves the other way: exercise to parts, clarity to exercise and barrage to
            // clarity; with nothing open it shows the controller if hidden.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mToolsPosition != -1) {
                    if (mToolsPosition == 1) {
                        showSelectParts();
                    } else if (mToolsPosition == 2) {
                        showExercise();
                    } else if (mToolsPosition == 3) {
                        showClarity();
                    }
                    return true;
                }
                if (!mediaController.isShowing()) {
                    showController();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Pauses barrage only once a parser exists; mPaused is set even when the view is not yet
     * prepared, so its prepared callback pauses it.
     */
    protected void onMediaPause() {
        if (mParser != null) {
            if (mDanmakuView != null) {
                if (mDanmakuView.isPrepared()) {
                    mDanmakuView.pause();
                }
                mPaused = true;
            }
        }
    }

    /**
     * The tool bar is not opened while the controller's pre-wait screen shows.
     */
    private void showMenu() {
        if (!mediaController.isPreWaitShowing()) {
            hideController();
            showTools();
        }
    }

    /**
     * Every show method hides the other three first; since each hide method acts only when
     * mToolsPosition holds its own value, just the open list slides up.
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
     * Opening the tool bar takes seek focus from the controller, starts the auto-hide timer and
     * opens the parts list by default.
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

    private void showSelectParts(){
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

    /**
     * Slides the exercise list back up by its own height and drops its focus when it is the open
     * one.
     */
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
     * Hides the tool bar after HIDE_DELAY whatever the user has done meanwhile; hideTools does
     * nothing if it is already hidden.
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
     * Closes any open list, gives seek focus back to the controller and slides the tool bar up by
     * its height.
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
     * Playback pauses while the exercise dialog is open and resumes when it is dismissed; startPos
     * is the exercise index.
     */
    private void showExerciseDialog(int startPos, boolean replaying) {
        pause();
        StructExercise struct = getExerciseStruct();
        DialogExerciseSingleChoice dialog = new DialogExerciseSingleChoice(this, struct, mExerciseHistory, startPos, replaying);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resume();
            }
        });
        dialog.show();
    }

    /**
     * Pauses only a video that is playing and not already paused.
     */
    public void pause() {
        if (videoView.isPlaying() && !videoView.isPaused()) {
            videoView.pause();
        }
    }

    /**
     * Restarts only a paused video, so it does not start one that was stopped or never started.
     */
    public void resume() {
        if (videoView.isPaused()) {
            videoView.start();
        }
    }
}
