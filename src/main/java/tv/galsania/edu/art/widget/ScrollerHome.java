/*
 * The home panel, made up of a profile entry, subscribe and limited buttons, and four HomeItem
 * tiles. It listens to three shared data objects. A success from home or recent rebuilds the tiles
 * through resetData, and a success from logout requests recent data again. Tiles 0 and 1 show the
 * last watched course and/or the newest subscribe items, and tiles 2 and 3 show two limited offers
 * whose countdowns follow CountDownService broadcasts. Listeners and the receiver are added in
 * onAttachedToWindow and removed in onDetachedFromWindow.
 */
package tv.galsania.edu.art.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.BaseFragmentActivity;
import tv.galsania.edu.art.activity.LimitedListActivity;
import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.activity.MainActivity;
import tv.galsania.edu.art.activity.NewestListActivity;
import tv.galsania.edu.art.activity.PersonalActivity;
import tv.galsania.edu.art.service.CountDownService;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructLogout;
import tv.galsania.edu.art.struct.impl.StructRecent;
import tv.galsania.edu.art.util.ChannelHelper;
import tv.galsania.edu.art.util.GlobalData;

public class ScrollerHome extends ScrollerChild implements View.OnFocusChangeListener, View.OnClickListener {

    public ProfileItem mProfile;
    HomeItem mItems[];
    ImageView mSubscribe;
    ImageView mLimited;

    StructHome mStructHome = GlobalData.getInstance().getStructHome();
    StructRecent mStructRecent = GlobalData.getInstance().getStructRecent();
    StructLogout mStructLogout = GlobalData.getInstance().getStructLogout();

