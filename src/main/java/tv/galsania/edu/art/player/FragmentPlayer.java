/*
 * Drives the on-screen controls of a remote-driven video player: top and bottom controller bars, a
 * tools strip with four drop-down panels (parts, exercises, clarity, barrage switch), a seek bar
 * with exercise markers, and a "next video" waiting strip. VideoPlayer reports playback events to
 * the inner MyCallback. MyCallback updates the time label, seek bar, buffering and waiting views,
 * and passes most events on to the hosting PlayerBaseActivity and to empty protected hooks. The
 * activity feeds keys in through onKeyUp and onBackPressed. mToolsPosition and the two shown flags
 * record which parts are on screen, and myHandler messages hide them after a delay. Panels are
 * pushed off-screen by translationY only after the first layout pass, once their measured heights
 * exist.
 */
package tv.galsania.edu.art.player;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CoursePlayerActivity;
import tv.galsania.edu.art.dialog.DialogExerciseSingleChoice;
import tv.galsania.edu.art.fragment.BaseFragment;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.impl.StructConfig;
import tv.galsania.edu.art.struct.impl.StructExercise;
import tv.galsania.edu.art.struct.impl.StructUrl;
import tv.galsania.edu.art.util.ChannelHelper;
import tv.galsania.edu.art.util.CommonMethod;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.util.Log;

/**
 * Subclasses can override the empty protected onMedia*, onBarrageSwitch and onSendBarrage hooks;
 * this class itself only calls them from MyCallback and the barrage switch.
 */
public class FragmentPlayer extends BaseFragment {
    private static final String TAG = FragmentPlayer.class.getName();
    /**
     * Kept across onDestroyView while mPlayer is cleared, so initControls in the next
     * onViewCreated reads the old callback's buffering and pre-request state before a new callback
     * replaces it.
     */
    protected MyCallback mCallback;
    private VideoPlayer mPlayer;
    private ImageView mState, mQrcode;
    private View mDownload;
    private SurfaceView mSurfaceView;
    /**
     * mListBarrage is a plain View rather than a ListView; it holds mSwitchBarrage and slides like
     * the other panels.
     */
    private View mControl, mControlTop, mControlBottom, mControlPreWait, mControlWait, mControlTools, mPreWait, mListBarrage;
    private ListView mListClarity, mListParts, mListExercise;
    private TextView mTitle, mToolsClarity, mToolsParts, mToolsBarrage, mToolsExercise, mTime, mLabelSeekTo, mSpeed, mNextTitle;
    private PlayerSeekBar mSeekProgress;
    private ProgressBar mWait;
    private CheckedTextView mSwitchBarrage;
    private BaseAdapter mClarityAdapter = new ClarityAdapter();
    /**
     * mLandscapeControllerShown tracks whether the top and bottom bars are on screen; mToolsShown
     * tracks whether the tools strip is.
     */
    private boolean mLandscapeControllerShown = false, mToolsShown = false;
    /**
     * Which drop-down panel is open: -1 none, 0 parts, 1 exercises, 2 clarity, 3 barrage. Each
     * show method sets its own value and each hide method acts only when the value matches its
     * own.
     */
    private int mToolsPosition = -1;
    /**
     * Clarity keys in list order; row n of mListClarity shows key n, and mMapClarity (next field)
     * turns a key into its display label.
     */
    private List<String> mClarities;
    private HashMap<String, String> mMapClarity;

