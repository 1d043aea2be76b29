/*
 * Displays the detail page for one course and lets the user play its episodes, mark it as a
 * favourite and pay for it. The course id comes from the free id kept in DataStore. When that id
 * is 0, a StructFree request runs first and initCourse follows once it succeeds. Every request
 * struct reports to the one mOnResultListener, which tells them apart by reference and updates the
 * screen. resetData draws the page from mStructCourse's bean. That bean is also changed in place
 * after favourite changes, payments and returns from the player, then drawn again. Logins, payment
 * screens and the player come back through onActivityResult by request code.
 */
package tv.galsania.edu.art.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

import java.text.DecimalFormat;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.cache.CacheUtil;
import tv.galsania.edu.art.dialog.DialogDownload;
import tv.galsania.edu.art.dialog.DialogIntro;
import tv.galsania.edu.art.dialog.DialogPay;
import tv.galsania.edu.art.dialog.DialogSelectParts;
import tv.galsania.edu.art.dialog.DialogTopPay;
import tv.galsania.edu.art.dialog.LoadingDialog;
import tv.galsania.edu.art.dialog.OnBuyResultListener;
import tv.galsania.edu.art.player.CoursePlayerActivityNew;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.base.StructStatusBase.OnResultListener;
import tv.galsania.edu.art.struct.base.StructStatusBase.StructResult;
import tv.galsania.edu.art.struct.impl.StructAddFavourite;
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.struct.impl.StructDangbeiGoodPID;
import tv.galsania.edu.art.struct.impl.StructDelFavourite;
import tv.galsania.edu.art.struct.impl.StructFree;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.toppay.TopLoginUtil;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.ChannelHelper;
import tv.galsania.edu.art.util.Config;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.ImageHelper;
import tv.galsania.edu.art.util.Log;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.RelativeItem;

/**
 * Views are injected by RoboGuice from activity_course, and setup runs in onCreateEvent through an
 * observed event instead of an onCreate override.
 */
@ContentView(R.layout.activity_course)
public class CourseActivity2 extends BaseFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener {

    @InjectView(R.id.bg)
    View mBg;

    /**
     * Request objects for the course data and for favourite changes. The shared listener finds the
     * source of a result by comparing it with these fields, so they must always refer to the
     * instances that currently have the listener attached.
     */
    StructCourse mStructCourse;
    StructAddFavourite mStructAddFavourite;
    StructDelFavourite mStructDelFavourite;
    /**
     * Recreated for each Dangbei purchase in buy(). Its id parameter is the string form of the
     * free id.
     */
    StructDangbeiGoodPID mStructDangbeiGoodPID;
    /**
     * Only created when DataStore holds no free id yet. Its success leads to initCourse.
     */
    StructFree mStructFree;

    @InjectView(R.id.loading)
    LoadingView mLoading;

    @InjectView(R.id.content)
    View mContent;

    @InjectView(R.id.image)
    ImageView mImage;
    @InjectView(R.id.title)
    TextView mTitle;
    @InjectView(R.id.teacher)
    TextView mTeacher;
    @InjectView(R.id.parts)
    TextView mParts;

    @InjectView(R.id.back)
    View mBack;

    @InjectView(R.id.buy)
    ImageView mBuy;
    @InjectView(R.id.select_parts)
    ImageView mSelectParts;
    @InjectView(R.id.favourite)
    ImageView mFavourite;
    @InjectView(R.id.play)
    ImageView mPlay;

    @InjectView(R.id.relative)
    RecyclerView mRelative;
    /**
     * Lists at most three related courses, and none until the course data has loaded.
     */
    MyAdapter mAdapter;

    @InjectView(R.id.label_counts)
    TextView mLabelCounts;
    @InjectView(R.id.counts)
    TextView mCounts;
    @InjectView(R.id.download)
    TextView mDownload;
    @InjectView(R.id.intro)
    TextView mIntro;
    @InjectView(R.id.suitable)
    TextView mSuitable;
    @InjectView(R.id.online_area)
    View mOnlineArea;
    @InjectView(R.id.online_time)
    TextView mOnlineTime;
    @InjectView(R.id.intro_area)
    ScrollView mIntroArea;

