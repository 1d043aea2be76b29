/*
 * A card showing either the logged-in user's profile (face, nickname, level, progress, stats,
 * balance, VIP expiry) or a logged-out state with a flipping default face and a login QR code. It
 * draws its data from the shared user-detail and logout structs in GlobalData. While attached, it
 * listens to both structs and to pay-result events, and it redraws through resetData when a result
 * succeeds. The flip animator is started and cancelled by setHasLogin, and its end callback puts
 * the user's face back.
 */
package tv.galsania.edu.art.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.dialog.DialogOpenVip;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructLogout;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.util.ChannelHelper;
import tv.galsania.edu.art.util.CommonMethod;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.util.ImageHelper;

public class ProfileItem extends ShadowView {

  /**
   * Shared instances are taken at construction; the result listener matches incoming structs
   * against them by identity.
   */
  StructUserDetail mStructUserDetail = GlobalData.getInstance().getUserDetail();
  ObjectAnimator animator;
  StructLogout mStructLogout = GlobalData.getInstance().getStructLogout();
  private ImageView mDecoration;
  private ImageView mFace;
  private TextView mNick;
  private TextView mLevel;
  private ProgressBar mProgress;
  private TextView mEducation;
  private TextView mCourses;
  private TextView mDuration;
  private ImageView mQrcode;
  private TextView mBalance;
  private View mAreaLogin;
  private View mAreaUnlogin;
  private TextView mVipTime;

  public ProfileItem(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Inflates the card layout with this view as parent, so the child views are looked up inside
    // it.
    View view = View.inflate(context, R.layout.item_home_profile, this);
    mDecoration = (ImageView) view.findViewById(R.id.decoration);
    mFace = (ImageView) view.findViewById(R.id.face);
    mNick = (TextView) view.findViewById(R.id.nick);
    mLevel = (TextView) view.findViewById(R.id.level);
    mProgress = (ProgressBar) view.findViewById(R.id.progress);
    mEducation = (TextView) view.findViewById(R.id.education);
    mCourses = (TextView) view.findViewById(R.id.courses);
    mDuration = (TextView) view.findViewById(R.id.duration);
    mQrcode = (ImageView) view.findViewById(R.id.qrcode);
    mBalance = (TextView) view.findViewById(R.id.balance);
    mAreaLogin = view.findViewById(R.id.area_login);
    mAreaUnlogin = view.findViewById(R.id.area_unlogin);
    mVipTime=(TextView)findViewById(R.id.vip_time);
    // Runs last because the animator targets mFace, and setHasLogin needs the animator to exist.
    initAnimator();
  }


  public ProfileItem(Context context) {
    this(context, null);
  }

