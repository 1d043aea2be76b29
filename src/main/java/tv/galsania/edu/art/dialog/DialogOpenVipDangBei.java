/*
 * Runs a VIP purchase flow inside a dialog fragment. Creation requests the plan list, and its
 * success turns each plan into a radio button. Clicking a button requests a goods PID for that
 * plan; that result launches the Dangbei payment activity and starts polling the order through a
 * Handler. When the order query reports a finished order, the shared user detail is refreshed and
 * posted on EventBus, and the dialog closes. Every struct reports to the single onResult, which
 * tells them apart by identity, and the listeners added in onCreate are removed in onDestroy.
 */
package tv.galsania.edu.art.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

import de.greenrobot.event.EventBus;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructDangbeiGoodPID;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.struct.impl.StructVipList;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.util.UnitTransitionUtil;

/**
 * 成为VIP
 */
public class DialogOpenVipDangBei extends DialogFragment implements View.OnClickListener, StructStatusBase.OnResultListener {
    private ViewGroup mRadioGroup;
    private View mVipDesc;
    private LoadingDialog loadingDialog;

    private StructVipList vipList = new StructVipList();
    /**
     * Taken from the GlobalData singleton when the fragment is built, so it is the app-wide user
     * detail object; this dialog only adds and later removes its own listener.
     */
    private StructUserDetail structUserDetail = GlobalData.getInstance().getUserDetail();
    private StructDangbeiGoodPID mStructDangbeiGoodPID;
    private StructQueryOrder mStructQueryOrder = new StructQueryOrder();
    Handler mHandler = new Handler();