    @InjectView(R.id.price)
    TextView mPrice;
    @InjectView(R.id.discount)
    TextView mDiscount;

    /**
     * Shown while the Dangbei goods id is fetched and dismissed when that request succeeds.
     */
    private LoadingDialog loadingDialog;

    /**
     * Runs after RoboGuice has injected the views. It wires the listeners and then starts loading
     * through init(). The download view gets a focus listener, not a click listener, because its
     * dialog opens on focus alone.
     */
    private void onCreateEvent(@Observes OnCreateEvent onCreate) {
        mBg.setBackgroundDrawable(((EduApplication) getApplicationContext()).getBackgroundDrawable());
        loadingDialog = new LoadingDialog();

        mBuy.setOnClickListener(this);
        mSelectParts.setOnClickListener(this);
        mFavourite.setOnClickListener(this);
        mPlay.setOnClickListener(this);
        mIntroArea.setOnClickListener(this);
        mDownload.setOnFocusChangeListener(this);

        mRelative.setHasFixedSize(true);
        mRelative.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter = new MyAdapter();
        mRelative.setAdapter(mAdapter);

        // Focus starts on play before any data exists. resetData requests it again after
        // rendering, because views that were invisible take no focus.
        mPlay.requestFocus();
        init();
        mBack.setVisibility(View.INVISIBLE);
        mRelative.setVisibility(View.INVISIBLE);
        // Cache setup errors are printed and ignored so the screen still loads without the cache.
        try {
            if (Config.ifUseCache()) {
                CacheUtil.init(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the shared listener from every stored struct so late results do not touch destroyed
     * views. StructBuy instances are not kept in a field and detach themselves inside the
     * listener.
     */
    private void onDestroyEvent(@Observes OnDestroyEvent onDestroy) {
        if (mStructCourse != null) {
            mStructCourse.removeOnResultListener(mOnResultListener);
        }
        if (mStructAddFavourite != null) {
            mStructAddFavourite.removeOnResultListener(mOnResultListener);
        }
        if (mStructDelFavourite != null) {
            mStructDelFavourite.removeOnResultListener(mOnResultListener);
        }
        if (mStructDangbeiGoodPID != null) {
            mStructDangbeiGoodPID.removeOnResultListener(mOnResultListener);
        }
        if (mStructFree != null) {
            mStructFree.removeOnResultListener(mOnResultListener);
        }
        try {
            if (Config.ifUseCache()) {
                CacheUtil.uninit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setIntent makes getIntent return the new intent. init then reloads the course, taking the id
     * from DataStore and not from the intent extras.
     */
    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        init();
    }

    /**
     * String form of the free id, set in initCourse and passed to the Dangbei goods request.
     */
    String id;

    /**
     * Old listeners are removed before any new struct is built, so a reply to an earlier request
     * cannot redraw the screen after a reload.
     */
    private void init() {
        if (mStructFree != null) {
            mStructFree.removeOnResultListener(mOnResultListener);
        }
        if (mStructCourse != null) {
            mStructCourse.removeOnResultListener(mOnResultListener);
        }
        if (mStructAddFavourite != null) {
            mStructAddFavourite.removeOnResultListener(mOnResultListener);
        }
        if (mStructDelFavourite != null) {
            mStructDelFavourite.removeOnResultListener(mOnResultListener);
        }

        int freeId = DataStore.getInstance().getFreeId();
        // 0 means no free course id is stored yet. That id is fetched first, and initCourse runs
        // from the listener once it succeeds.
        if (freeId == 0) {
            mStructFree = new StructFree();
            mStructFree.addOnResultListener(mOnResultListener);
            mStructFree.request();
            mContent.setVisibility(View.INVISIBLE);
            mLoading.setLoading();
        } else {
            initCourse();
        }
    }

    /**
     * Builds fresh course and favourite structs that all share the current free id. resetData then
     * decides from the course struct's state whether to request data or render it.
     */
    private void initCourse() {
        id = String.valueOf(DataStore.getInstance().getFreeId());

        mStructCourse = new StructCourse(id);
        mStructAddFavourite = new StructAddFavourite(id);
        mStructDelFavourite = new StructDelFavourite(id);

        mStructCourse.addOnResultListener(mOnResultListener);
        mStructAddFavourite.addOnResultListener(mOnResultListener);
        mStructDelFavourite.addOnResultListener(mOnResultListener);

        resetData(null);
    }

    /**
     * The error argument is not used. A lazy struct is requested and the loading view shown. A
     * struct holding data fills the screen. A failed request shows the error state.
     */
    private void resetData(String error) {
        if (mStructCourse.isLazy()) {
            mContent.setVisibility(View.INVISIBLE);
            mLoading.setLoading();
            mStructCourse.request();
        } else if (mStructCourse.isNew()) {
            mContent.setVisibility(View.VISIBLE);
            mLoading.setHidden();

            mTitle.setText(mStructCourse.mBean.data.info.name);
            ImageHelper.picasso(this, mImage, mStructCourse.mBean.data.info.picture);
            mTeacher.setText(mStructCourse.mBean.data.info.teacher_name);

            // total_episode is a string parsed here, while update_episode is already an int. For
            // example, current 8 and total 12 shows the updated text and then appends the updating
            // notice. A total that is not numeric throws NumberFormatException.
            final int total = Integer.parseInt(mStructCourse.mBean.data.info.total_episode);
            final int current = mStructCourse.mBean.data.info.update_episode;
            mParts.setText(getString(R.string.course_parts_updated, current, total));
            if (total > current) {
                mParts.append(getString(R.string.course_updating));
            }

            // course_type 2 switches several things together: the subscribe icon, the subscriber
            // count label, a visible online time area, and num_pay in place of watchers for the
            // count.
            mBuy.setImageResource(mStructCourse.mBean.data.info.course_type == 2 ? R.drawable.ic_course_subscribe : R.drawable.ic_course_buy);
            mFavourite.setImageResource(mStructCourse.mBean.data.info.has_collected ? R.drawable.ic_course_favourite_del : R.drawable.ic_course_favourite);
            mLabelCounts.setText(mStructCourse.mBean.data.info.course_type == 2 ? R.string.course_subscribe_num : R.string.course_num);
            mOnlineArea.setVisibility(mStructCourse.mBean.data.info.course_type == 2 ? View.VISIBLE : View.GONE);
            if (mStructCourse.mBean.data.info.course_type == 2) {
                mOnlineTime.setText(mStructCourse.mBean.data.info.online_time);
            }
            if (mStructCourse.mBean.data.info.course_type == 2) {
                mCounts.setText(mStructCourse.mBean.data.info.num_pay + getString(R.string.course_count_unit));
            } else {
                mCounts.setText(mStructCourse.mBean.data.info.watchers + getString(R.string.course_count_unit));
            }
            mIntro.setText(mStructCourse.mBean.data.info.introduction);
            mSuitable.setText(mStructCourse.mBean.data.info.for_crowd);
            mBuy.setVisibility(View.GONE);

            // Price and discount are strings parsed as doubles. The discount is a percentage, so
            // 100 means full price and only the orange price is shown.
            String infoPrice = mStructCourse.mBean.data.info.price;
            double price = Double.valueOf(infoPrice);
            double discount = Double.valueOf(mStructCourse.mBean.data.info.discount);
            if (discount == 100) {
                infoPrice = "¥" + infoPrice + getString(R.string.course_price_unit);
                SpannableString spanText = new SpannableString(infoPrice);
                spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, infoPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mPrice.setText(spanText);
                mDiscount.setVisibility(View.INVISIBLE);
            } else {
                // With a discount, the original price is drawn gray, struck through and small, and
                // the reduced price follows in orange. For example, price 30 and discount 75 show
                // the struck "¥30", a space, then "¥22.5". DecimalFormat "#.##" rounds to two
                // decimals and drops trailing zeros.
                infoPrice = "¥" + infoPrice + getString(R.string.course_price_unit);
                SpannableString spanText = new SpannableString(infoPrice);
                spanText.setSpan(new StrikethroughSpan(), 0, infoPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)), 0, infoPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_tiny)), 0, infoPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mPrice.setText(spanText);

                price *= discount / 100;
                DecimalFormat df = new DecimalFormat("#.##");
                infoPrice = "¥" + df.format(price) + getString(R.string.course_price_unit);
                spanText = new SpannableString(infoPrice);
                spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, infoPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mPrice.append(" ");
                mPrice.append(spanText);
                // The discount label shows the percentage divided by ten and truncated, so 75
                // becomes 7 and 85 becomes 8.
                mDiscount.setText(getString(R.string.course_discount, (int) (discount / 10)));
                mDiscount.setVisibility(View.VISIBLE);
            }

            // The adapter's item count depends on isNew, so the related list is refreshed only
            // after the struct holds data.
            mAdapter.notifyDataSetChanged();
            mPlay.requestFocus();
        } else if (mStructCourse.isError()) {
            mLoading.setError();
        }
    }

    /**
     * One listener serves every request struct and picks the branch by identity. Purchases are the
     * exception and are matched with instanceof, since no field keeps the StructBuy instance. A
     * successful Dangbei goods id request opens DangBeiPayActivity with request code 0, and its
     * outcome arrives in onActivityResult.
     */
    private OnResultListener mOnResultListener = new OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructResult result, String reason) {
            if (struct == mStructCourse) {
                resetData(reason);
            } else if (struct == mStructAddFavourite) {
                if (result == StructResult.Success) {
                    Toast.makeText(CourseActivity2.this, R.string.detail_add_favourite_success, Toast.LENGTH_SHORT).show();
                    mFavourite.setImageResource(R.drawable.ic_course_favourite_del);
                    // The bean flag is updated so the next favourite click sends the delete
                    // request and not the add request.
                    mStructCourse.mBean.data.info.has_collected = true;
                } else {
                    Toast.makeText(CourseActivity2.this, R.string.detail_add_favourite_failure, Toast.LENGTH_SHORT).show();
                }
            } else if (struct == mStructDelFavourite) {
                if (result == StructResult.Success) {
                    Toast.makeText(CourseActivity2.this, R.string.detail_del_favourite_success, Toast.LENGTH_SHORT).show();
                    mFavourite.setImageResource(R.drawable.ic_course_favourite);
                    mStructCourse.mBean.data.info.has_collected = false;
                } else {
                    Toast.makeText(CourseActivity2.this, R.string.detail_del_favourite_failure, Toast.LENGTH_SHORT).show();
                }
            } else if (struct instanceof StructBuy) {
                if (result == StructResult.Success) {
                    // The buy struct is detached whatever the result, because nothing else holds a
                    // reference to detach it later.
                    struct.removeOnResultListener(this);
                    onBuySuccess(StatisticHelper.PayType.ByZero);
                } else {
                    struct.removeOnResultListener(this);
                }
            } else if (struct == mStructDangbeiGoodPID) {
                if (result == StructResult.Success) {
                    Intent intent = new Intent();
                    intent.setClass(CourseActivity2.this, DangBeiPayActivity.class);
                    Bundle bundle = new Bundle();
                    Log.d("tag", "param: PID:" + mStructDangbeiGoodPID.mBean.data.goods_id + "  order:" + mStructDangbeiGoodPID.mBean.data.order_id + "  extra:" + mStructDangbeiGoodPID.mBean.data.course_id);
                    intent.putExtra("PID", mStructDangbeiGoodPID.mBean.data.goods_id);
                    intent.putExtra("order", mStructDangbeiGoodPID.mBean.data.order_id);
                    intent.putExtra("extra", mStructDangbeiGoodPID.mBean.data.course_id);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                    loadingDialog.dismiss();
                }
            } else if (struct == mStructFree && result == StructResult.Success) {
                // The free id is now stored, so initCourse can read it from DataStore.
                initCourse();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Play forwards to the select-parts branch unless the loaded course has no videos. When
        // the course is not loaded yet, that branch returns at once.
        if (v == mPlay) {
            if (mStructCourse.isNew() && mStructCourse.mBean.data.video_list.size() == 0) {
                Toast.makeText(this, R.string.course_empty_video, Toast.LENGTH_SHORT).show();
            } else {
                onClick(mSelectParts);
            }
        } else if (v == mBuy) {
            prepareToBuy();
        } else if (v == mSelectParts) {
            if (!mStructCourse.isNew() || mStructCourse.mBean.data.video_list.size() == 0) {
                return;
            }
            DialogSelectParts dialog = new DialogSelectParts(this, mStructCourse);
            // Whatever the user chose is read from the dialog once it closes. An index outside the
            // video list, such as a negative value, ends without playing.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    int index = ((DialogSelectParts) dialog).getIndex();
                    if (index < 0 || index >= mStructCourse.mBean.data.video_list.size()) {
                        return;
                    }
                    final StructCourse.StructBean.DataBean.VideoBean videoBean = mStructCourse.mBean.data.video_list.get(index);

                    // A video with if_free 0 needs a login. hasLogin starts the login flow and
                    // returns false, so playback stops and the user has to choose the episode
                    // again.
                    if (videoBean.if_free == 0 && !hasLogin()) {
                        return;
                    }

                    Intent intent = new Intent(CourseActivity2.this, CoursePlayerActivityNew.class);
                    intent.putExtra("index", index);
                    // The whole course struct is passed as a Serializable extra. The player
                    // returns it under "data" with request code 10, and onActivityResult merges
                    // the viewing progress back.
                    intent.putExtra("data", mStructCourse);
                    // Playback resumes 10 units before the saved progress, multiplied by 1000.
                    // Examples: progress 125 with duration 600 gives 115000. Progress 5 is clamped
                    // to 0. Progress 599 with duration 600 fails the check and starts at 0.
                    intent.putExtra("seek", videoBean.learn_progress + 1 < videoBean.duration ? Math.max(0, videoBean.learn_progress - 10) * 1000 : 0);
                    startActivityForResult(intent, 10);
                    StatisticHelper.onStartPlayCourse(
                            CourseActivity2.this,
                            mStructCourse.mBean.data.info.tvid,
                            mStructCourse.mBean.data.info.name,
                            videoBean.video_id,
                            videoBean.name, index);
                }
            });
            dialog.show();
        } else if (v == mFavourite) {
            addToFavourite();
        } else if (v == mIntroArea) {
            Dialog dialog = new DialogIntro(this, mStructCourse.mBean.data.info.name, mStructCourse.mBean.data.info.introduction);
            dialog.show();
        }
    }