    private boolean mEnableShare = false;
    /**
     * Video index to playback position, recorded when the clarity changes during playback.
     * getNextSeekTo uses an entry once and then clears the map, so the reloaded video resumes
     * where it was.
     */
    private HashMap<Integer, Integer> mSwitchClaritySeek = new HashMap<>();
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The switch is the only view given this listener.
            if (v == mSwitchBarrage) {
                hideTools();
                // The old status is read first; the flipped value is stored, and the old value
                // drives the switch.
                boolean barrage = DataStore.getInstance().getBarrageStatus();
                DataStore.getInstance().setBarrageStatus(!barrage);
                // The checked state holds the old status, so checked means the barrage is now off.
                // initControlLayout uses the same inverted rule. Example: barrage was on (true),
                // it is stored as off, the switch becomes checked, and its text becomes the "turn
                // on" label.
                mSwitchBarrage.setChecked(barrage);
                mSwitchBarrage.setText(barrage ? R.string.player_barrage_on
                        : R.string.player_barrage_off);
                onBarrageSwitch(!barrage);
            }
        }
    };
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Runs once per view. The listener removes itself because later layouts must not snap
            // open panels back off-screen.
            if (!mInited) {
                mControl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Measured heights exist only after layout, which is why the off-screen offsets
                // are set here and not in initControls.
                mListClarity.setTranslationY(-mListClarity.getMeasuredHeight());
                mListParts.setTranslationY(-mListParts.getMeasuredHeight());
                mListBarrage.setTranslationY(-mListBarrage.getMeasuredHeight());
                mListExercise.setTranslationY(-mListExercise.getMeasuredHeight());
                hideToolsImmediately();
                hideControllerImmediately();
                mInited = true;
            }
        }
    };
    /**
     * Delays in milliseconds. The shorter first delay is used by showControllerImmediately after a
     * waiting strip ends.
     */
    private static final long HIDE_DELAY_FIRST = 5000, HIDE_DELAY = 10000;
    /**
     * Message codes for myHandler; HIDE_CONTROLLER and HIDE_TOOLS each have at most one pending
     * copy, because every sender removes the old one first.
     */
    private static final int HIDE_CONTROLLER = 0, HIDE_TOOLS = 1, APPLY_SEEK = 3;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so hide
     * messages run on that same thread.
     */
    private Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HIDE_CONTROLLER) {
                hideController();
            } else if (msg.what == HIDE_TOOLS) {
                hideTools();
            } else if (msg.what == APPLY_SEEK) {
            }
        }
    };

    /**
     * Row count and titles come from the activity. The checked row follows mListParts' checked
     * position, which onPrepared sets to the playing video.
     */
    private BaseAdapter mSelectPartAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_player_select_part, parent, false);
            PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
            CheckedTextView title = (CheckedTextView) convertView.findViewById(R.id.text);
            // Rows are numbered from 1: position 0 shows "1 " followed by the first part's title.
            title.setText(String.valueOf(position + 1) + " " + activity.getPartTitle(position));
            title.setChecked(position == mListParts.getCheckedItemPosition());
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
            PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
            return activity.getVideoCount();
        }

    };

    /**
     * Row 0 is the exercise on/off toggle; rows 1 to n show exercises 0 to n-1 of the activity's
     * exercise struct, hence the count of 1 plus the exercise count.
     */
    private BaseAdapter mExerciseAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
            return 1 + activity.getExerciseCount();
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
                if (convertView == null)
                    convertView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.item_player_exercise_onoff, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.text);
                int status = DataStore.getInstance().getExerciseStatus();
                StructConfig structConfig = GlobalData.getInstance().getStructConfig();
                // Because && binds tighter than ?:, the config default applies only when the
                // stored status is negative and the config is loaded; otherwise status > 0
                // decides. Example: status -1 with open_exercise 1 gives open; status 0 gives
                // closed. The label shows the action, so an open state shows the "off" text.
                boolean isOpen = status < 0 && structConfig.isNew() ? structConfig.mBean.info.andriod.open_exercise > 0 : status > 0;
                textView.setText(isOpen ? R.string.player_exercise_off
                        : R.string.player_exercise_on);
            } else {
                if (convertView == null)
                    convertView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.item_player_exercise, parent, false);
                CheckedTextView textView = (CheckedTextView) convertView.findViewById(R.id.text);
                PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
                StructExercise structExercise = activity.getExerciseStruct();
                if (structExercise.isNew()) {
                    // The row is shifted by one to skip the toggle row. A checked mark means the
                    // activity reports that exercise as answered wrongly.
                    textView.setText(structExercise.mBean.list.get(position - 1).question);
                    textView.setChecked(activity.ifExerciseWrong(structExercise.mBean.list
                            .get(position - 1).id));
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
            // Two view types let ListView recycle toggle rows and exercise rows separately, so
            // getView never receives a convertView inflated from the other layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }
    };
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Any list click clears the paused-state icon and the download view.
            mState.setVisibility(View.GONE);
            mDownload.setVisibility(View.INVISIBLE);
            if (parent == mListParts) {
                hideTools();
                Log.v(TAG, "click item " + position);
                // Plays the chosen part; the adapter refresh redraws the check marks from the
                // list's checked position.
                mPlayer.play(position);
                mSelectPartAdapter.notifyDataSetChanged();
            } else if (parent == mListClarity) {
                hideTools();
                // Stores the chosen clarity key; onRequestVideoUrl reads it back from DataStore
                // when asking for the new URL.
                DataStore.getInstance().setClarity(mClarities.get(position));
                if (mToolsClarity != null)
                    mToolsClarity.setText(mMapClarity.get(DataStore.getInstance().getClarity()));

                int index = mPlayer.getVideoIndex();
                // Only one pending resume point is kept. If playback is paused or stopped nothing
                // is recorded, and getNextSeekTo falls back to the activity.
                mSwitchClaritySeek.clear();
                if (mCallback.isPlaying()) {
                    mSwitchClaritySeek.put(index, mCallback.getCurrentPosition());
                }
                // MyCallback.onPreRequestStart always returns true, so the URL request is always
                // made here. If that request reports false, the waiting strip is removed again at
                // once.
                if (!mCallback.onPreRequestStart(index) || !mCallback.onRequestVideoUrl(index)) {
                    mCallback.onPreRequestEnd();
                }
            } else if (parent == mListExercise) {
                hideTools();
                if (position == 0) {
                    int status = DataStore.getInstance().getExerciseStatus();
                    StructConfig structConfig = GlobalData.getInstance().getStructConfig();
                    boolean isOpen = status < 0 && structConfig.isNew() ? structConfig.mBean.info.andriod.open_exercise > 0 : status > 0;
                    // Writes 1 or 0, never a negative value, so after the first toggle the config
                    // default no longer applies.
                    DataStore.getInstance().setExerciseStatus(!isOpen ? 1 : 0);
                    mExerciseAdapter.notifyDataSetChanged();
                } else {
                    // The row minus one is the exercise index; false marks the dialog as opened by
                    // the user rather than by playback.
                    showExerciseDialog(position - 1, false);
                }
            }
        }

    };

    /**
     * Moving the selection with the D-pad in any panel restarts the tools hide countdown, so the
     * strip stays open while the user browses.
     */
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent == mListClarity) {
                hideToolsDelay();
            } else if (parent == mListParts) {
                hideToolsDelay();
            } else if (parent == mListExercise) {
                hideToolsDelay();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };

    private PlayerSeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new PlayerSeekBar.OnSeekBarChangeListener() {
        // Target position in milliseconds, computed in onSeeking and applied in onStopSeek.
        private int mSeekTo;

        @Override
        public void onStopSeek(ProgressBar seekBar) {
            // Uses the value from the latest onSeeking call; it stays 0 if onSeeking never ran
            // with a callback.
            mPlayer.seek(mSeekTo);

            // After the seek, a paused player shows the play icon and download view again; a
            // playing one hides them.
            if (mPlayer.isPaused()) {
                mState.setImageResource(R.drawable.ic_course_play);
                mState.setVisibility(View.VISIBLE);
                mDownload.setVisibility(View.VISIBLE);
            } else {
                mState.setVisibility(View.GONE);
                mDownload.setVisibility(View.INVISIBLE);
            }
            mLabelSeekTo.setVisibility(View.INVISIBLE);

            Log.v(TAG, "stop seek");
        }

        @Override
        public void onStartSeek(ProgressBar seekBar) {

        }

        @Override
        public void onSeeking(ProgressBar seekBar) {
            if (mLandscapeControllerShown) {
                // Each drag step restarts the controller hide timer, so the bars stay up while
                // seeking.
                hideControllerDelay();
            }
            if (mCallback != null) {
                int duration = mCallback.getDuration();
                int secondaryProgress = seekBar.getSecondaryProgress();
                // Scales the drag target from bar units to milliseconds, and the long cast keeps
                // the product from overflowing int. Example: secondary 500, max 1000, duration
                // 600000 gives 300000. Once onTimeChange has set max to the duration, the ratio is
                // 1 and the value passes through unchanged.
                mSeekTo = (int) ((long) secondaryProgress * duration / mSeekProgress.getMax());
                // The icon points forward when the target is ahead of the current progress,
                // otherwise backward.
                if (secondaryProgress > mSeekProgress.getProgress()) {
                    mState.setImageResource(R.drawable.ic_player_forward);
                } else {
                    mState.setImageResource(R.drawable.ic_player_backword);
                }
                mState.setVisibility(View.VISIBLE);
                mLabelSeekTo.setVisibility(View.VISIBLE);
                // Minutes are not wrapped into hours: 300000 ms shows "05:00", and 3720000 ms
                // shows "62:00".
                String str = String.format("%02d:%02d", mSeekTo / 1000 / 60, mSeekTo / 1000 % 60);
                mLabelSeekTo.setText(str);
                // Centres the label over the drag point: the bar's left edge, plus the target's
                // share of the bar width, minus half the label width.
                mLabelSeekTo.setTranslationX(mSeekProgress.getLeft() - mLabelSeekTo.getWidth() / 2
                        + (int) ((long) mSeekProgress.getWidth() * secondaryProgress / mSeekProgress.getMax()));
                Log.v(TAG, "seeking to " + mSeekTo + "; current " + mSeekProgress.getProgress());
            }
        }
    };

    /**
     * False until the first layout of the current view has moved the panels off-screen;
     * onDestroyView resets it so the next view is handled the same way.
     */
    private boolean mInited;

    /**
     * The endlessly repeating waiting-strip animation, kept so later requests and onDestroyView
     * can cancel it.
     */
    private ObjectAnimator mPreWaitAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key-to-label map is built once per fragment instance and shared by every view it
        // creates.
        mMapClarity = StructUrl.getClarityMap(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initControls(view);

        // The player and callback are built for each new view, on its SurfaceView; onDestroyView
        // drops them with the old view.
        if (mPlayer == null) {
            mPlayer = new VideoPlayer(mSurfaceView);
            mCallback = new MyCallback(mPlayer);
            // From here on VideoPlayer reports its playback events to mCallback.
            mPlayer.setCallback(mCallback);
        }
    }

    @Override
    public void onDestroyView() {
        // The QR image is released before the view goes, while mQrcode still points at it.
        clearQrcode();
        // Setting mPlayer to null makes the next onViewCreated build a new player on the new
        // SurfaceView.
        mPlayer.recycle();
        mPlayer = null;
        // A new view is laid out and moved off-screen again.
        mInited = false;
        // Drops pending hide messages, which would otherwise animate views of the destroyed
        // layout.
        myHandler.removeCallbacksAndMessages(null);
        // The wait animation stops with its view; onViewCreated starts it again if still waiting.
        if (mPreWaitAnimator != null)
            mPreWaitAnimator.cancel();
        super.onDestroyView();
    }

    public void setEnableShare(boolean canShare) {
        mEnableShare = canShare;
    }

    /**
     * Finds and wires every control, sizes the tools strip, and then brings back buffering and
     * waiting state from a callback that survived a view rebuild.
     */
    private void initControls(View root) {
        mSurfaceView = (SurfaceView) root.findViewById(R.id.surface);
        mControl = root.findViewById(R.id.controller);
        // The panels are moved off-screen in this listener once measurement is done.
        mControl.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        mControlTop = mControl.findViewById(R.id.control_top);
        mControlBottom = mControl.findViewById(R.id.control_bottom);
        mControlWait = mControl.findViewById(R.id.control_wait);
        mControlTools = mControl.findViewById(R.id.control_tools);
        mControlPreWait = mControl.findViewById(R.id.control_pre_wait);
        mPreWait = mControl.findViewById(R.id.pre_wait);
        mQrcode = (ImageView) mControl.findViewById(R.id.qr_code);
        mTitle = (TextView) mControl.findViewById(R.id.title);
        mSeekProgress = (PlayerSeekBar) mControl.findViewById(R.id.progress);
        mTime = (TextView) mControl.findViewById(R.id.time);
        mLabelSeekTo = (TextView) mControl.findViewById(R.id.seekto);
        mWait = (ProgressBar) mControl.findViewById(R.id.wait);
        mSpeed = (TextView) mControl.findViewById(R.id.speed);
        mNextTitle = (TextView) mControl.findViewById(R.id.player_next_title);
        mListClarity = (ListView) mControl.findViewById(R.id.list_clarity);
        mListParts = (ListView) mControl.findViewById(R.id.list_parts);
        mListBarrage = mControl.findViewById(R.id.list_barrage);
        mListExercise = (ListView) mControl.findViewById(R.id.list_exercise);
        mSwitchBarrage = (CheckedTextView) mControl.findViewById(R.id.barrage_switch);
        mToolsClarity = (TextView) mControl.findViewById(R.id.tools_clarity);
        mToolsParts = (TextView) mControl.findViewById(R.id.tools_select_part);
        mToolsBarrage = (TextView) mControl.findViewById(R.id.tools_barrage);
        mToolsExercise = (TextView) mControl.findViewById(R.id.tools_exercise);

        mListClarity.setAdapter(mClarityAdapter);
        mListParts.setAdapter(mSelectPartAdapter);
        mListExercise.setAdapter(mExerciseAdapter);
        mSwitchBarrage.setOnClickListener(mOnClickListener);

        mState = (ImageView) mControl.findViewById(R.id.state);
        mDownload = mControl.findViewById(R.id.download);

        mListClarity.setOnItemClickListener(mOnItemClickListener);
        mListClarity.setOnItemSelectedListener(mOnItemSelectedListener);
        mListParts.setOnItemClickListener(mOnItemClickListener);
        mListParts.setOnItemSelectedListener(mOnItemSelectedListener);
        mListExercise.setOnItemClickListener(mOnItemClickListener);
        mListExercise.setOnItemSelectedListener(mOnItemSelectedListener);
        mSeekProgress.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        // Panel lists take focus only while their panel is open; the seek bar starts with focus,
        // so D-pad keys go to it first.
        mListClarity.setFocusable(false);
        mListParts.setFocusable(false);
        mListExercise.setFocusable(false);
        mSeekProgress.setFocusable(true);
        mSeekProgress.requestFocus();

        initControlLayout();
        if (mToolsClarity != null)
            mToolsClarity.setText(mMapClarity.get(DataStore.getInstance().getClarity()));
        setQrcodeUrl();
        // On the first view mCallback is still null here, because onViewCreated creates it after
        // this call; on later views this restores the previous state.
        if (mCallback != null) {
            setBufferingView(mCallback.isBuffering());
            if (mCallback.mPreRequestIndex != -1) {
                // Running onPreRequestStart again rebuilds the titles and animation on the new
                // views for the same video index.
                mCallback.onPreRequestStart(mCallback.mPreRequestIndex);
            } else {
                mControlPreWait.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void initControlLayout() {
        // true when the channel allows barrage (danmaku), i.e. not a Xiaomi build
        boolean allowDanmaku = !ChannelHelper.isXiaomi();
        mToolsBarrage.setVisibility(allowDanmaku ? View.VISIBLE : View.GONE);
        mListBarrage.setVisibility(allowDanmaku ? View.VISIBLE : View.GONE);
        // The barrage counts as on only if it is stored as on and the channel allows it.
        boolean barrage = DataStore.getInstance().getBarrageStatus() && allowDanmaku;
        mSwitchBarrage.setChecked(!barrage);
        mSwitchBarrage.setText(barrage ? R.string.player_barrage_off
                : R.string.player_barrage_on);

        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        // The screen width is split into sixths. The QR image is one sixth high minus two gaps:
        // 1920 px wide with a 16 px gap gives 288 px.
        mQrcode.getLayoutParams().height = screenWidth / 6 - getResources().getDimensionPixelSize(R.dimen.gap_normal) * 2;
        int part = screenWidth / 6;
        // With the barrage panel the strip reads barrage, clarity, exercise, parts from left to
        // right, which matches the D-pad order in onKeyUp. At 1920 px a sixth is 320 px: clarity
        // sits at 320, exercise at 640 and is 640 wide, and the parts list sits at 1280 and is 640
        // wide.
        if (allowDanmaku) {
            mToolsClarity.getLayoutParams().width = part;
            mToolsBarrage.getLayoutParams().width = part;
            mToolsExercise.getLayoutParams().width = part * 2;
            mToolsParts.getLayoutParams().width = screenWidth - part * 4;
            mListClarity.getLayoutParams().width = part;
            mListBarrage.getLayoutParams().width = part;
            mListExercise.getLayoutParams().width = part * 2;
            mListParts.getLayoutParams().width = part * 2;
            mToolsParts.getLayoutParams().width = screenWidth - part * 4;
            mListClarity.setTranslationX(part);
            mListExercise.setTranslationX(part * 2);
            mListParts.setTranslationX(part * 4);
        } else {
            mToolsClarity.getLayoutParams().width = part * 2;
            mToolsExercise.getLayoutParams().width = part * 2;
            mToolsParts.getLayoutParams().width = screenWidth - part * 4;
            mListClarity.getLayoutParams().width = part * 2;
            mListExercise.getLayoutParams().width = part * 2;
            mListParts.getLayoutParams().width = part * 2;
            mToolsParts.getLayoutParams().width = screenWidth - part * 4;
            mListExercise.setTranslationX(part * 2);
            mListParts.setTranslationX(part * 4);
        }
    }

    /**
     * Called by the player code in this package when a video's clarity list is known; the adapter
     * reads mClarities directly.
     */
    void setVideoClarities(List<String> clarities) {
        mClarities = clarities;
        mClarityAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws both the seek-bar markers and the exercise panel after the activity loads new
     * exercises.
     */
    public void resetVideoExercises() {
        resetProgressPoints();
        mExerciseAdapter.notifyDataSetChanged();
    }

    /**
     * Markers need a known duration, so nothing is drawn while mCallback.mDuration is 0;
     * onPrepared calls this again. Exercise times are strings in seconds: "30" becomes 30000 ms.
     * Integer.valueOf throws NumberFormatException on a non-numeric time.
     */
    void resetProgressPoints() {
        PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
        StructExercise exercise = activity.getExerciseStruct();
        if (exercise.isNew() && mCallback.mDuration > 0) {
            int[] points = new int[exercise.mBean.list.size()];
            for (int i = 0; i < exercise.mBean.list.size(); i++) {
                points[i] = Integer.valueOf(exercise.mBean.list.get(i).time) * 1000;
            }
            mSeekProgress.setPoints(points);
        }
    }

    /**
     * Does nothing between onDestroyView and the next onViewCreated, when mPlayer is null.
     */
    public void play() {
        if (mPlayer != null) {
            mPlayer.play();
        }
    }

    /**
     * Slides both bars in and gives the seek bar focus. The guard skips repeat calls, so they
     * don't restart the hide timer.
     */
    private void showController() {
        if (mControl != null && !mLandscapeControllerShown) {
            hideControllerDelay();
            mLandscapeControllerShown = true;
            mSeekProgress.setFocusable(true);
            mSeekProgress.requestFocus();
            mControlTop.animate().cancel();
            mControlBottom.animate().cancel();
            mControlTop.animate().translationY(0).start();
            mControlBottom.animate().translationY(0).start();
        }
    }

    /**
     * The top bar moves up and the bottom bar moves down by their own heights, which keeps them
     * just off-screen.
     */
    private void hideController() {

        if (mControl != null && mLandscapeControllerShown) {
            mLandscapeControllerShown = false;
            mSeekProgress.clearFocus();
            mSeekProgress.setFocusable(false);
            mControlTop.animate().cancel();
            mControlBottom.animate().cancel();
            mControlTop.animate().translationY(-mControlTop.getMeasuredHeight()).start();
            mControlBottom.animate().translationY(mControlBottom.getMeasuredHeight()).start();
        }
    }

    /**
     * Has no shown-check, so it always resets the state, and it uses the shorter first delay;
     * onPreRequestEnd calls it when a waiting strip ends.
     */
    private void showControllerImmediately() {
        if (mControl != null) {
            hideControllerDelay(HIDE_DELAY_FIRST);
            mLandscapeControllerShown = true;
            mSeekProgress.setFocusable(true);
            mSeekProgress.requestFocus();
            mControlTop.setTranslationY(0);
            mControlBottom.setTranslationY(0);
        }
    }

    private void hideControllerImmediately() {
        if (mControl != null) {
            mLandscapeControllerShown = false;
            mSeekProgress.clearFocus();
            mSeekProgress.setFocusable(false);
            mControlTop.setTranslationY(-mControlTop.getMeasuredHeight());
            mControlBottom.setTranslationY(mControlBottom.getMeasuredHeight());
        }
    }

    private void hideControllerDelay() {
        hideControllerDelay(HIDE_DELAY);
    }

    /**
     * Removing first keeps one pending message, so each call restarts the countdown instead of
     * adding a second one.
     */
    private void hideControllerDelay(long delay) {
        myHandler.removeMessages(HIDE_CONTROLLER);
        myHandler.sendEmptyMessageDelayed(HIDE_CONTROLLER, delay);
    }

    private void hideToolsDelay() {
        myHandler.removeMessages(HIDE_TOOLS);
        myHandler.sendEmptyMessageDelayed(HIDE_TOOLS, HIDE_DELAY);
    }

    /**
     * Opening the strip always opens the parts panel first.
     */
    private void showTools() {
        if (mControl != null && !mToolsShown) {
            hideToolsDelay();
            mToolsShown = true;
            showSelectParts();
            mControlTools.animate().cancel();
            mControlTools.animate().translationY(0).start();
        }
    }

    /**
     * Each hide method acts only on its own position value, so just the open panel animates away
     * before the strip slides up.
     */
    private void hideTools() {
        if (mControl != null && mToolsShown) {
            mToolsShown = false;
            hideClarity();
            hideBarrage();
            hideSelectParts();
            hideExercise();
            mToolsPosition = -1;
            mControlTools.animate().cancel();
            mControlTools.animate().translationY(-mControlTools.getMeasuredHeight()).start();
        }
    }

    /**
     * Puts the strip off-screen without animation and takes focus from the lists and the switch;
     * the layout listener calls it for each new view.
     */
    private void hideToolsImmediately() {
        if (mControl != null) {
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
     * Opening one panel closes the others first, so at most one is open. The position check stops
     * a second call from restarting the timer or the slide.
     */
    private void showClarity() {
        hideSelectParts();
        hideBarrage();
        hideExercise();
        if (mToolsPosition != 2) {
            hideToolsDelay();
            mToolsPosition = 2;
            mListClarity.setFocusable(true);
            mListClarity.requestFocus();
            mToolsClarity.setSelected(true);
            mListClarity.animate().cancel();
            mListClarity.animate().translationY(0).start();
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
     * The parts panel uses position 0 and is the panel showTools opens.
     */
    private void showSelectParts() {
        hideClarity();
        hideBarrage();
        hideExercise();
        if (mToolsPosition != 0) {
            hideToolsDelay();
            mToolsPosition = 0;
            mListParts.setFocusable(true);
            mListParts.requestFocus();
            mToolsParts.setSelected(true);
            mListParts.animate().cancel();
            mListParts.animate().translationY(0).start();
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

    /**
     * The refresh lets the toggle label and the wrong-answer marks reflect the current stored
     * status before the panel appears.
     */
    private void showExercise() {
        hideClarity();
        hideBarrage();
        hideSelectParts();
        if (mToolsPosition != 1) {
            hideToolsDelay();
            mToolsPosition = 1;
            mExerciseAdapter.notifyDataSetChanged();
            mListExercise.setFocusable(true);
            mListExercise.requestFocus();
            mToolsExercise.setSelected(true);
            mListExercise.animate().cancel();
            mListExercise.animate().translationY(0).start();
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

    /**
     * Unlike the other panels, the barrage tab is not marked selected here; focus goes to the
     * switch itself.
     */
    private void showBarrage() {
        hideClarity();
        hideSelectParts();
        hideExercise();
        if (mToolsPosition != 3) {
            hideToolsDelay();
            mToolsPosition = 3;
            mSwitchBarrage.setFocusable(true);
            mSwitchBarrage.requestFocus();
            mListBarrage.animate().cancel();
            mListBarrage.animate().translationY(0).start();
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

    /**
     * Returns true when the key was consumed. Left moves from parts to exercise to clarity to
     * barrage, and right goes back; the end panels ignore the key but still report it handled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mToolsPosition != -1) {
                    if (mToolsPosition == 0) {
                        showExercise();
                    } else if (mToolsPosition == 1) {
                        showClarity();
                    } else if (mToolsPosition == 2) {
                        // When the channel check hides the barrage panel, left from clarity stays
                        // on clarity.
                        if (!ChannelHelper.isXiaomi())
                            showBarrage();
                    }
                } else {
                    // With no panel open, the first left or right only reveals the bars. Once they
                    // are shown, the key is reported unhandled so the caller can deal with it.
                    if (!mLandscapeControllerShown) {
                        showController();
                    } else {
                        handled = false;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mToolsPosition != -1) {
                    if (mToolsPosition == 1) {
                        showSelectParts();
                    } else if (mToolsPosition == 2) {
                        showExercise();
                    } else if (mToolsPosition == 3) {
                        showClarity();
                    }
                } else {
                    if (!mLandscapeControllerShown) {
                        showController();
                    } else {
                        handled = false;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MENU:
                // Up, down and menu swap the controller bars for the tools strip.
                hideControllerImmediately();
                showTools();
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Enter toggles playback; pausing also reveals the bars so the position is
                // visible.
                if (mCallback.isPlaying()) {
                    mPlayer.pause();
                    showController();
                } else {
                    mPlayer.start();
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Closes the innermost layer first: an open panel, then the controller bars. Returns false
     * when neither is open, so the caller can handle back itself.
     */
    public boolean onBackPressed() {
        boolean handled = true;
        if (mToolsPosition != -1) {
            hideTools();
        } else if (mLandscapeControllerShown) {
            hideController();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Needs a live player; after onDestroyView mPlayer is null.
     */
    public void stop() {
        mPlayer.stop();
    }

    public String getClarity() {
        return DataStore.getInstance().getClarity();
    }

    public VideoPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Refreshes the part list and starts the given index; with no player only the list is
     * refreshed.
     */
    public void resetPlayList(int index) {
        mSelectPartAdapter.notifyDataSetChanged();
        if (mPlayer != null) {
            Log.v(TAG, "reset play list, index = " + index);
            mPlayer.play(index);
        }
    }

    /**
     * Recycles the old QR image before HttpServer fills mQrcode again.
     */
    public void setQrcodeUrl() {
        clearQrcode();
        HttpServer.setQrcodeBarrage(getActivity(), mQrcode);
    }

    private void clearQrcode() {
        CommonMethod.recycleView(mQrcode);
    }

    /**
     * Called once a URL arrives: the URL goes to the callback, and the clarity becomes the stored,
     * checked and labelled one. mClarities must already be set.
     */
    public void setVideoUrl(String url, String clarity) {
        mCallback.setVideoUrl(url);
        DataStore.getInstance().setClarity(clarity);
        mListClarity.setItemChecked(mClarities.indexOf(clarity), true);
        if (mToolsClarity != null)
            mToolsClarity.setText(mMapClarity.get(clarity));
    }

    /**
     * Pauses for the dialog and resumes when it closes, however it is closed. The host must be a
     * CoursePlayerActivity for the cast.
     */
    private void showExerciseDialog(int index, boolean hasInterrupt) {
        pause();
        CoursePlayerActivity activity = (CoursePlayerActivity) getActivity();
        StructExercise exerciseStruct = activity.getExerciseStruct();
        DialogExerciseSingleChoice dialog = new DialogExerciseSingleChoice(getActivity(),
                exerciseStruct, activity.mExerciseHistory, index, hasInterrupt);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                resume();
            }
        });
        dialog.show();
    }

    /**
     * Buffering state can arrive before the view exists, hence the null check.
     */
    private void setBufferingView(boolean is) {
        if (mControlWait != null) {
            mControlWait.setVisibility(is ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shows the waiting strip for the video that is current now.
     */
    public void waitForNext() {
        mCallback.onPreRequestStart(mPlayer.getVideoIndex());
    }

    /**
     * Returns the index of the exercise due within 500 ms of the time, or -1. The scan stops at
     * the first exercise not more than 500 ms in the past, so the result depends on the list being
     * ordered by time. Example: at 29700 ms an exercise at "30" (30000) falls in the window and is
     * returned; at 30200 the same time is already recorded, so -1.
     */
    int triggerExercise(int time) {
        PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
        StructExercise struct = activity.getExerciseStruct();
        if (struct.isNew()) {
            ArrayList<Integer> list = mExerciseShown.get(mPlayer.getVideoIndex());
            for (int i = 0; i < struct.mBean.list.size(); i++) {
                StructExercise.StructBean.ItemBean bean = struct.mBean.list.get(i);
                int et = Integer.valueOf(bean.time) * 1000;
                if (et < time - 500) {
                    continue;
                }
                if (et > time + 500) {
                    return -1;
                }
                // An exercise the activity says is not needed ends the scan with -1.
                if (!activity.needDoExercise(bean.id))
                    return -1;
                // Each exercise time fires once per video index; the first hit creates that
                // index's list lazily.
                if (list == null || !list.contains(et)) {
                    if (list == null) {
                        list = new ArrayList<Integer>();
                        mExerciseShown.put(mPlayer.getVideoIndex(), list);
                    }
                    list.add(et);
                    return i;
                }
                break;
            }
        }
        return -1;
    }

    /**
     * Video index to exercise times in milliseconds already shown; entries are added only in
     * triggerExercise and this class never removes them.
     */
    HashMap<Integer, ArrayList<Integer>> mExerciseShown = new HashMap<>();

    /**
     * Reports no rows until setVideoClarities supplies a list, so getItem is never reached while
     * mClarities is null.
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
            if (convertView == null)
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_player_clarity, parent, false);
            String clarity = (String) getItem(position);
            CheckedTextView text = (CheckedTextView) convertView.findViewById(R.id.text);
            text.setText(mMapClarity.get(clarity));
            // The checked row follows the list's checked position, which setVideoUrl sets to the
            // clarity in use.
            text.setChecked(position == mListClarity.getCheckedItemPosition());
            return convertView;
        }

    }

    /**
     * Needs a callback and a player; it acts only when playback is running and not already paused.
     */
    public void pause() {

        if (mCallback.isPlaying() && !mPlayer.isPaused()) {
            mPlayer.pause();
        }
    }

    public void resume() {

        if (mPlayer.isPaused()) {
            mPlayer.start();
        }
    }

    /**
     * 发送了弹幕
     */
    protected void onSendBarrage() {

    }

    /**
     * Called with the new barrage state after the switch is clicked.
     */
    protected void onBarrageSwitch(boolean open) {

    }

    protected void onMediaTimeChange(int duration, int position, boolean isSeek) {

    }

    /**
     * Called first in MyCallback.onPrepared, before the activity is told.
     */
    protected void onMediaPrepared(int current, int duration) {

    }

    protected void onMediaStart() {

    }

    protected void onMediaPause() {

    }

    protected void onMediaStop() {

    }

    protected void onMediaCompletion() {

    }

    protected void onMediaInterrupted() {

    }

    protected void onMediaBufferingStart() {

    }

    protected void onMediaBufferingEnd() {

    }

    protected void onMediaSeekComplete(int position) {

    }

    /**
     * Playback stops with the fragment; onResume restarts any paused player, including one paused
     * by the user.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mCallback != null && mPlayer != null) {
            if (mCallback.isPlaying() && !mPlayer.isPaused()) {
                pause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCallback != null && mPlayer != null) {
            if (mPlayer.isPaused()) {
                resume();
            }
        }
    }

    protected boolean isPaused(){
        return mPlayer.isPaused();
    }

    /**
     * Runs completion only when the player is neither playing nor paused, then clears the waiting
     * strip and shows the bars.
     */
    public void setFinish() {
        if (!mCallback.isPlaying() && !isPaused()) {
            mCallback.onCompletion();
            mCallback.onPreRequestEnd();
        }
    }

    /**
     * Bridges VideoPlayer events to the views and the activity; the activity casts assume the host
     * is a PlayerBaseActivity.
     */
    class MyCallback extends VideoPlayer.VideoPlayerCallback {
        /**
         * Video index whose URL request is pending, or -1 when none; initControls reads it to
         * restore the waiting strip.
         */
        private int mPreRequestIndex = -1;

        public MyCallback(VideoPlayer player) {
            super(player);
        }

        @Override
        public void onTimeChange(int duration, int position, boolean isSeek) {
            // Same minute rule as the seek label: 125000 of 600000 ms shows "02:05 / 10:00".
            int minuteCurrent = position / 1000 / 60;
            int secondCurrent = position / 1000 % 60;
            int minuteTotal = duration / 1000 / 60;
            int secondTotal = duration / 1000 % 60;
            mTime.setText(String.format("%02d:%02d / %02d:%02d", minuteCurrent, secondCurrent,
                    minuteTotal, secondTotal));
            // A zero duration skips the bar update and avoids dividing by zero.
            if (duration > 0) {
                // The position is scaled by the current max before max becomes the duration; once
                // max equals the duration, a position of 30000 simply gives 30000.
                mSeekProgress.setProgress((int) ((long) mSeekProgress.getMax() * position / duration));
                mSeekProgress.setMax(duration);
                mSeekProgress.resetSecondaryProgress();
            }

            if (isSeek) {
                FragmentPlayer.this.onMediaSeekComplete(position);
            }

            int status = DataStore.getInstance().getExerciseStatus();
            StructConfig structConfig = GlobalData.getInstance().getStructConfig();
            // Same open rule as the exercise panel: a negative stored status defers to the config,
            // otherwise status > 0.
            boolean isOpen = status < 0 && structConfig.isNew() ? structConfig.mBean.info.andriod.open_exercise > 0 : status > 0;
            if (isOpen) {
                int index = triggerExercise(position);
                if (index != -1) {
                    // true marks the dialog as triggered by playback rather than opened by the
                    // user.
                    FragmentPlayer.this.showExerciseDialog(index, true);
                }
            }
        }

        @Override
        public void onStop() {
            FragmentPlayer.this.onMediaStop();
        }

        @Override
        public void onPrepared(int current, int duration) {
            FragmentPlayer.this.onMediaPrepared(current, duration);
            PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
            activity.onPrepared(current, duration);
            mListParts.setItemChecked(current, true);
            mListParts.smoothScrollToPosition(current);
            resetProgressPoints();

        }

        @Override
        public void onStart() {
            FragmentPlayer.this.mState.setVisibility(View.GONE);
            mDownload.setVisibility(View.INVISIBLE);
            mSelectPartAdapter.notifyDataSetChanged();
            FragmentPlayer.this.onMediaStart();
        }

        @Override
        public void onPause() {
            if (FragmentPlayer.this.mState != null) {
                FragmentPlayer.this.mState.setImageResource(R.drawable.ic_course_play);
                FragmentPlayer.this.mState.setVisibility(View.VISIBLE);
                mDownload.setVisibility(View.VISIBLE);
            }
            FragmentPlayer.this.onMediaPause();
        }

        @Override
        public void onError() {

        }

        /**
         * Asks the activity to change orientation with false, and finishes through onFinish if
         * isSetLandscape still reports true afterwards.
         */
        @Override
        public void onCompletion() {
            PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
            activity.changeScreenOrientation(false);
            if (activity.isSetLandscape()){
                activity.onFinish();
            }
        }

        @Override
        public void onCompleteIndex(int videoIndex) {
            FragmentPlayer.this.onMediaCompletion();
        }

        @Override
        public void onInterrupted(int i) {
            FragmentPlayer.this.onMediaInterrupted();
        }

        @Override
        public void onBufferingUpdate(int percent) {

        }

        @Override
        public void onBufferingStart() {
            setBufferingView(true);
            // The speed label is reset here; onSetSpeed updates it while buffering.
            mSpeed.setText("0KB/s");
            onMediaBufferingStart();
        }

        @Override
        public void onBufferingEnd() {
            setBufferingView(false);
            onMediaBufferingEnd();
        }

        @Override
        public boolean onPreRequestStart(int videoIndex) {
            mControlPreWait.setVisibility(View.VISIBLE);
            PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
            String title = activity.getFullTitle(videoIndex);
            if (title != null && mTitle != null)
                mTitle.setText(title);
            mNextTitle.setText(getString(R.string.player_next_video) + title);
            ViewGroup parent = (ViewGroup) mPreWait.getParent();
            PropertyValuesHolder pvf = PropertyValuesHolder.ofFloat("translationX", 0,
                    parent.getWidth());
            if (mPreWaitAnimator != null)
                mPreWaitAnimator.cancel();
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mPreWait, pvf);
            animator.setRepeatMode(ObjectAnimator.RESTART);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setDuration(2000);
            animator.start();
            mPreWaitAnimator = animator;
            // Marks the pending request, which onViewCreated shows again on a new view.
            mPreRequestIndex = videoIndex;
            return true;
        }

        @Override
        public void onPreRequestEnd() {
            mControlPreWait.setVisibility(View.INVISIBLE);
            mPreWait.animate().cancel();
            if (mPreWaitAnimator != null)
                mPreWaitAnimator.cancel();
            showControllerImmediately();
            mPreRequestIndex = -1;
        }

        @Override
        public void onSetSpeed(long speed) {
            // Groups thousands using the default locale's symbols: 12345 becomes "12,345KB/s"
            // where the separator is a comma.
            DecimalFormat decimalFormat = new DecimalFormat("#,###");
            mSpeed.setText(decimalFormat.format(speed) + "KB/s");
        }

        @Override
        public boolean onRequestVideoUrl(int videoIndex) {
            PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
            // Uses the stored clarity, so a change made in the clarity panel applies to this
            // request.
            return activity.requestVideoUrl(DataStore.getInstance().getClarity(), videoIndex);
        }

        @Override
        public int getVideoCount() {
            PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
            return activity.getVideoCount();
        }

        @Override
        public int getNextSeekTo(int videoIndex){
            int seekTo;
            if (mSwitchClaritySeek.containsKey(videoIndex)) {
                seekTo = mSwitchClaritySeek.get(videoIndex);
                mSwitchClaritySeek.clear();
            }else{
                PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
                seekTo = activity.getNextSeekTo(videoIndex);
            }
            return seekTo;
        }

        @Override
        public void onSavePosition(int videoIndex, int currentPosition, int videoDuration, int playedDuration, int pausedDuration) {
            // Markers are cleared when a position is saved; resetProgressPoints draws them again
            // after the next prepare.
            mSeekProgress.setPoints(null);
            PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
            activity.onSavePosition(videoIndex, currentPosition, videoDuration, playedDuration, pausedDuration);
        }

        @Override
        public void onSendStatistic(int videoIndex, int duration, int currentPosition, int accumulationToSend) {
            // A zero accumulation is not forwarded to the activity.
            if (accumulationToSend != 0) {
                PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
                activity.onSendStatistic(videoIndex, duration, currentPosition, accumulationToSend);
            }
        }

        @Override
        public int getInitIndex() {
            PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
            return activity.getInitIndex();
        }
    }
}