  public ProfileItem(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public void showDecoration(boolean show) {
    if (mDecoration != null) {
      mDecoration.setVisibility(show ? VISIBLE : INVISIBLE);
    }
  }

  /**
   * Shows the login or logged-out area. On the Yunguan channel the logged-out area stays hidden
   * either way.
   */
  public void setHasLogin(boolean hasLogin) {
    mAreaLogin.setVisibility(hasLogin ? VISIBLE : INVISIBLE);
    if (ChannelHelper.isYunguan()) {
      mAreaUnlogin.setVisibility(INVISIBLE);
    } else {
      mAreaUnlogin.setVisibility(hasLogin ? INVISIBLE : VISIBLE);
    }
    if (!hasLogin) {
      ImageHelper.picasso(getContext(), mFace, R.drawable.face_default);
      mNick.setText(R.string.profile_unlogin);
      // The isStarted check keeps repeated logged-out calls from restarting the flip.
      if (!animator.isStarted()) {
        animator.start();
      }
    } else {
      // Cancelling a started animator also fires onAnimationEnd, which resets the rotation and
      // loads the user's face.
      animator.cancel();
    }
  }

  void initAnimator() {
    // Rotates from 90 to 270 degrees every 3 s without end. At both ends the face is edge-on, so
    // the image swap at each restart is hardly seen.
    animator = ObjectAnimator.ofFloat(mFace, "rotationY", 90, 270);
    animator.setRepeatMode(ValueAnimator.RESTART);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setInterpolator(new LinearInterpolator());
    animator.setDuration(3000);
    animator.addListener(new Animator.AnimatorListener() {
      int repeatCount = 0;

      @Override public void onAnimationStart(Animator animation) {

      }

      @Override public void onAnimationEnd(Animator animation) {
        ViewCompat.setRotationY(mFace, 0);
        if (!setFace()) {
          ImageHelper.picassoWithDefault(ProfileItem.this.getContext(), mFace, mStructUserDetail.mBean.data.picture,
              R.drawable.face_default);
        }
      }

      @Override public void onAnimationCancel(Animator animation) {

      }

      // The image alternates on each repeat: count 1 shows face_default_2, count 2 shows
      // face_default, and so on.
      @Override public void onAnimationRepeat(Animator animation) {
        repeatCount++;
        ImageHelper.picasso(ProfileItem.this.getContext(), mFace,
            repeatCount % 2 == 0 ? R.drawable.face_default : R.drawable.face_default_2);
      }
    });
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    HttpServer.setQrcodeLogin(getContext(), mQrcode);
    // Registered on attach and unregistered on detach, so pay result events reach an attached
    // instance, also one attached again.
    EventBus.getDefault().register(this);

    // The same listener is added to both structs and removed on detach, so results arrive only
    // while the card is on screen.
    mStructUserDetail.addOnResultListener(mOnResultListener);
    mStructLogout.addOnResultListener(mOnResultListener);
    // Requests user detail only when the struct reports isLazy(); resetData then shows whatever
    // the struct already holds.
    if (mStructUserDetail.isLazy()) {
      mStructUserDetail.request();
    }
    resetData();
  }

  @Override protected void onDetachedFromWindow() {
    // Releases the QR code image, which onAttachedToWindow sets up again on the next attach.
    CommonMethod.recycleView(mQrcode);
    mStructUserDetail.removeOnResultListener(mOnResultListener);
    mStructLogout.removeOnResultListener(mOnResultListener);
    EventBus.getDefault().unregister(this);
    super.onDetachedFromWindow();
  }

  private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
    @Override
    public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String reason) {
      // Failed results are ignored, and the card keeps its current state.
      if (result == StructStatusBase.StructResult.Success) {
        if (struct == mStructUserDetail) {
          resetData();
        } else if (struct == mStructLogout) {
          // The detail struct is reset before redrawing, so resetData works from the cleared
          // struct after a logout.
          mStructUserDetail.reset();
          resetData();
        }
      }
    }
  };

  public void resetData() {
    // The logged-in view appears only when no login is needed and the detail struct reports
    // isNew(); otherwise the logged-out state is shown.
    if (!new StructLogin().needLogin() && mStructUserDetail.isNew()) {
      setHasLogin(true);
      if (!setFace()) {
        ImageHelper.picassoWithDefault(this.getContext(), mFace, mStructUserDetail.mBean.data.picture,
            R.drawable.face_default);
      }
      mNick.setText(mStructUserDetail.mBean.data.nick);
      mLevel.setText("LV" + mStructUserDetail.mBean.data.level);
      // uplevel_need is scaled by the bar's maximum and truncated, so 0.35 with a max of 100 gives
      // 35.
      mProgress.setProgress((int) (mStructUserDetail.mBean.data.uplevel_need * mProgress.getMax()));
      mEducation.setText(getResources().getString(R.string.profile_education)
          + mStructUserDetail.mBean.data.level_desc);
      mCourses.setText(getResources().getString(R.string.profile_courses,
          mStructUserDetail.mBean.data.watch_course_num));
      mDuration.setText(getResources().getString(R.string.profile_duration)
          + getWatchTime(Integer.valueOf(mStructUserDetail.mBean.data.watch_time)));
      mBalance.setText(getResources().getString(R.string.profile_balance,
          mStructUserDetail.mBean.data.money));

      // The VIP line shows only for a VIP user, so it goes after a change to a user who is not.
      if (mStructUserDetail.mBean.data.vipstate!=0){
        mVipTime.setText("VIP有效期至："+mStructUserDetail.mBean.data.vip_endtime);
        mVipTime.setVisibility(VISIBLE);
      } else {
        mVipTime.setVisibility(GONE);
      }
    } else {
      setHasLogin(false);
    }
  }

  /**
   * Divides once by 60 and treats the result as minutes. Below one day (1440) it prints minutes,
   * otherwise whole hours: 5400 gives "90分钟" and 90000 gives 1500, shown as "25小时".
   */
  private String getWatchTime(int time) {
    String s;
    time = time / 60;
    if (time < 24 * 60) {
      s = String.valueOf(time) + "分钟";
    } else {
      s = String.valueOf(time / 60) + "小时";
    }
    return s;
  }

  /**
   * Looks up a drawable named by the stored face setting. A resource id of 0 means no such
   * drawable, and the caller falls back to the user's picture.
   */
  private boolean setFace() {
    boolean found = false;
    String face = DataStore.getInstance().getFace();
    if (face != null) {
      int resId = getResources().getIdentifier(face, "drawable", getContext().getPackageName());
      if (resId != 0) {
        ImageHelper.picasso(getContext(), mFace, resId);
        found = true;
      }
    }
    return found;
  }

  /**
   * Delivered on the main thread by EventBus. It only shows the VIP line for a VIP user and never
   * hides it.
   */
  @SuppressWarnings("unused")
  public void onEventMainThread(DialogOpenVip.PayResultEvens evens){
      if (evens.structUserDetail!=null){
        if (evens.structUserDetail.mBean.data.vipstate!=0){
          mVipTime.setText("VIP有效期至："+evens.structUserDetail.mBean.data.vip_endtime);
          mVipTime.setVisibility(VISIBLE);
        }
      }
  }
}