    /**
     * The dialog is posted, and focus is checked again inside the runnable. If focus only passes
     * over the download view and leaves before the runnable runs, no dialog appears.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mDownload && hasFocus) {
            mDownload.post(new Runnable() {
                @Override
                public void run() {
                    if (mDownload.hasFocus()) {
                        DialogDownload dialog = new DialogDownload(CourseActivity2.this);
                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * The buy-click statistic is recorded even when a login has to happen first and no purchase
     * starts.
     */
    private void prepareToBuy() {
        if (hasLogin()) {
            buy();
        }
        StatisticHelper.onClickBuy(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name);
    }

    /**
     * Toggles on the has_collected flag in the local bean. The isFetching checks stop a second
     * request, and a second statistic, while one is still in flight.
     */
    private void addToFavourite() {
        if (hasLogin()) {
            if (mStructCourse.mBean.data.info.has_collected) {
                if (!mStructDelFavourite.isFetching()) {
                    mStructDelFavourite.request();
                    StatisticHelper.onDelFavouriteCourse(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name);
                }
            } else {
                if (!mStructAddFavourite.isFetching()) {
                    mStructAddFavourite.request();
                    StatisticHelper.onAddFavouriteCourse(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name);
                }
            }
        }
    }

    //return true if has already logged in,false if it's need to login;
    private boolean hasLogin() {
        // A new StructLogin is checked on every call. Both login paths return false at once
        // without waiting. On the Yunguan channel, a successful login requests the course again.
        // Other channels open LoginActivity2 with request code 1, and the course is requested
        // again in onActivityResult.
        if (new StructLogin().needLogin()) {
            if (ChannelHelper.isYunguan()) {
                mTopLoginUtil.login(this, new TopLoginUtil.TopLoginListener() {
                    @Override
                    public void onResult(boolean isLogin) {
                        if(isLogin){
                            mStructCourse.request();
                        }
                    }
                });
            } else {
                Intent intent = new Intent(CourseActivity2.this, LoginActivity2.class);
                startActivityForResult(intent, 1);
            }
            return false;
        }
        return true;
    }

