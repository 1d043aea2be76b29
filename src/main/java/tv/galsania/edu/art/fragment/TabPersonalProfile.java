/*
 * Shows the logged-in user's profile: nickname, masked phone, balances and a grid of twelve
 * selectable face pictures. Edits, charges and logout go through request structs. The user-detail
 * struct comes from GlobalData, and the fragment shares one result listener with the nick-modify
 * struct. A successful charge re-requests user detail, and that listener then redraws the fields
 * through resetProfile. The listener is attached in onViewCreated and removed in onDestroyView, so
 * results arriving after the view is gone do not touch it.
 */
package tv.galsania.edu.art.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.BaseFragmentActivity;
import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.dialog.DialogCardCharge;
import tv.galsania.edu.art.dialog.DialogCharge;
import tv.galsania.edu.art.dialog.DialogCharge.OnChargeResultListener;
import tv.galsania.edu.art.dialog.DialogOpenVip;
import tv.galsania.edu.art.dialog.DialogOpenVipDangBei;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.base.StructStatusBase.OnResultListener;
import tv.galsania.edu.art.struct.base.StructStatusBase.StructResult;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructLogout;
import tv.galsania.edu.art.struct.impl.StructModifyUserinfo;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.umeng.StatisticHelper.PayType;
import tv.galsania.edu.art.util.ChannelHelper;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.util.ImageHelper;
import tv.galsania.edu.art.widget.ProfileItem;

public class TabPersonalProfile extends BaseFragment implements OnClickListener {

    @InjectView(R.id.profile)
    ProfileItem mProfile;
    @InjectView(R.id.charge)
    ImageView mCharge;
    @InjectView(R.id.card_charge)
    ImageView mCardCharge;
    @InjectView(R.id.card_vip)
    ImageView mOpenVIP;

    @InjectView(R.id.logout)
    ImageView mLogout;

    @InjectView(R.id.info_nick)
    TextView mNick;
    @InjectView(R.id.info_phone)
    TextView mPhone;
    @InjectView(R.id.info_balance)
    TextView mBalance;
    @InjectView(R.id.info_balance_card)
    TextView mBalanceCard;

    @InjectView(R.id.list)
    RecyclerView mList;

    @Inject
    LayoutInflater mInflater;
    MyAdapter mAdapter;

    StructUserDetail mStructUserDetail = GlobalData.getInstance().getUserDetail();
    StructLogout mStructLogout = GlobalData.getInstance().getStructLogout();
    StructModifyUserinfo mStructModifyUserinfo = new StructModifyUserinfo();
    int mSelectedFace = -1;