    /**
     * Reacts only to successes. resetData is wrapped in try because it indexes lists and parses
     * colours, and those steps can throw. After a logout, recent data is fetched again so tile 0
     * matches the new login state.
     */
    private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String msg) {
            if(result == StructStatusBase.StructResult.Success){
                if(struct == mStructHome || struct == mStructRecent){
                    try{
                        resetData();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else if(struct == mStructLogout){
                    mStructRecent.request();
                }
            }
        }
    };

    public ScrollerHome(Context context) {
        this(context, null);
    }

    public ScrollerHome(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollerHome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context){
        View view = inflate(context, R.layout.layout_home, this);

        initControls(view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // All three listeners are registered before any request is sent, so the results of these
        // requests are delivered.
        mStructHome.addOnResultListener(mOnResultListener);
        mStructRecent.addOnResultListener(mOnResultListener);
        mStructLogout.addOnResultListener(mOnResultListener);

        if(mStructRecent.isLazy()){
            mStructRecent.request();
        }

        if(mStructHome.isLazy()){
            mStructHome.request();
        }

        // Tick and finish broadcasts from the countdown service drive the two limited tiles.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CountDownService.INTENT_COUNT_DOWN_TICK);
        intentFilter.addAction(CountDownService.INTENT_COUNT_DOWN_FINISH);
        getContext().registerReceiver(mCountDownReceiver, intentFilter);


        // Fills the tiles from any data already loaded; the listener repeats this when requests
        // complete.
        try {
            resetData();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        mStructHome.removeOnResultListener(mOnResultListener);
        mStructRecent.removeOnResultListener(mOnResultListener);
        mStructLogout.removeOnResultListener(mOnResultListener);
        getContext().unregisterReceiver(mCountDownReceiver);

        super.onDetachedFromWindow();
    }

    private void initControls(View view) {
        mProfile = (ProfileItem) view.findViewById(R.id.profile);
        // The order of this array fixes the tile positions: indexes 0 and 1 hold recent or newest
        // items, and indexes 2 and 3 hold the limited items.
        mItems = new HomeItem[]{
                (HomeItem) view.findViewById(R.id.item1),
                (HomeItem) view.findViewById(R.id.item2),
                (HomeItem) view.findViewById(R.id.item3),
                (HomeItem) view.findViewById(R.id.item4),
        };
        mSubscribe = (ImageView) view.findViewById(R.id.subscribe);
        mLimited = (ImageView) view.findViewById(R.id.limited);
        mProfile.setOnFocusChangeListener(this);
        mProfile.setOnClickListener(this);
        mSubscribe.setOnFocusChangeListener(this);
        mSubscribe.setOnClickListener(this);
        mLimited.setOnFocusChangeListener(this);
        mLimited.setOnClickListener(this);

        // The tiles get only a focus listener; onClick here routes just the profile and the two
        // buttons.
        for(int i=0;i< mItems.length;i++){
            mItems[i].setOnFocusChangeListener(this);
        }
    }

    /**
     * bringToFront plus forceLayout lets the enlarged view draw above its siblings. The two image
     * buttons grow by 3%, while the profile and tiles grow by 5%.
     */
    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        if(hasFocus){
            v.bringToFront();
            this.forceLayout();
            if(v == mLimited || v == mSubscribe){
                ViewCompat.animate(v).scaleX(1.03f).scaleY(1.03f).start();
            }else {
                ViewCompat.animate(v).scaleX(1.05f).scaleY(1.05f).start();
            }
        }else{
            ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).start();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == mSubscribe){
            Intent intent = new Intent(getContext(), NewestListActivity.class);
            getContext().startActivity(intent);
        }else if(v == mLimited){
            Intent intent = new Intent(getContext(), LimitedListActivity.class);
            getContext().startActivity(intent);
        }else if(v == mProfile){
            // When a login is needed, the channel helper decides between the activity's login
            // utility and LoginActivity. A logged-in user goes to PersonalActivity.
            if(new StructLogin().needLogin()) {
                if(ChannelHelper.isYunguan()){
                    ((BaseFragmentActivity)getContext()).mTopLoginUtil.login((Activity) getContext(), null);
                }else{
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    getContext().startActivity(intent);
                }
            }
            else {
                Intent intent = new Intent(getContext(), PersonalActivity.class);
                getContext().startActivity(intent);
            }
        }
    }

    /**
     * The profile is always refreshed, but the tiles change only when home data is new and recent
     * data has returned. With a recent course, tile 0 shows it and tile 1 shows the first
     * subscribe item; otherwise tiles 0 and 1 show the first two subscribe items. Both the
     * subscribe list and the limited list need enough entries for these get calls.
     */
    private void resetData(){
        mProfile.resetData();
        if(mStructHome.isNew() && mStructRecent.isReturned()){
            CountDownService service = ((MainActivity)getContext()).getCountDownService();
            if(service != null){
                // The countdown timer is handed to home data only when the activity already has a
                // service.
                mStructHome.setTimer(service);
            }
            List<StructHome.StructBean.TypeBean.ItemBean> listSubscribe = mStructHome.getSubscribeList();

            if(mStructRecent.isNew() && mStructRecent.mBean.mycourse_info != null){
                setRecentItem();
                setNewestItem(listSubscribe.get(0), 1);
            }else{
                setNewestItem(listSubscribe.get(0), 0);
                setNewestItem(listSubscribe.get(1), 1);
            }

            List<StructHome.StructBean.TypeBean.ItemBean> listLimited = mStructHome.getLimitedList();
            setLimitedItem(listLimited.get(0), 2);
            setLimitedItem(listLimited.get(1), 3);
        }
    }

    private void setLimitedItem(StructHome.StructBean.TypeBean.ItemBean item, int position){
        // picture_color is parsed as hexadecimal, so "ff8800" becomes 16746496.
        mItems[position].setColor(Integer.valueOf(item.picture_color, 16));
        mItems[position].setImage(item.picture);
        mItems[position].refreshCountDown(item);
        mItems[position].setBasicInfo(item.tvid, item.name);
    }

    /**
     * Fills a tile with the watch count, the online time and subscribe styling.
     */
    private void setSubscribeItem(StructHome.StructBean.TypeBean.ItemBean item, int position){
        mItems[position].setColor(Integer.valueOf(item.picture_color, 16));
        mItems[position].setImage(item.picture);
        mItems[position].setLeftText(getResources().getString(R.string.item_subscribe_count, item.num_watch));
        mItems[position].setRightText(getResources().getString(R.string.item_online_time, item.online_time));
        mItems[position].setSubscribe();
        mItems[position].setBasicInfo(item.tvid, item.name);
    }

    private void setNewestItem(StructHome.StructBean.TypeBean.ItemBean item, int position){
        // A missing colour leaves the tile's previous colour unchanged; the other fields are
        // always set.
        if(item.picture_color != null){
            mItems[position].setColor(Integer.valueOf(item.picture_color, 16));
        }
        mItems[position].setImage(item.picture);
        mItems[position].setMidText(item.name);
        mItems[position].setNewest();
        mItems[position].setBasicInfo(item.tvid, item.name);
    }


    /**
     * Always fills tile 0, using the last watched course together with its video name.
     */
    private void setRecentItem(){
        mItems[0].setColor(Integer.valueOf(mStructRecent.mBean.mycourse_info.picture_color, 16));
        mItems[0].setImage(mStructRecent.mBean.mycourse_info.picture);
        mItems[0].showRecent(mStructRecent.mBean.mycourse_info.video_name);
        mItems[0].setBasicInfo(mStructRecent.mBean.mycourse_info.tvid, mStructRecent.mBean.mycourse_info.name);
    }

    /**
     * The position extra indexes the limited list and maps to tile position + 2, so position 1
     * updates mItems[3]; a missing extra defaults to -1 and is ignored. A tick with remain of 0 or
     * less changes nothing, while finish sets remain to 0 and marks the item over.
     */
    private BroadcastReceiver mCountDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(CountDownService.INTENT_COUNT_DOWN_TICK.equals(intent.getAction())){
                int position = intent.getIntExtra("position", -1);
                long remain = intent.getLongExtra("remain", 0);
                List<StructHome.StructBean.TypeBean.ItemBean> listLimited = mStructHome.getLimitedList();
                if((position == 0 || position == 1) && listLimited != null) {
                    StructHome.StructBean.TypeBean.ItemBean item = listLimited.get(position);
                    if(remain > 0) {
                        item.current_remain = remain;
                        mItems[position + 2].refreshCountDown(item);
                    }
                }
            }else if(CountDownService.INTENT_COUNT_DOWN_FINISH.equals(intent.getAction())){
                int position = intent.getIntExtra("position", -1);
                List<StructHome.StructBean.TypeBean.ItemBean> listLimited = mStructHome.getLimitedList();
                if((position == 0 || position == 1) && listLimited != null) {
                    StructHome.StructBean.TypeBean.ItemBean item = listLimited.get(position);
                    item.current_remain = 0;
                    item.over = true;
                    mItems[position + 2].refreshCountDown(item);
                }
            }
        }
    };
}