    /**
     * toPay uses the same percentage rule as the displayed price: 30 at 75 gives 22.5. A total of
     * zero buys directly through StructBuy. Otherwise the payment path depends on the channel: a
     * Yunguan dialog, a Dangbei goods id request, or the generic DialogPay.
     */
    private void buy() {
        String priceString = mStructCourse.mBean.data.info.price;
        double price = Double.valueOf(priceString);
        double discount = Double.valueOf(mStructCourse.mBean.data.info.discount);
        final double toPay = price * discount / 100;

        if (toPay == 0) {
            StructBuy buy = new StructBuy(0, mStructCourse.mBean.data.info.tvid, false);
            buy.request();
            buy.addOnResultListener(mOnResultListener);
        } else if (ChannelHelper.isYunguan()) {
            DialogTopPay dialog = new DialogTopPay(this, mStructCourse.mBean.data.info.tvid, toPay);
            dialog.setOnBuyResultListener(mOnBuyResultListener);
            dialog.show();
        } else if (ChannelHelper.isDangbei()) {
            if (mStructDangbeiGoodPID != null) {
                mStructDangbeiGoodPID.removeOnResultListener(mOnResultListener);
            }
            // A new goods id struct is made for each attempt, and the previous one is detached
            // first, so an older reply cannot open the payment screen.
            mStructDangbeiGoodPID = new StructDangbeiGoodPID();
            mStructDangbeiGoodPID.setParams(id);
            mStructDangbeiGoodPID.addOnResultListener(mOnResultListener);
            mStructDangbeiGoodPID.request();
            loadingDialog.show(getSupportFragmentManager(), "");
        } else {
            DialogPay dialog = new DialogPay(this, 0, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name, toPay);
            dialog.setOnBuyResultListener(mOnBuyResultListener);
            dialog.show();
        }

        // The amount is sent in hundredths of the currency, so 22.5 is reported as 2250.
        StatisticHelper.onPrepareToBuy(this,
                mStructCourse.mBean.data.info.tvid,
                mStructCourse.mBean.data.info.name,
                StatisticHelper.BuyFrom.FromDetail,
                (int) (100 * toPay));
    }

