/*
 * Plays the videos of one course passed in the launching intent, and checks login and purchase
 * before it fetches each part's playable URLs and exercises. requestVideoUrl is the central step:
 * it checks the pay and login flags on the course bean, re-requests mVideoUrlList and
 * mStructExercise when the part changes, and otherwise passes the chosen clarity's URL to the
 * player, using CacheUtil's local URL when caching is on. Network results come back through the
 * shared mOnResultListener, which picks a branch by which struct reported. Each buy flow ends in
 * onBuySuccess and then a repeat of requestVideoUrl for the remembered clarity and index. Player
 * callbacks write progress, statistics and exercise history back into mStructCourse, which is
 * handed back as the activity result.
 */
package tv.galsania.edu.art.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

import java.util.Map;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.cache.CacheUtil;
import tv.galsania.edu.art.db.ExerciseHelper;
import tv.galsania.edu.art.dialog.DialogPay;
import tv.galsania.edu.art.dialog.DialogTopPay;
import tv.galsania.edu.art.dialog.LoadingDialog;
import tv.galsania.edu.art.dialog.OnBuyResultListener;
import tv.galsania.edu.art.player.DanmakuFragmentPlayer;
import tv.galsania.edu.art.player.FragmentPlayer;
import tv.galsania.edu.art.player.PlayerBaseActivity;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructAddPlayHit;
import tv.galsania.edu.art.struct.impl.StructAddPlayTime;
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.struct.impl.StructDangbeiGoodPID;
import tv.galsania.edu.art.struct.impl.StructExercise;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUrl;
import tv.galsania.edu.art.toppay.TopLoginUtil;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.ChannelHelper;
import tv.galsania.edu.art.util.Config;
import tv.galsania.edu.art.util.DataStore;

public class CoursePlayerActivity extends PlayerBaseActivity implements CacheUtil.CacheListener{
    /**
     * Five seconds in milliseconds, used by getNextSeekTo as the start point for parts other than
     * the initial one when the user is logged in and has paid.
     */
    private static final int VIDEO_HEAD_DURATION = 5 * 1000;

    /**
     * Course detail from the "data" extra; its bean is changed in place (has_pay, watchers,
     * progress) and returned through setResult.
     */
    public StructCourse mStructCourse;

    private LoadingDialog loadingDialog;
    private StructUrl mVideoUrlList = new StructUrl();
    private StructExercise mStructExercise = new StructExercise();
    /**
     * Maps an exercise id to its stored result; it stays null until mStructExercise reports back,
     * and while null both needDoExercise and ifExerciseWrong return false.
     */
    public Map<String, Integer> mExerciseHistory;

    /**
     * mCurrentPosition stays -1 until onFinish first runs; while it is -1, getInitIndex returns
     * mInitIndex and onSavePosition and onPrepared update the course bean. An mOriginPosition of
     * -1 makes onFinish just close.
     */
    private int mInitIndex, mOriginPosition = 0, mCurrentPosition = -1, mSeekTo;
    /**
     * Clarity and index saved when requestVideoUrl is stopped for login or payment, so the same
     * request can be repeated after a purchase or a reload of the course detail.
     */
    private String mPayOverClarity;
    private int mPayOverPosition;
    private StructDangbeiGoodPID mStructDangbeiGoodPID;