    /**
     * One poll of the order status. It schedules nothing itself: the next run is posted from
     * onResult when the reply arrives.
     */
    private Runnable mQueryResult = new Runnable() {
        @Override
        public void run() {
            mStructQueryOrder.request();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        loadingDialog = new LoadingDialog();
        super.onCreate(savedInstanceState);
        vipList.addOnResultListener(this);
        structUserDetail.addOnResultListener(this);
        mStructQueryOrder.addOnResultListener(this);
        // The plan list is fetched as soon as the fragment is created, and its success result
        // builds the plan buttons in setVipList.
        vipList.request();
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_openvip_dangbei, container);
        initView(view);
        // A transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any queued order poll so mQueryResult does not run after the view is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void initView(View view) {
        mRadioGroup = (ViewGroup) view.findViewById(R.id.open_vip_tc_layout);
        mVipDesc = view.findViewById(R.id.vip_tq_desc);
        mVipDesc.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mVipDesc) {
            // The privileges picture comes with the VIP list.
            if (vipList.isNew()) {
                DialogVipPrivilege dialog = new DialogVipPrivilege(getContext(), vipList.mBean.pic);
                dialog.show();
            }
        } else {
            // Any other clicked view is a plan button whose id is its index in the plan list, as
            // set in setVipList. For example, the third button has id 2 and orders list.get(2).ID.
            // Nothing happens until vipList.isNew() holds.
            if (vipList.isNew()) {
                // Each click makes a new PID struct. The previous one loses this listener so a
                // late reply from an earlier pick cannot reach onResult.
                if (mStructDangbeiGoodPID != null) {
                    mStructDangbeiGoodPID.removeOnResultListener(this);
                }
                mStructDangbeiGoodPID = new StructDangbeiGoodPID();
                mStructDangbeiGoodPID.addOnResultListener(this);
                mStructDangbeiGoodPID.setParams(vipList.mBean.list.get(v.getId()).ID);
                mStructDangbeiGoodPID.request();
                // The loading dialog stays up until the PID result arrives; both branches of
                // onResult dismiss it.
                loadingDialog.show(getFragmentManager(), "");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the startActivityForResult call for the payment activity. Its
        // back extra picks the toast: 1 for success, 2 for failure, 3 for an unknown PID, and any
        // other value shows nothing.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            int back = bundle.getInt("back");
            bundle.getString("Out_trade_no");
            switch (back) {
                case 1:
                    Toast.makeText(getContext(), getString(R.string.pay_success), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(getContext(), getString(R.string.pay_fail), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(getContext(), getString(R.string.unknow_pid), Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }

    @Override
    public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String info) {
        // A failed plan list request matches no branch, so no plan buttons are added.
        if (struct == vipList && result == StructStatusBase.StructResult.Success) {
            setVipList();
        } else if (struct == mStructDangbeiGoodPID) {
            if (result == StructStatusBase.StructResult.Success) {
                // The payment activity receives the goods id as PID, the order id as order and the
                // course id as extra, all taken from the PID reply.
                Intent intent = new Intent();
                intent.setClass(getContext(), DangBeiPayActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtra("PID", mStructDangbeiGoodPID.mBean.data.goods_id);

                intent.putExtra("order", mStructDangbeiGoodPID.mBean.data.order_id);
                intent.putExtra("extra", mStructDangbeiGoodPID.mBean.data.course_id);

                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                loadingDialog.dismiss();
                // Polling begins as soon as the payment activity is launched, without waiting for
                // its result. The first query runs after 5 seconds and each later one 2 seconds
                // after the previous reply, for example at 5 s, then about 7 s and 9 s.
                mStructQueryOrder.setId(mStructDangbeiGoodPID.mBean.data.order_id);
                mHandler.postDelayed(mQueryResult, 5000);
            } else {
                // A failed PID request is not retried: the loading dialog closes and the reason
                // shows, and the user may pick a plan again.
                loadingDialog.dismiss();
                Toast.makeText(getContext(), info, Toast.LENGTH_SHORT).show();
            }
        } else if (struct == structUserDetail && result == StructStatusBase.StructResult.Success) {
            // The refreshed user detail travels in DialogOpenVip's event type, and the dialog
            // closes right after posting.
            EventBus.getDefault().post(new DialogOpenVip.PayResultEvens(structUserDetail));
            dismiss();
        } else if (struct == mStructQueryOrder) {
            // keep polling the order until its status becomes "4"
            if (result == StructStatusBase.StructResult.Success && "4".equals(mStructQueryOrder.mBean.data.order_status)) {
                mHandler.removeCallbacksAndMessages(null);
                // The refreshed user detail is posted through EventBus when its result arrives,
                // and that result closes the dialog; the listener on structUserDetail is removed
                // only in onDestroy.
                structUserDetail.request();
            } else {
                // A failed query also schedules another try, so polling stops only on status 4 or
                // when the view is destroyed.
                mHandler.postDelayed(mQueryResult, 2000);
            }
        }
    }

    /**
     * Builds one button per plan in list order; the first starts checked and focused.
     */
    private void setVipList() {
        for (int i = 0; i < vipList.mBean.list.size(); i++) {
            RadioButton radioButton = new RadioButton(getActivity());
            if (i == 0) {
                radioButton.setChecked(true);
                radioButton.requestFocus();
            }
            radioButton.setBackgroundResource(R.drawable.bg_opvip_button_dangbei);
            // Width is 200 dp converted to pixels, and height comes from the gap_huge dimension;
            // the top margin of 12 is in raw pixels.
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(UnitTransitionUtil.dip2px(getActivity(), 200), getContext().getResources().getDimensionPixelSize(R.dimen.gap_huge));
            layoutParams.setMargins(0, 12, 0, 0);
            layoutParams.gravity = Gravity.CENTER;
            radioButton.setLayoutParams(layoutParams);
            radioButton.setTextColor(Color.BLACK);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.text_min));
            radioButton.setFocusable(true);
            // A transparent button drawable hides the radio circle, leaving only the background
            // drawable and the title.
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setText(vipList.mBean.list.get(i).title);
            // The id equals the index i, which onClick uses to look up the plan.
            radioButton.setId(i);
            radioButton.setOnClickListener(this);
            mRadioGroup.addView(radioButton);

        }
    }

    @Override
    public void onDestroy() {
        // The handler callbacks were already cleared in onDestroyView; a status reply still in
        // flight no longer reaches this dialog, so it queues no further poll.
        vipList.removeOnResultListener(this);
        // structUserDetail is the shared global instance, so without this removal it would still
        // hold this destroyed dialog as a listener.
        mStructQueryOrder.removeOnResultListener(this);
        structUserDetail.removeOnResultListener(this);
        if (mStructDangbeiGoodPID != null) {
            mStructDangbeiGoodPID.removeOnResultListener(this);
        }
        super.onDestroy();
    }
}