    /**
     * Dialog purchases end here. A cancel shows a toast only when an error message comes with it.
     */
    private OnBuyResultListener mOnBuyResultListener = new OnBuyResultListener() {
        @Override
        public void onSuccess(StructQueryOrder structQueryOrder, StatisticHelper.PayType payType) {
            onBuySuccess(payType);
        }

        @Override
        public void onCancel(String error) {
            if (error != null) {
                Toast.makeText(CourseActivity2.this, error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Marks the course as paid in the local bean and redraws the page without a new request. The
     * statistic price multiplies price by the discount percentage without dividing by 100. With 30
     * and 75 that gives 2250, the same hundredths figure that buy() reports.
     */
    private void onBuySuccess(StatisticHelper.PayType payType) {
        mStructCourse.mBean.data.info.has_pay = 1;
        resetData(null);
        Toast.makeText(this, R.string.detail_buy_success, Toast.LENGTH_LONG).show();
        final int price = (int) (Double.valueOf(mStructCourse.mBean.data.info.price) * Double.valueOf(mStructCourse.mBean.data.info.discount));
        StatisticHelper.onBuySuccess(this,
                mStructCourse.mBean.data.info.tvid,
                mStructCourse.mBean.data.info.name,
                payType,
                price);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the Dangbei payment screen. Its "back" extra selects the outcome: 1
        // shows the pay_success string, 2 the pay_fail string, and 3 the unknow_pid string. Other
        // values do nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            final Bundle bundle = data.getExtras();
            int back = bundle.getInt("back");
            bundle.getString("Out_trade_no");

            switch (back) {
                case 1: {
                    try {
                        // The success path is wrapped in try so an exception there still lets the
                        // course be requested again and the toast be shown.
                        mOnBuyResultListener.onSuccess(null, StatisticHelper.PayType.ByDangBei);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mStructCourse.request();

                    Toast.makeText(this, getString(R.string.pay_success), Toast.LENGTH_SHORT).show();
                    break;
                }
                case 2: {
                    Toast.makeText(this, getString(R.string.pay_fail), Toast.LENGTH_SHORT).show();
                    break;
                }
                case 3: {
                    Toast.makeText(this, getString(R.string.unknow_pid), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }

        // The player returns its copy of the course. The paid flag, the last-watched info and each
        // video's learn_progress are copied into the current bean. The next seek offset then
        // reflects the new progress. The loop runs over the returned list's size and assumes both
        // lists have the same length.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            if (data != null) {
                StructCourse structCourse2 = (StructCourse) data.getSerializableExtra("data");
                if (structCourse2 != null && mStructCourse != null && mStructCourse.isNew()) {
                    mStructCourse.mBean.data.info.has_pay = structCourse2.mBean.data.info.has_pay;
                    mStructCourse.mBean.data.info.last_watch_info.timesec = structCourse2.mBean.data.info.last_watch_info.timesec;
                    mStructCourse.mBean.data.info.last_watch_info.vid = structCourse2.mBean.data.info.last_watch_info.vid;
                    int size = structCourse2.mBean.data.video_list.size();
                    for (int i = 0; i < size; i++) {
                        mStructCourse.mBean.data.video_list.get(i).learn_progress = structCourse2.mBean.data.video_list.get(i).learn_progress;
                    }
                    resetData(null);
                }
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            mStructCourse.request();
        }
    }

    @Override
    protected void onResume() {
        // Page statistics start before super.onResume and end before super.onPause, so they
        // bracket the time the screen is in front.
        StatisticHelper.onPageStart(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        StatisticHelper.onPageEnd(this);
        super.onPause();
    }

    /**
     * Item views are RelativeItem widgets built in code, not inflated. getItemCount caps the list
     * at three, so five related courses show only the first three.
     */
    class MyAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(new RelativeItem(CourseActivity2.this));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            StructCourse.StructBean.DataBean.RelativeBean bean = mStructCourse.mBean.data.relative.get(position);
            holder.relativeItem.setImage(bean.picture);
            // picture_color is parsed as hexadecimal, so "ff8800" gives 16746496.
            holder.relativeItem.setColor(Integer.parseInt(bean.picture_color, 16));
            holder.relativeItem.setMidText(bean.name);
            holder.relativeItem.setBasicInfo(bean.tvid, bean.name);
        }

        @Override
        public int getItemCount() {
            return (mStructCourse != null && mStructCourse.isNew())
                    ? Math.min(3, mStructCourse.mBean.data.relative.size())
                    : 0;
        }
    }

    /**
     * The cast to RelativeItem holds only because onCreateViewHolder always builds a RelativeItem.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        RelativeItem relativeItem;

        public ViewHolder(View itemView) {
            super(itemView);
            relativeItem = (RelativeItem) itemView;
        }
    }

}