    private Handler mHandler = new Handler();
    /**
     * One listener serves the URL, exercise, buy and PID structs, so each branch first tests which
     * struct reported.
     */
    private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String reason) {
            if (struct == mVideoUrlList) {
                if (result == StructStatusBase.StructResult.Success) {
                    // The URL is applied after a one-second delay through mSetFetchedVideoUrl;
                    // onDestroy removes this pending post.
                    mHandler.postDelayed(mSetFetchedVideoUrl, 1000);
                }
                else {
                    // Clearing the struct makes the next requestVideoUrl fetch again instead of
                    // reusing the failed result, then playback moves on.
                    mVideoUrlList.reset();
                    playNext();
                }
            }
            else if (struct instanceof StructBuy && result == StructStatusBase.StructResult.Success) {
                onBuySuccess(StatisticHelper.PayType.ByZero);
                requestVideoUrl(mPayOverClarity, mPayOverPosition);
            }
            else if (struct == mStructExercise) {
                // History is reloaded from local storage using the episode and part ids of the
                // current URL list.
                mExerciseHistory = ExerciseHelper.getInstance(CoursePlayerActivity.this).getExerciseHistory(
                    mVideoUrlList.mEpisodeId, mVideoUrlList.mPartId);
                mFragmentPlayer.resetVideoExercises();
            }else if(mStructDangbeiGoodPID == struct){
                if(result == StructStatusBase.StructResult.Success){
                    Intent intent=new Intent();
                    intent.setClass(CoursePlayerActivity.this, DangBeiPayActivity.class);
                    Bundle bundle=new Bundle();

                    intent.putExtra("PID",
									mStructDangbeiGoodPID.mBean.data.goods_id);
                    intent.putExtra("order",
									mStructDangbeiGoodPID.mBean.data.order_id);
                    intent.putExtra("extra",
									mStructDangbeiGoodPID.mBean.data.course_id);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);

                    loadingDialog.dismiss();

                } else {
                    mStructDangbeiGoodPID.request();
                }
            }
        }
    };
    /**
     * Uses the player's current getClarity() rather than a passed clarity; results[0] is the
     * clarity and results[1] the URL, matching setVideoUrl(url, clarity). A null result sets
     * nothing.
     */
    private Runnable mSetFetchedVideoUrl = new Runnable() {
        @Override
        public void run() {
            setVideoClarities(mVideoUrlList.getClarities(CoursePlayerActivity.this));
            String[] results = mVideoUrlList.getUrl(getClarity());
            if (results != null) {
                // With caching on and CacheUtil initialized, the remote URL is replaced by the
                // cache's local URL.
                if (Config.ifUseCache() && CacheUtil.hasInitialized()) {
                    setVideoUrl(CacheUtil.instance().getLocalUrl(results[1]), results[0]);
                }
                else {
                    setVideoUrl(results[1], results[0]);
                }
            }
        }
    };
    private OnBuyResultListener mOnBuyResultListener = new OnBuyResultListener() {
        @Override
        public void onSuccess(StructQueryOrder structQueryOrder, StatisticHelper.PayType type) {
            onBuySuccess(type);
            requestVideoUrl(mPayOverClarity, mPayOverPosition);
        }

        @Override
        public void onCancel(String error) {
            // Cancelling payment closes the player; a toast appears only when an error text is
            // given.
            finish();
            if (error != null) {
                Toast.makeText(CoursePlayerActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Runs when mStructCourse.request() finishes after a login. If the course is still unpaid, the
     * saved request is repeated, which can lead to prepareToBuy; if it is paid, the playlist
     * reloads at the initial index. A failure closes the activity.
     */
    private StructStatusBase.OnResultListener mOnDetailResultListener = new StructStatusBase.OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String reason) {
            if (result == StructStatusBase.StructResult.Success) {
                if (mStructCourse.mBean.data.info.has_pay == 0) {
                    requestVideoUrl(mPayOverClarity, mPayOverPosition);
                }
                else {
                    resetPlayList(mInitIndex);
                }
            }
            else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingDialog = new LoadingDialog();

        // Intent extras: "data" is the course, "index" the first part, "position" the origin
        // position for onFinish, and "seek" the start offset for the first part.
        mStructCourse = (StructCourse) getIntent().getSerializableExtra("data");
        mInitIndex = getIntent().getIntExtra("index", 0);
        mOriginPosition = getIntent().getIntExtra("position", 0);
        mSeekTo = getIntent().getIntExtra("seek", 0);
        setContentView(R.layout.activity_player);

        mVideoUrlList.addOnResultListener(mOnResultListener);
        mStructExercise.addOnResultListener(mOnResultListener);
        if (mStructCourse != null) {
            mStructCourse.addOnResultListener(mOnDetailResultListener);
        }

        // Cache errors are caught and printed so the player still starts without caching.
        try {
            if (Config.ifUseCache())
                CacheUtil.instance().listen(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When the guide is shown it is started with request code 0, and the player container is
        // attached only when that code returns in onActivityResult; otherwise it is attached at
        // once.
        if (DataStore.getInstance().needPlayerGuide()){
            Intent intent = new Intent(this, PlayerGuideActivity.class);
            startActivityForResult(intent,0);
            DataStore.getInstance().setHasPlayerGuide();
        }else{
            setPlayerContainer(R.id.container,true);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending delayed setVideoUrl runnables so they cannot run against a destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null);
        mVideoUrlList.removeOnResultListener(mOnResultListener);
        mStructExercise.removeOnResultListener(mOnResultListener);
        if(mStructDangbeiGoodPID != null)
            mStructDangbeiGoodPID.removeOnResultListener(mOnResultListener);
        if (mStructCourse != null) {
            mStructCourse.removeOnResultListener(mOnDetailResultListener);
        }

        try {
            if (Config.ifUseCache())
                CacheUtil.instance().unlisten();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onCachePrepared(String tvid, String vid, final String clarity, final String localUrl) {
        // A ready local cache file is applied after the same one-second delay as a freshly fetched
        // URL.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVideoUrl(localUrl, clarity);
            }
        }, 1000);
    }

    @Override
    public void onDownloadCompleted(String tvid, String vid, String clarity) {
    }

    @Override
    protected void onPlayEnd(int duration) {
        if(mStructCourse != null && mStructCourse.mBean != null)
            StatisticHelper.onEndPlayCourse(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name,
                duration);
    }

    @Override
    public int getExerciseCount() {
        // Reports a count only while the exercise struct holds fresh data, otherwise 0.
        return mStructExercise.isNew() ? mStructExercise.mBean.list.size() : 0;
    }

    @Override
    public StructExercise getExerciseStruct() {
        return mStructExercise;
    }

    @Override
    public boolean needDoExercise(String exerciseId) {
        // With history {a:1, b:0}, needDoExercise is false for "a" and true for "b" and for an
        // unknown "c"; ifExerciseWrong is true only for "b".
        return mExerciseHistory != null && (mExerciseHistory.get(exerciseId) == null || mExerciseHistory.get(exerciseId) == 0);
    }

    @Override
    public boolean ifExerciseWrong(String exerciseId) {
        return mExerciseHistory != null && mExerciseHistory.get(exerciseId) != null && mExerciseHistory.get(exerciseId) == 0;
    }

    @Override
    public String getFullTitle(int index) {
        String fullTitle = null;
        if (mStructCourse != null && mStructCourse.mBean != null) {
            String title = mStructCourse.mBean.data.video_list.get(index).name;
            // With course "Sketch" and part "Lines" the result is "Sketch-Lines"; a null part name
            // gives just "Sketch".
            title = title == null ? "" : ("-" + title);
            fullTitle = mStructCourse.mBean.data.info.name + title;
        }
        return fullTitle;
    }

    @Override
    public String getPartTitle(int index) {
        String title = null;
        if (mStructCourse != null && mStructCourse.mBean != null) {
            title = mStructCourse.mBean.data.video_list.get(index).name;
            // Falls back to the course name when the part has no name.
            title = (title == null) ? mStructCourse.mBean.data.info.name : title;
        }
        return title;
    }

    @Override
    public boolean requestVideoUrl(String clarity, int index) {
        // The check runs when the course is unpaid and the part is not free, or when the part
        // needs login. Without login, hasLogin starts a login flow, the player is marked finished
        // and false is returned. When logged in, an unpaid non-free part of a course that is not
        // is_test goes to prepareToBuy. A free or paid part that only needs login passes through.
        if ((mStructCourse != null && mStructCourse.mBean.data.info.has_pay == 0 && mStructCourse.mBean.data.video_list.get(index).if_free == 0)
                || (mStructCourse != null && mStructCourse.mBean.data.video_list.get(index).need_login == 1)) {
            mPayOverClarity = clarity;
            mPayOverPosition = index;
            if(!hasLogin()){
                mFragmentPlayer.setFinish();
                return false;
            }

            if(!mStructCourse.mBean.data.info.is_test && mStructCourse.mBean.data.info.has_pay == 0
                && mStructCourse.mBean.data.video_list.get(index).if_free == 0){
                prepareToBuy();
                return false;
            }
        }

        // If the URL struct holds another episode or part, it is reset so that part's URLs are
        // never reused for this index.
        if (mStructCourse != null && mStructCourse.mBean != null
                && (!mStructCourse.mBean.data.info.tvid.equals(mVideoUrlList.mEpisodeId)
                || !mStructCourse.mBean.data.video_list.get(index).video_id.equals(mVideoUrlList.mPartId))) {
            mVideoUrlList.reset();
        }

        // Not yet fetched: the URL and exercise requests are sent, and their results come back
        // through mOnResultListener. False is returned only when there is no course bean.
        if (mVideoUrlList.isLazy()) {
            if (mStructCourse != null && mStructCourse.mBean != null) {
                mVideoUrlList.setParameter(mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.video_list.get(index).video_id);
                mVideoUrlList.request();
                mStructExercise.setParams(mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.video_list.get(index).video_id);
                mStructExercise.request();
                mFragmentPlayer.resetVideoExercises();
            }
            else {
                return false;
            }
        }
        else if (mVideoUrlList.isNew()) {
            setVideoClarities(mVideoUrlList.getClarities(this));
            String[] results = mVideoUrlList.getUrl(clarity);
            if (results != null) {
                if (Config.ifUseCache() && CacheUtil.hasInitialized()) {
                    setVideoUrl(CacheUtil.instance().getLocalUrl(results[1]), results[0]);
                }
                else {
                    setVideoUrl(results[1], results[0]);
                }
            }
        }
        return true;
    }

    private void prepareToBuy(){
        if (hasLogin()) {
            buy();
        }
    }

    private boolean hasLogin() {
        // Starts a login flow when one is needed: the isYunguan channel uses TopLoginUtil and
        // reloads the course on success, and other channels start LoginActivity with request code
        // 1. Returns false whenever a login flow was started.
        StructLogin struct = new StructLogin();
        if (struct.needLogin()) {
            if (ChannelHelper.isYunguan()) {
                mTopLoginUtil.login(this, new TopLoginUtil.TopLoginListener() {

                    @Override
                    public void onResult(boolean loginResult) {
                        if(loginResult)
                            mStructCourse.request();
                    }
                });
            }else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, 1);
            }
            return false;
        }
        return true;
    }

    private void buy() {
        if (mStructCourse != null && mStructCourse.mBean != null) {
            String price = mStructCourse.mBean.data.info.price;
            // Price and discount are numeric strings; for example "50" and "80" give 50 * 80 / 100
            // = 40.0. A result of exactly zero takes the free StructBuy path.
            double priceTo = Double.valueOf(price);
            double salePercent = Double.valueOf(mStructCourse.mBean.data.info.discount);
            double finalPrice = priceTo * salePercent / 100;
            if (finalPrice == 0) {
                StructBuy struct = new StructBuy(0, mStructCourse.mBean.data.info.tvid, false);
                struct.request();
                struct.addOnResultListener(mOnResultListener);
            }
            else {
                if (ChannelHelper.isYunguan()) {
                    DialogTopPay payDialog = new DialogTopPay(this, mStructCourse.mBean.data.info.tvid, finalPrice);
                    payDialog.setOnBuyResultListener(mOnBuyResultListener);
                    payDialog.show();
                }
                else if(ChannelHelper.isDangbei()){
                    // Detaches the previous PID struct before replacing it, so the old instance
                    // stops reaching the shared listener.
                    if(mStructDangbeiGoodPID != null)
                        mStructDangbeiGoodPID.removeOnResultListener(mOnResultListener);
                    mStructDangbeiGoodPID = new StructDangbeiGoodPID();
                    mStructDangbeiGoodPID.addOnResultListener(mOnResultListener);
                    mStructDangbeiGoodPID.setParams(mStructCourse.mBean.data.info.tvid);
                    mStructDangbeiGoodPID.request();
                }else {
                    DialogPay payDialog = new DialogPay(this, 0, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name, finalPrice);
                    payDialog.setOnBuyResultListener(mOnBuyResultListener);
                    payDialog.show();
                }
            }
            // The statistic amount is in hundredths, so 40.0 becomes 4000; it is sent for every
            // path, including the zero-price one.
            StatisticHelper.onPrepareToBuy(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name,
                StatisticHelper.BuyFrom.FromPlayer, (int) (finalPrice * 100));
        }
    }

    private void onBuySuccess(StatisticHelper.PayType payType) {
        // Setting has_pay to 1 lets later requestVideoUrl calls past the payment check and lets
        // getNextSeekTo use VIDEO_HEAD_DURATION.
        mStructCourse.mBean.data.info.has_pay = 1;
        Toast.makeText(this, R.string.detail_buy_success, Toast.LENGTH_LONG).show();
        // Price times discount with no division, so "50" and "80" report 4000.
        int price = (int)(Double.valueOf(mStructCourse.mBean.data.info.price) *
            Double.valueOf(mStructCourse.mBean.data.info.discount));
        StatisticHelper.onBuySuccess(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name,
            payType, price);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is shared by the player guide and the payment screen; the "back" extra is
        // read only when the result is RESULT_OK.
        if(requestCode == 0 && resultCode == RESULT_OK){
            Bundle bundle = data.getExtras();
            int back=bundle.getInt("back");//支付结果就在这个int变量里面
            bundle.getString("Out_trade_no");
            switch (back){
                case 1://支付成功
                    try {
                        // Called with a null order; any exception is caught so the success toast
                        // still appears.
                        mOnBuyResultListener.onSuccess(null, StatisticHelper.PayType.ByDangBei);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    Toast.makeText(this, getString(R.string.pay_success), Toast.LENGTH_SHORT).show();
                    break;
                case 2://支付失败
                    Toast.makeText(this, getString(R.string.pay_fail), Toast.LENGTH_SHORT).show();
                    break;
                case 3://此PID产品未上架
                    Toast.makeText(this, getString(R.string.unknow_pid), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        // Every code-0 return, from the guide or from payment, attaches the player container.
        if(requestCode == 0){
            setPlayerContainer(R.id.container,true);
        }else if (requestCode == 1 && resultCode == RESULT_OK) {
            mStructCourse.request();
        }
        else if (requestCode == 1) {
            finish();
        }
    }

    @Override
    public int getVideoCount() {
        return mStructCourse != null && mStructCourse.mBean != null ? mStructCourse.mBean.data.video_list.size(): 0;
    }

    @Override
    public int getInitIndex() {
        // After onFinish has set mCurrentPosition, playback starts from index 0 instead of the
        // intent's index.
        return mCurrentPosition == -1 ? mInitIndex : 0;
    }

    @Override
    public void onSavePosition(int index, int duration, int position, int playDuration, int replayDuration) {
        if (mStructCourse != null && mStructCourse.mBean != null) {
            // Progress is written into the bean and set as the result only during the first
            // session.
            if (mCurrentPosition == -1) {
                mStructCourse.mBean.data.video_list.get(index).learn_progress = duration;
                mStructCourse.mBean.data.info.last_watch_info.vid = mStructCourse.mBean.data.video_list.get(index).video_id;
                mStructCourse.mBean.data.info.last_watch_info.timesec = duration;
                Intent intent = new Intent();
                intent.putExtra("data", mStructCourse);
                setResult(RESULT_OK, intent);
            }
            StatisticHelper.onEndPlayCoursePart(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name,
                mStructCourse.mBean.data.video_list.get(index).video_id, mStructCourse.mBean.data.video_list.get(index).name, index,
                Math.max(playDuration - replayDuration, 0));
            Log.v("CoursePlayerActivityNew", "end play course part");
            // History is saved only when the exercise data is fresh and its history has been
            // loaded.
            if (mStructExercise.isNew() && mExerciseHistory != null) {
                ExerciseHelper.getInstance(this).saveExercise(mStructExercise.mTvid,
                    mStructExercise.mVid, mExerciseHistory);
            }
        }
    }

    @Override
    public void onSendStatistic(int index, int duration, int playDuration, int accumulationToSend){
        if (mStructCourse != null && mStructCourse.mBean != null) {
            StructAddPlayTime struct = new StructAddPlayTime(mStructCourse.mBean.data.info.tvid,
                mStructCourse.mBean.data.video_list.get(index).video_id,
                duration, playDuration, accumulationToSend);
            struct.request();
        }
    }

    @Override
    public void onPrepared(int index, int duration) {
        if (mStructCourse != null && mStructCourse.mBean != null) {
            StructAddPlayHit structAddPlayHit = new StructAddPlayHit(mStructCourse.mBean.data.info.tvid);
            structAddPlayHit.request();
            if (mCurrentPosition == -1) {
                String watchers = mStructCourse.mBean.data.info.watchers;
                // The watchers string is parsed and raised by one locally, "41" becoming "42",
                // only during the first session.
                int watchCount = Integer.valueOf(watchers) + 1;
                mStructCourse.mBean.data.info.watchers = String.valueOf(watchCount);
            }

            StructCourse.StructBean.DataBean.VideoBean playItem = mStructCourse.mBean.data.video_list.get(index);
            StatisticHelper.onStartPlayCoursePart(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name,
                playItem.video_id, playItem.name, index);
            Log.v("CoursePlayerActivityNew", "start play course part");
        }
    }

    @Override
    public boolean isWatermarkVisible() {
        return false;
    }

    @Override
    public void onFinish() {
        mVideoUrlList.reset();
        // Both branches close the activity; with an origin of 3, mCurrentPosition becomes 3 and
        // then 4 first.
        if (mOriginPosition == -1) {
            finish();
        }
        else {
            if (mCurrentPosition == -1) {
                mCurrentPosition = mOriginPosition;
            }
            ++mCurrentPosition;
            finish();
        }
    }

    @Override
    public int getNextSeekTo(int index) {
        int seekTo;
        // The "seek" extra applies once to the initial index and is then cleared, so replaying
        // that index uses the other branch: VIDEO_HEAD_DURATION when the user is logged in and
        // paid, otherwise the base class value.
        if (index == mInitIndex) {
            seekTo = mSeekTo;
            mSeekTo = 0;
        }
        else {
            seekTo = ((new StructLogin()).needLogin() || mStructCourse.mBean.data.info.has_pay != 1) ?
                super.getNextSeekTo(index) : VIDEO_HEAD_DURATION;
        }
        return seekTo;
    }

    @Override
    protected FragmentPlayer createFragmentPlayer() {
        // The isXiaomi channel gets the plain FragmentPlayer; every other channel gets the danmaku
        // player.
        return ChannelHelper.isXiaomi() ? new FragmentPlayer() : new DanmakuFragmentPlayer();
    }
}
