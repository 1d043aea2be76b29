/*
 * Shows one course's detail screen and drives its playback, purchase and favourite actions. init()
 * reads the course id and title from the intent and builds the course, add-favourite and
 * delete-favourite request structs, all reporting to the shared mOnResultListener. resetData()
 * then renders loading, content or error from the course struct's state. Clicks lead to the
 * episode picker, which can start the player, ask for login or start buy(). buy() picks a payment
 * path from the channel, and results from the player, the login screen and the Dangbei pay screen
 * return through onActivityResult, which patches the cached course data and re-renders it.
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
import tv.galsania.edu.art.struct.impl.StructAddFavourite;
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.struct.impl.StructDangbeiGoodPID;
import tv.galsania.edu.art.struct.impl.StructDelFavourite;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.toppay.TopLoginUtil;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.ChannelHelper;
import tv.galsania.edu.art.util.Config;
import tv.galsania.edu.art.util.ImageHelper;
import tv.galsania.edu.art.util.Log;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.RelativeItem;

@ContentView(R.layout.activity_course)
public class CourseActivity extends BaseFragmentActivity implements View.OnClickListener,
        View.OnFocusChangeListener {
    @InjectView(R.id.image)
    ImageView mImage;
    @InjectView(R.id.teacher)
    TextView mTeacher;
    @InjectView(R.id.parts)
    TextView mParts;
    @InjectView(R.id.select_parts)
    ImageView mSelectParts;
    @InjectView(R.id.download)
    TextView mDownload;
    @InjectView(R.id.buy)
    ImageView mBuy;
    @InjectView(R.id.favourite)
    ImageView mFavourite;
    @InjectView(R.id.play)
    ImageView mPlay;
    @InjectView(R.id.label_counts)
    TextView mLabelCounts;
    @InjectView(R.id.counts)
    TextView mCounts;

    @InjectView(R.id.online_time)
    TextView mOnlineTime;

    @InjectView(R.id.online_area)
    View mOnlineArea;

    @InjectView(R.id.intro)
    TextView mIntro;
    @InjectView(R.id.suitable)
    TextView mSuitable;
    @InjectView(R.id.price)
    TextView mPrice;
    @InjectView(R.id.discount)
    TextView mDiscount;

    @InjectView(R.id.relative)
    RecyclerView mRelative;
    @InjectView(R.id.intro_area)
    ScrollView mIntroArea;

    @InjectView(R.id.content)
    View mContent;
    @InjectView(R.id.loading)
    LoadingView mLoading;

    @InjectView(R.id.title)
    TextView mTitle;
    @InjectView(R.id.bg)
    View mBg;

    /**
     * Replaced on each init(); every click handler and the adapter read mStructCourse.mBean, so
     * most actions assume the course has loaded.
     */
    StructCourse mStructCourse;
    StructAddFavourite mStructAddFavourite;
    StructDelFavourite mStructDelFavourite;
    /**
     * Created afresh by each paid buy() on the Dangbei channel; the previous instance is detached
     * first so only the latest lookup reaches the listener.
     */
    StructDangbeiGoodPID mStructDangbeiGoodPID; // 当贝支付
    /**
     * Shown while the Dangbei goods lookup runs and dismissed in the listener's success branch.
     */
    private LoadingDialog loadingDialog;
    private String id;
    private String DangbeiPID;
    MyAdapter mAdapter;

    /**
     * One listener serves every struct; it tells them apart by reference identity, so structs
     * replaced in init() or buy() must be detached first or their late results would fall through
     * to no branch.
     */
    private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructStatusBase.StructResult result,
                             String reason) {
            // Every course result, success or failure, re-renders; resetData() reads the struct's
            // state, not the result argument.
            if (struct == mStructCourse) {
                resetData(reason);
            } else if (struct == mStructAddFavourite) {
                if (result == StructStatusBase.StructResult.Success) {
                    Toast.makeText(CourseActivity.this, R.string.detail_add_favourite_success,
                            Toast.LENGTH_SHORT).show();
                    mFavourite.setImageResource(R.drawable.ic_course_favourite_del);
                    // Updates the cached flag so the next favourite click sends a delete instead
                    // of an add.
                    mStructCourse.mBean.data.info.has_collected = true;
                } else {
                    Toast.makeText(CourseActivity.this, R.string.detail_add_favourite_failure,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (struct == mStructDelFavourite) {
                if (result == StructStatusBase.StructResult.Success) {
                    Toast.makeText(CourseActivity.this, R.string.detail_del_favourite_success,
                            Toast.LENGTH_SHORT).show();
                    mFavourite.setImageResource(R.drawable.ic_course_favourite);
                    mStructCourse.mBean.data.info.has_collected = false;
                } else {
                    Toast.makeText(CourseActivity.this, R.string.detail_del_favourite_failure,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (struct instanceof StructBuy) {
                if (result == StructStatusBase.StructResult.Success) {
                    struct.removeOnResultListener(this);
                    onBuySuccess(StatisticHelper.PayType.ByZero);
                } else {
                    struct.removeOnResultListener(this);
                }
            }else if (struct == mStructDangbeiGoodPID) { // 当贝成功
                if (result == StructStatusBase.StructResult.Success) {
                    // Hands the server-issued goods id, order id and course id to the Dangbei pay
                    // screen; request code 0 routes its outcome to onActivityResult.
                    Intent intent = new Intent();
                    intent.setClass(CourseActivity.this, DangBeiPayActivity.class);
                    Bundle bundle = new Bundle();
                    Log.d("tag", "param: PID:"+mStructDangbeiGoodPID.mBean.data.goods_id +"  order:"+mStructDangbeiGoodPID.mBean.data.order_id + "  extra:" +mStructDangbeiGoodPID.mBean.data.course_id);
                    intent.putExtra("PID", mStructDangbeiGoodPID.mBean.data.goods_id);
                    intent.putExtra("order", mStructDangbeiGoodPID.mBean.data.order_id);
                    intent.putExtra("extra", mStructDangbeiGoodPID.mBean.data.course_id);
                    intent.putExtras(bundle);
                    CourseActivity.this.startActivityForResult(intent, 0);
                    loadingDialog.dismiss();

                }
            }
        }
    };

    /**
     * Receives results from the Yunguan and default pay dialogs; on a cancel with a null error no
     * message is shown.
     */
    private OnBuyResultListener mOnBuyResultListener = new OnBuyResultListener() {
        @Override
        public void onSuccess(StructQueryOrder structQueryOrder,
                              StatisticHelper.PayType type) {
            onBuySuccess(type);
        }

        @Override
        public void onCancel(String error) {
            if (error != null) {
                Toast.makeText(CourseActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Runs once on creation, after view injection, so the injected views are usable here.
     */
    private void onCreateEvent(
            @Observes OnCreateEvent onCreate) {
        mBg.setBackgroundDrawable(((EduApplication) getApplicationContext()).getBackgroundDrawable());
        loadingDialog = new LoadingDialog(); // 当贝

        mBuy.setOnClickListener(this);
        mSelectParts.setOnClickListener(this);
        mFavourite.setOnClickListener(this);
        mPlay.setOnClickListener(this);
        mIntroArea.setOnClickListener(this);
        mDownload.setOnFocusChangeListener(this);

        mRelative.setHasFixedSize(true);
        mRelative.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        mAdapter = new MyAdapter();
        mRelative.setAdapter(mAdapter);

        // Gives the play button initial focus; resetData() asks for it again once content is
        // shown.
        mPlay.requestFocus();

        // Loads the course from the launching intent's extras.
        init();

        // Cache setup is optional and any exception it throws is only printed, so the screen still
        // opens.
        try {
            if (Config.ifUseCache()) {
                CacheUtil.init(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the shared listener from every stored struct so late network results cannot touch
     * views after the screen is destroyed.
     */
    private void onDestroyEvent(
            @Observes OnDestroyEvent onDestroy) {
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

        try {
            if (Config.ifUseCache()) {
                CacheUtil.uninit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A relaunch reaching an existing instance replaces the stored intent first, so init() reads
     * the new course's id and title.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        this.setIntent(intent);

        init();
    }

    /**
     * Old structs are detached before the fields are replaced; otherwise their results would still
     * arrive, but match no branch of the listener.
     */
    private void init() {
        if (mStructCourse != null) {
            mStructCourse.removeOnResultListener(mOnResultListener);
        }

        if (mStructAddFavourite != null) {
            mStructAddFavourite.removeOnResultListener(mOnResultListener);
        }

        if (mStructDelFavourite != null) {
            mStructDelFavourite.removeOnResultListener(mOnResultListener);
        }

        id = getIntent().getStringExtra("id");
        String title = getIntent().getStringExtra("title");

        mStructCourse = new StructCourse(id);
        mStructAddFavourite = new StructAddFavourite(id);
        mStructDelFavourite = new StructDelFavourite(id);

        mStructCourse.addOnResultListener(mOnResultListener);
        mStructAddFavourite.addOnResultListener(mOnResultListener);
        mStructDelFavourite.addOnResultListener(mOnResultListener);

        mTitle.setText(title);
        // resetData() decides from the new course struct's state whether to start a request or
        // draw data.
        resetData(null);
    }

    /**
     * Three states: a lazy struct shows the spinner and starts its request, a loaded one fills the
     * views, an errored one shows the error view; any other state leaves the screen unchanged.
     */
    private void resetData(String error) {
        if (mStructCourse.isLazy()) {
            mContent.setVisibility(View.INVISIBLE);
            mLoading.setLoading();

            mStructCourse.request();
        } else if (mStructCourse.isNew()) {
            mContent.setVisibility(View.VISIBLE);
            mLoading.setHidden();

            ImageHelper.picasso(this, mImage, mStructCourse.mBean.data.info.picture);
            mTeacher.setText(mStructCourse.mBean.data.info.teacher_name);
            // total_episode arrives as a string and must be a decimal integer; for example 20
            // total with 12 updated fills in the updated-count text and appends the still-updating
            // note.
            int total = Integer.parseInt(mStructCourse.mBean.data.info.total_episode);
            int current = mStructCourse.mBean.data.info.update_episode;
            mParts.setText(getString(R.string.course_parts_updated, current, total));
            if (total > current) {
                mParts.append(getString(R.string.course_updating));
            }

            // course_type 2 switches the screen to subscription mode: subscribe icon, subscriber
            // label and count, and a visible online-time row.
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

            // has_pay == 1 hides the buy button; onBuySuccess() and the player's return set this
            // flag before re-rendering.
            if (mStructCourse.mBean.data.info.has_pay == 1) {
                mBuy.setVisibility(View.GONE);
            } else {
                mBuy.setVisibility(View.VISIBLE);
            }
            String price = mStructCourse.mBean.data.info.price;
            // price and discount are strings that must parse as doubles; discount is a percentage,
            // with 100 meaning no reduction.
            double dPrice = Double.valueOf(price);
            double discount = Double.valueOf(mStructCourse.mBean.data.info.discount);
            // Full price shows one orange price and hides the discount badge.
            if (discount == 100) {
                price = "¥" + price + getString(R.string.course_price_unit);
                SpannableString spannableString = new SpannableString(price);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mPrice.setText(spannableString);
                mDiscount.setVisibility(View.INVISIBLE);
            } else {
                // Discounted: the original price is drawn struck through, gray and small, then the
                // reduced price is appended in orange after a space.
                price = "¥" + price + getString(R.string.course_price_unit);
                SpannableString spannableString = new SpannableString(price);
                spannableString.setSpan(new StrikethroughSpan(), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_tiny)), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mPrice.setText(spannableString);

                // Example: price 30 and discount 75 give 30 * 0.75 = 22.5, shown as 22.5 because
                // the pattern drops trailing zeros and keeps at most two decimals; the badge gets
                // (int)(75 / 10) = 7.
                dPrice = dPrice * (discount / 100);
                DecimalFormat df = new DecimalFormat("#.##");
                price = "¥" + df.format(dPrice) + getString(R.string.course_price_unit);
                SpannableString spannableString1 = new SpannableString(price);
                spannableString1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mPrice.append(" ");
                mPrice.append(spannableString1);
                mDiscount.setText(getString(R.string.course_discount, (int) (discount / 10)));
                mDiscount.setVisibility(View.VISIBLE);
            }

            // The related-course list has zero rows until the course is loaded, so it is refreshed
            // here once data exists.
            mAdapter.notifyDataSetChanged();

            mPlay.requestFocus();
        } else if (mStructCourse.isError()) {
            mLoading.setError();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mPlay) {
            // Play reuses the episode picker; the empty-list toast only shows when loaded, and
            // before load the picker branch does nothing.
            if (mStructCourse.isNew() && mStructCourse.mBean.data.video_list.size()==0) {
                //无课程
                Toast.makeText(this, R.string.course_empty_video, Toast.LENGTH_SHORT).show();
            } else {
                //打开选集
                onClick(mSelectParts);
            }
        } else if (v == mBuy) {
            prepareToBuy();
        } else if (v == mSelectParts) {
            // Nothing happens until the course has loaded and has at least one episode.
            if (!mStructCourse.isNew()||mStructCourse.mBean.data.video_list.size()==0) {
                //数据未加载/无课程
            } else {
                DialogSelectParts dialog = new DialogSelectParts(this, mStructCourse);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dialog exposes the chosen index after dismissal; an index outside
                        // the list, such as a dismissal without a choice if the dialog reports a
                        // negative value, opens nothing.
                        int index = ((DialogSelectParts) dialog).getIndex();
                        if (index >= 0 && index < mStructCourse.mBean.data.video_list.size()) {
                            StructCourse.StructBean.DataBean.VideoBean bean = mStructCourse.mBean.data.video_list.get(index);

                            // An episode is locked when the course is unpaid and the episode is
                            // not free, or when it needs login; a free login-only episode plays
                            // once logged in.
                            if ((mStructCourse.mBean.data.info.has_pay == 0 && bean.if_free == 0) || bean.need_login == 1) {
                                //需要登录课程
                                if (!hasLogin()) {
                                    // hasLogin() has already started the login flow, so the player
                                    // is not opened now.
                                    return;
                                }

                                // Test courses skip payment and play locked episodes once the user
                                // is logged in.
                                if (!mStructCourse.mBean.data.info.is_test
                                        && mStructCourse.mBean.data.info.has_pay == 0 && bean.if_free == 0) {
                                    buy();//跳转支付
                                    return;
                                }
                            }

                            Intent intent = new Intent(CourseActivity.this, CoursePlayerActivityNew.class);
                            intent.putExtra("index", index);
                            // The whole course struct goes to the player, which returns an updated
                            // copy under request code 10.
                            intent.putExtra("data", mStructCourse);
                            // Resumes 10 seconds early in milliseconds: progress 125 of 600 gives
                            // max(0, 115) * 1000 = 115000; progress 5 clamps to 0; progress 599 of
                            // 600 fails 600 < 600 and restarts from 0.
                            int pos = bean.learn_progress + 1 < bean.duration ? Math.max(0, bean.learn_progress - 10) * 1000 : 0;
                            intent.putExtra("seek", pos);//上次播放，需要提前10秒
                            startActivityForResult(intent, 10);

                            StatisticHelper.onStartPlayCourse(CourseActivity.this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name, bean.video_id, bean.name, index);
                        }
                    }
                });
                dialog.show();
            }
        } else if (v == mFavourite) {
            addToFavourite();
        } else if (v == mIntroArea) {
            // Reads the loaded course's name and introduction, so the course must have loaded
            // before the intro area is clicked.
            Dialog dialog = new DialogIntro(this, mStructCourse.mBean.data.info.name, mStructCourse.mBean.data.info.introduction);
            dialog.show();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mDownload) {
            if (hasFocus) {
                // Posting defers the check until focus handling finishes; the dialog opens only if
                // the download label still holds focus then, so focus merely passing over it opens
                // nothing.
                mDownload.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDownload.hasFocus()) {
                            DialogDownload dialog = new DialogDownload(CourseActivity.this);
                            dialog.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Lists related courses from the loaded course data, at most three rows.
     */
    class MyAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(new RelativeItem(CourseActivity.this));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            StructCourse.StructBean.DataBean.RelativeBean bean = mStructCourse.mBean.data.relative.get(position);
            holder.relativeItem.setImage(bean.picture);
            // picture_color is a hex string without prefix; for example FF8800 parses to 16746496.
            holder.relativeItem.setColor(Integer.parseInt(bean.picture_color, 16));
            holder.relativeItem.setMidText(bean.name);
            holder.relativeItem.setBasicInfo(bean.tvid, bean.name);
        }

        @Override
        public int getItemCount() {
            // Before the course loads the count is zero, so onBindViewHolder never reads an
            // unloaded bean.
            return mStructCourse.isNew() ? Math.min(3, mStructCourse.mBean.data.relative.size()) : 0;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeItem relativeItem;

        public ViewHolder(View itemView) {
            super(itemView);
            relativeItem = (RelativeItem) itemView;
        }
    }

    /**
     * The buy-click statistic is recorded even when login is still required and buy() does not
     * run.
     */
    private void prepareToBuy() {
        if (hasLogin()) {
            buy();
        }

        StatisticHelper.onClickBuy(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name);
    }

    /**
     * has_collected picks delete or add; the isFetching guard drops repeated clicks while a
     * request is in flight, so only one request of each kind is sent at a time.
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

    /**
     * Returns true only when no login is needed; otherwise it starts the login flow and returns
     * false, and callers abandon the action rather than retrying it.
     */
    private boolean hasLogin() {
        if (new StructLogin().needLogin()) {
            if (ChannelHelper.isYunguan()) {
                // On the Yunguan channel a successful login refetches the course so has_pay and
                // other user fields are refreshed.
                mTopLoginUtil.login(CourseActivity.this, new TopLoginUtil.TopLoginListener() {
                    @Override
                    public void onResult(boolean login) {
                        if (login) {
                            mStructCourse.request();
                        }
                    }
                });
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                // Request code 1; onActivityResult refetches the course when the login screen
                // returns OK.
                startActivityForResult(intent, 1);
            }
            return false;
        } else {
            return true;
        }
    }

    private void buy() {
        String price = mStructCourse.mBean.data.info.price;
        double dPrice = Double.valueOf(price);
        double discount = Double.valueOf(mStructCourse.mBean.data.info.discount);
        // toPay uses the same formula as the displayed price: 30 with discount 75 gives 22.5.
        double toPay = dPrice * discount / 100;
        // A zero amount skips every pay dialog and sends a zero-price purchase, handled in the
        // StructBuy branch of the listener.
        if (toPay == 0) {
            //免费课程
            StructBuy structBuy = new StructBuy(0, mStructCourse.mBean.data.info.tvid, false);
            structBuy.request();
            structBuy.addOnResultListener(mOnResultListener);
        } else {
            // The channel picks the payment path; Yunguan and the default dialog report through
            // mOnBuyResultListener, while Dangbei first fetches a goods id and opens its own pay
            // screen from the listener.
            if (ChannelHelper.isYunguan()) {
                DialogTopPay dialog = new DialogTopPay(this, mStructCourse.mBean.data.info.tvid, toPay);
                dialog.setOnBuyResultListener(mOnBuyResultListener);
                dialog.show();
            } else if (ChannelHelper.isDangbei()) {
                if (mStructDangbeiGoodPID != null) {
                    mStructDangbeiGoodPID.removeOnResultListener(mOnResultListener);
                }
                mStructDangbeiGoodPID = new StructDangbeiGoodPID();
                mStructDangbeiGoodPID.setParams(id);
                mStructDangbeiGoodPID.addOnResultListener(mOnResultListener); //在这个里面处理 自行处理
                mStructDangbeiGoodPID.request();
                loadingDialog.show(getSupportFragmentManager(), "");

            } else {
                DialogPay dialog = new DialogPay(this, 0, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name, toPay);
                dialog.setOnBuyResultListener(mOnBuyResultListener);
                dialog.show();
            }
        }

        // The amount is sent as 100 * toPay truncated to an int: 22.5 becomes 2250.
        StatisticHelper.onPrepareToBuy(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name, StatisticHelper.BuyFrom.FromDetail, (int) (100 * toPay));
    }

    /**
     * Marks the cached course as paid and redraws it, which hides the buy button without waiting
     * for a refetch.
     */
    private void onBuySuccess(StatisticHelper.PayType type) {
        mStructCourse.mBean.data.info.has_pay = 1;
        resetData(null);

        Toast.makeText(CourseActivity.this, R.string.detail_buy_success, Toast.LENGTH_LONG).show();

        // price * discount equals 100 * toPay, so this matches the amount sent by buy(): 30 * 75 =
        // 2250.
        int vipPrice = (int) (Double.valueOf(mStructCourse.mBean.data.info.price) * Double.valueOf(mStructCourse.mBean.data.info.discount));

        StatisticHelper.onBuySuccess(this, mStructCourse.mBean.data.info.tvid, mStructCourse.mBean.data.info.name, type, vipPrice);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the Dangbei pay screen; its extras must be present on an OK result
        // because they are read without a null check.
        if (requestCode == 0 && resultCode == RESULT_OK) { // 支付结果 分 1 成功 2 失败 3 无此商品
            Bundle bundle = data.getExtras();
            int back = bundle.getInt("back");
            String out_trade_no = bundle.getString("Out_trade_no"); //返回订单号

            switch (back) {
                case 1:
                    try {
                        // Success goes through the same handler as the other channels, tagged as a
                        // Dangbei payment; any exception it throws is printed so the refresh and
                        // toast still run.
                        mOnBuyResultListener.onSuccess(null, StatisticHelper.PayType.ByDangBei);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //刷新数据
                    mStructCourse.request();

                    Toast.makeText(this, getString(R.string.pay_success), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(this, getString(R.string.pay_fail), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(this, getString(R.string.unknow_pid), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

        // Request code 10 is the player; its returned copy updates the cached course only when the
        // cached one has loaded.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            if (data != null) {
                StructCourse detail = (StructCourse) data.getSerializableExtra("data");
                if (detail != null && mStructCourse != null && mStructCourse.isNew()) {
                    mStructCourse.mBean.data.info.has_pay = detail.mBean.data.info.has_pay;
                    // Copies the last-watched position and episode so the next resume uses what
                    // the player recorded.
                    mStructCourse.mBean.data.info.last_watch_info.timesec = detail.mBean.data.info.last_watch_info.timesec;
                    mStructCourse.mBean.data.info.last_watch_info.vid = detail.mBean.data.info.last_watch_info.vid;

                    // The copy walks the returned list by index, so the cached list must hold at
                    // least as many episodes in the same order.
                    int count = detail.mBean.data.video_list.size();
                    for (int i = 0; i < count; ++i) {
                        mStructCourse.mBean.data.video_list.get(i).learn_progress = detail.mBean.data.video_list.get(i).learn_progress;
                    }
                    // Re-rendering after the patch updates the buy button if payment happened
                    // inside the player.
                    resetData(null);
                }
            }
        }else if(requestCode == 1 && resultCode == RESULT_OK){//登录结束
            mStructCourse.request();
        }

    }

    @Override
    protected void onResume() {
        // Page statistics start on resume and end on pause, each called before the superclass
        // method.
        StatisticHelper.onPageStart(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        StatisticHelper.onPageEnd(this);
        super.onPause();
    }
}