    /**
     * Both structs report here and are told apart by identity. A modify success copies mNewNick
     * into the cached bean, so later focus-loss comparisons treat the new nick as current.
     */
    private OnResultListener mOnResultListener = new OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructResult result, String errorMsg) {
            if (result == StructResult.Success) {
                if (struct == mStructModifyUserinfo) {
                    mStructUserDetail.mBean.data.nick = mNewNick;
                } else if (struct == mStructUserDetail) {
                    resetProfile();
                }
            }
        }
    };

    /**
     * Holds the pending nick until the modify request succeeds, because the bean is only updated
     * on success.
     */
    private String mNewNick;
    private OnFocusChangeListener mOnEditFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Switching back to TYPE_NULL makes the field non-editable again until it is clicked.
            if (v == mNick && !hasFocus) {
                mNick.setInputType(InputType.TYPE_NULL);
            }

            if (!hasFocus) {
                String nick = mNick.getText().toString();
                // An empty or unchanged nick sends no request and restores the stored nick. A new
                // one is URI-encoded before being sent.
                if (!nick.isEmpty() && !nick.equals(mStructUserDetail.mBean.data.nick)) {
                    mNewNick = nick;
                    mNick.setText(nick);
                    mStructModifyUserinfo.setNick(Uri.encode(nick));
                    mStructModifyUserinfo.request();
                    StatisticHelper.onChangeNick(getActivity());
                } else {
                    mNick.setText(mStructUserDetail.mBean.data.nick);
                }
            }
        }
    };

    private OnChargeResultListener mOnChargeResultListener = new OnChargeResultListener() {
        @Override
        public void onSuccess(StructQueryOrder structQueryOrder, PayType type, int amount) {
            Toast.makeText(getActivity(), R.string.detail_charge_success, Toast.LENGTH_LONG)
                    .show();
            StatisticHelper.onChargeSuccess(getActivity(), type, amount);
            // Re-requesting detail lets mOnResultListener call resetProfile, which shows the new
            // balance.
            mStructUserDetail.request();
        }

        @Override
        public void onCancel() {}
    };

    private DialogCardCharge.OnChargeResultListener mOnCardChargeResultListener = new DialogCardCharge.OnChargeResultListener() {
        @Override
        public void onSuccess(int amount) {
            Toast.makeText(getActivity(), getString(R.string.card_charge_money, amount),
                    Toast.LENGTH_LONG).show();
            // The dialog's amount is multiplied by 100 for statistics, so 50 is reported as 5000.
            StatisticHelper.onCardChargeSuccess(getActivity(), amount * 100);
            mStructUserDetail.request();
        }

        @Override
        public void onCancel() {}
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_personal_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProfile.showDecoration(false);
        mCharge.setOnClickListener(this);
        mCardCharge.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        mNick.setOnFocusChangeListener(mOnEditFocusChangeListener);
        mNick.setOnClickListener(this);
        // The nick starts with no input type, so focusing it does not open the keyboard; a click
        // enables text input.
        mNick.setInputType(InputType.TYPE_NULL);

        // On the Yunguan channel both charge buttons are hidden.
        if (ChannelHelper.isYunguan()) {
            mCharge.setVisibility(View.GONE);
            mCardCharge.setVisibility(View.GONE);
        }

        setSavedFace();

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4,
                GridLayoutManager.VERTICAL, false);
        mList.setLayoutManager(layoutManager);
        mList.setHasFixedSize(true);

        mAdapter = new MyAdapter();
        mList.setAdapter(mAdapter);

        // Listeners are registered before resetProfile, so a detail result arriving afterwards
        // still refreshes the fields.
        mStructUserDetail.addOnResultListener(mOnResultListener);
        mStructModifyUserinfo.addOnResultListener(mOnResultListener);
        resetProfile();
        mOpenVIP.setOnClickListener(this);

    }

    @Override
    public void onDestroyView() {
        // The structs outlive this view, so listeners are removed here to stop callbacks from
        // reaching destroyed views.
        mStructUserDetail.removeOnResultListener(mOnResultListener);
        mStructModifyUserinfo.removeOnResultListener(mOnResultListener);
        super.onDestroyView();
    }

    private void resetProfile() {
        // Fields are filled only when the struct reports isNew; otherwise the views keep their
        // current text.
        if (mStructUserDetail.isNew()) {
            mNick.setText(mStructUserDetail.mBean.data.nick);
            mBalance.setText(getString(R.string.profile_balance,
                    mStructUserDetail.mBean.data.money));
            mBalanceCard.setText(getString(R.string.profile_balance_card,
                    mStructUserDetail.mBean.data.card));
            String phone = mStructUserDetail.mBean.data.phone;
            // Only an 11-character phone is masked, keeping the first three and last four
            // characters, so 12345678901 becomes 123****8901. Any other length shows just the
            // label.
            if (phone != null && phone.length() == 11) {
                mPhone.setText(getString(R.string.profile_phone) + phone.substring(0, 3) + "****"
                        + phone.substring(7, 11));
            } else {
                mPhone.setText(getString(R.string.profile_phone));
            }
        }
    }

    private String getWatchTime(int time) {
        // Seconds become whole minutes. Under 1440 minutes the result is in minutes, otherwise in
        // whole hours, so 90000 seconds gives 1500 minutes and then 25 hours.
        int minutes = time / 60;
        return minutes < 24 * 60 ? String.valueOf(minutes) + "分钟" : String.valueOf(minutes / 60)
                + "小时";
    }

    @Override
    public void onClick(View v) {
        if (v == mCharge) {
            if (hasLogin()) {
                charge();
            }
            // The click is recorded whether or not the user is logged in.
            StatisticHelper.onClickCharge(getActivity());
        } else if (v == mCardCharge) {
            if (hasLogin()) {
                chargeCard();
            }
            StatisticHelper.onClickCardCharge(getActivity());
        } else if (v == mLogout) {
            mStructLogout.request();
            Toast.makeText(getActivity(), R.string.profile_quit_success, Toast.LENGTH_SHORT)
                    .show();
            // The cached detail is reset before the activity finishes, so the next screen does not
            // see the old user's data.
            mStructUserDetail.reset();
            StatisticHelper.onLogout(getActivity());
            getActivity().finish();
        } else if (v == mNick) {
            // Enabling text input, showing the keyboard and moving the caret to the end lets the
            // user append to the current nick.
            mNick.setInputType(InputType.TYPE_CLASS_TEXT);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mNick, 0);
            CharSequence text = mNick.getText();
            if (text instanceof Spannable) {
                Spannable spanText = (Spannable) text;
                Selection.setSelection(spanText, text.length());
            }
        } else if (v == mOpenVIP) {
            // The Dangbei channel uses a fragment-managed dialog; the other channels use a plain
            // dialog.
            if (ChannelHelper.isDangbei()){
                new DialogOpenVipDangBei().show(getFragmentManager(),"");
            }else {
                new DialogOpenVip(getActivity()).show();
            }

        }
    }

    private void charge() {
        DialogCharge dialog = new DialogCharge(getActivity());
        dialog.setOnChargeResultListener(mOnChargeResultListener);
        dialog.show();
    }

    private void chargeCard() {
        DialogCardCharge dialog = new DialogCardCharge(getActivity());
        dialog.setOnChargeResultListener(mOnCardChargeResultListener);
        dialog.show();
    }

    private boolean hasLogin() {
        // When login is needed, the login flow starts and false is returned, so the caller does
        // not open a charge dialog. Yunguan uses the activity's top login helper; other channels
        // start LoginActivity with request code 1.
        if (new StructLogin().needLogin()) {
            if (ChannelHelper.isYunguan()) {
                ((BaseFragmentActivity) getActivity()).mTopLoginUtil.login(getActivity(), null);
            } else {
                final Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivityForResult(intent, 1);
            }
            return false;
        } else {
            return true;
        }
    }

    private void setSavedFace() {
        String face = DataStore.getInstance().getFace();
        if (face != null) {
            // The stored value has the form face_N, and N becomes the highlighted grid index, so
            // face_3 selects position 3. With nothing stored, mSelectedFace stays -1 and no item
            // is marked.
            String indexString = face.substring("face_".length());
            if (indexString != null) {
                mSelectedFace = Integer.valueOf(indexString);
            }
        }
    }

    /**
     * Provides exactly 12 cells, shown four per row by the grid layout manager. Each cell loads
     * the drawable named face_ plus its position.
     */
    class MyAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(mInflater.inflate(R.layout.item_profile_face, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Only the cell whose position equals mSelectedFace shows its marker.
            holder.selected.setVisibility(mSelectedFace == position ? View.VISIBLE : View.INVISIBLE);

            int resId = getResources().getIdentifier("face_" + position, "drawable",
                    getActivity().getPackageName());
            // getIdentifier returns 0 when no drawable has that name, and such a cell keeps no
            // loaded image.
            if (resId != 0) {
                ImageHelper.picasso(getActivity(), holder.image, resId,
                        R.dimen.profile_face_pick_size, R.dimen.profile_face_pick_size);
            }
        }

        @Override
        public int getItemCount() {
            return 12;
        }

    }

    /**
     * Enlarges a face by 20% while it has focus, and saves it as the chosen face on click.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements OnFocusChangeListener,
            OnClickListener {

        ImageView image;
        TextView selected;

        public ViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.image);
            selected = (TextView) itemView.findViewById(R.id.select);
            image.setOnFocusChangeListener(this);
            image.setOnClickListener(this);
            image.bringToFront();
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ViewCompat.animate(image).scaleX(1.2f).scaleY(1.2f).start();
            } else {
                ViewCompat.animate(image).scaleX(1.f).scaleY(1.f).start();
            }
        }

        @Override
        public void onClick(View v) {
            // The saved key matches the face_N format that setSavedFace parses.
            DataStore.getInstance().putFace("face_" + getPosition());
            StatisticHelper.onChangeFace(getActivity(), getPosition());
            mSelectedFace = getPosition();
            // Rebinding every cell clears the marker on the previously chosen face. resetData then
            // asks the profile header to reload.
            mAdapter.notifyDataSetChanged();
            mProfile.resetData();
        }
    }
}
