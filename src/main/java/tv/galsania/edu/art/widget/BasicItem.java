/*
 * Builds a course card: the constructor inflates the layout chosen by getLayoutId and caches its
 * image, promotion badge, left/right/mid labels, bar and background. Callers fill it through the
 * setters. refreshCountDown turns an item's remaining seconds and discount into the mid label and
 * the badge. setBasicInfo stores the id and title that a later click uses to choose and start a
 * course activity. The bar stays hidden until an image or a countdown reveals it.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CourseActivity;
import tv.galsania.edu.art.activity.CourseActivity2;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.ImageHelper;

public class BasicItem extends ShadowView implements View.OnClickListener {

    ImageView mImage;
    TextView mPromotion, mLeft, mRight, mMid;
    View mBar, mBg;
    /**
     * Set only by setBasicInfo; onClick parses mId as an int, so it must hold a decimal number
     * before the card is clicked.
     */
    String mId, mTitle;

    public BasicItem(Context context) {
        this(context, null);
    }

    public BasicItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasicItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getLayoutId runs during construction, before a subclass's own fields are assigned, so
        // overrides must return a plain resource id.
        View view = inflate(context, getLayoutId(), this);
        mImage = (ImageView) view.findViewById(R.id.image);
        mPromotion = (TextView) view.findViewById(R.id.promotion);
        mLeft = (TextView) view.findViewById(R.id.left);
        mRight = (TextView) view.findViewById(R.id.right);
        mMid = (TextView) view.findViewById(R.id.mid);
        mBar = view.findViewById(R.id.bar);
        mBg = view.findViewById(R.id.bg);

        // Used without a null check, so the layout must contain a bar view; it stays hidden until
        // setImage or showBar reveals it.
        mBar.setVisibility(INVISIBLE);
        setOnClickListener(this);
    }

    protected int getLayoutId() {
        return R.layout.item_home;
    }

    /**
     * Setting a picture also reveals the bar.
     */
    public void setImage(String url) {
        if (mImage != null) {
            ImageHelper.with(getContext()).load(url).into(mImage);
        }
        if (mBar != null) {
            mBar.setVisibility(VISIBLE);
        }
    }

    public void setLeftText(CharSequence text) {
        if (mLeft != null) {
            mLeft.setVisibility(VISIBLE);
            mLeft.setText(text);
        }
    }

    public void setRightText(CharSequence text) {
        if (mRight != null) {
            mRight.setVisibility(VISIBLE);
            mRight.setText(text);
        }
    }

    /**
     * Mid text replaces the left and right labels, which become INVISIBLE and keep their space; a
     * later setLeftText or setRightText shows them again but does not hide mid.
     */
    public void setMidText(CharSequence text) {
        if (mMid != null) {
            mMid.setVisibility(VISIBLE);
            mMid.setText(text);
            if (mLeft != null) {
                mLeft.setVisibility(INVISIBLE);
            }
            if (mRight != null) {
                mRight.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Values below 10 show the badge with the discount line and a smaller limited-time line on
     * green, the smaller size coming from an AbsoluteSizeSpan over the whole second line; 10 and
     * above remove the badge with GONE.
     */
    public void setDiscount(int value) {
        if (value < 10) {
            CharSequence discount = getResources().getString(R.string.item_discount, value);
            String tmp = getResources().getString(R.string.item_limited_time);
            SpannableString limitedTime = new SpannableString(tmp);
            limitedTime.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_min)), 0,
                    tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (mPromotion != null) {
                mPromotion.setText(discount);
                mPromotion.append("\n");
                mPromotion.append(limitedTime);
                mPromotion.setVisibility(VISIBLE);
                mPromotion.setBackgroundResource(R.drawable.ic_promotion_green);
            }
        } else {
            if (mPromotion != null) {
                mPromotion.setVisibility(GONE);
            }
        }
    }

    /**
     * Same badge as the public overload, but the background turns gray when discountTime is 0 or
     * isOver is true, and green otherwise.
     */
    private void setDiscount(int value, long discountTime, boolean isOver) {
        if (value < 10) {
            CharSequence discount = getResources().getString(R.string.item_discount, value);
            String tmp = getResources().getString(R.string.item_limited_time);
            SpannableString limitedTime = new SpannableString(tmp);
            limitedTime.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_min)), 0,
                    tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (mPromotion != null) {
                mPromotion.setText(discount);
                mPromotion.append("\n");
                mPromotion.append(limitedTime);
                mPromotion.setVisibility(VISIBLE);
                if (discountTime == 0 || isOver) {
                    mPromotion.setBackgroundResource(R.drawable.ic_promotion_gray);
                } else {
                    mPromotion.setBackgroundResource(R.drawable.ic_promotion_green);
                }
            }
        } else {
            if (mPromotion != null) {
                mPromotion.setVisibility(GONE);
            }
        }
    }

    /**
     * Reuses the promotion badge with a red background, replacing any discount text.
     */
    public void setSubscribe() {
        if (mPromotion != null) {
            mPromotion.setText(R.string.item_subscribe);
            mPromotion.setBackgroundResource(R.drawable.ic_promotion_red);
            mPromotion.setVisibility(VISIBLE);
        }
    }

    public void setNewest() {
        if (mPromotion != null) {
            mPromotion.setText(R.string.item_newest);
            mPromotion.setBackgroundResource(R.drawable.ic_promotion_red);
            mPromotion.setVisibility(VISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space; HomeItem.showRecent relies on this.
     */
    void hidePromotion() {
        if (mPromotion != null) {
            mPromotion.setVisibility(INVISIBLE);
        }
    }

    public void setColor(int argb) {
        if (mBg != null) {
            // OR-ing 0xff << 24 forces the alpha byte to 0xFF, so 0x336699 becomes 0xFF336699 and
            // any alpha passed in is overridden.
            mBg.setBackgroundColor(0xff << 24 | argb);
        }
    }

    public void showBar(boolean show) {
        if (mBar != null) {
            mBar.setVisibility(show ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * A positive timesec_expired shows the bar and either the over message or a countdown; zero or
     * less shows the over message and leaves the bar as it was. The badge is refreshed in every
     * case.
     */
    public void refreshCountDown(StructHome.StructBean.TypeBean.ItemBean item) {
        if (item.timesec_expired > 0) {
            showBar(true);
            if (item.over) {
                setMidText(getResources().getString(R.string.item_activity_over));
            } else {
                // When current_remain is 0, the full timesec_expired is counted down instead.
                long time = item.current_remain == 0 ? item.timesec_expired : item.current_remain;
                // 90061 seconds gives day 1, hour 1, min 1, sec 1; hour wraps at 24 because whole
                // days are split off separately.
                int sec = (int) (time % 60);
                int min = (int)((time / 60) % 60);
                int hour = (int)((time / 60 / 60) % 24);
                int day = (int)(time / 60 / 60 / 24);
                if (day > 0) {
                    String t = getResources().getString(R.string.item_activity_remain_day,
                            day, hour, min, sec);
                    SpannableString remain = new SpannableString(t);
                    // The red spans sit at fixed character offsets, so rewording the resource or
                    // changing a field's printed width shifts which characters get colored.
                    remain.setSpan(new ForegroundColorSpan(0xFFFF0000), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    remain.setSpan(new ForegroundColorSpan(0xFFFF0000), 8, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    remain.setSpan(new ForegroundColorSpan(0xFFFF0000), 11, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    remain.setSpan(new ForegroundColorSpan(0xFFFF0000), 14, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setMidText(remain);
                } else {
                    String t = getResources().getString(R.string.item_activity_remain,
                            hour, min, sec);
                    SpannableString remain = new SpannableString(t);
                    remain.setSpan(new ForegroundColorSpan(0xFFFF0000), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    remain.setSpan(new ForegroundColorSpan(0xFFFF0000), 8, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    remain.setSpan(new ForegroundColorSpan(0xFFFF0000), 11, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setMidText(remain);
                }
            }
        } else {
            setMidText(getResources().getString(R.string.item_activity_over));
        }

        try {
            // Integer division drops the last digit: discount 85 becomes 8 and shows the badge,
            // while 100 becomes 10 and hides it. Any exception is caught and printed, leaving the
            // badge unchanged.
            setDiscount(Integer.valueOf(item.discount) / 10, item.timesec_expired, item.over);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    public void setBasicInfo(String id, String title) {
        mId = id;
        mTitle = title;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // An id equal to DataStore's free id opens CourseActivity2 with no extras; any other id
        // opens CourseActivity with id and title.
        if (DataStore.getInstance().getFreeId() == Integer.parseInt(mId)) {
            intent = new Intent(getContext(), CourseActivity2.class);
        } else {
            intent = new Intent(getContext(), CourseActivity.class);
            intent.putExtra("id", mId);
            intent.putExtra("title", mTitle);
        }
        getContext().startActivity(intent);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (mMid != null) {
            // Copies the card's focus into the mid label's selected state.
            mMid.setSelected(gainFocus);
        }
    }
}
