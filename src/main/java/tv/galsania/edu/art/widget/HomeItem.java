/*
 * Extends the course card with a recent label and a last-played title, switching between two
 * display modes. showRecent reveals those two and hides the left, right and mid labels and the
 * promotion badge. Any of the three text setters switches back by hiding the pair again. Images
 * are loaded through ImageHelper.picasso, sized by the home item dimensions.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.util.ImageHelper;

public class HomeItem extends BasicItem {

    TextView mRecent, mLastPlay;

    public HomeItem(Context context) {
        this(context, null);
    }

    public HomeItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Looked up after the base constructor has inflated the layout, so both come from
        // item_home.
        mRecent = (TextView) findViewById(R.id.recent);
        mLastPlay = (TextView) findViewById(R.id.last);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_home;
    }

    @Override
    public void setImage(String url) {
        if (mImage != null) {
            // Unlike the base class, the load is sized by the home_item_width and home_item_height
            // dimension ids; the bar is still revealed afterwards.
            ImageHelper.picasso(getContext(), mImage, url, R.dimen.home_item_width, R.dimen.home_item_height);
        }
        if (mBar != null) {
            mBar.setVisibility(VISIBLE);
        }
    }

    public void showRecent(String title) {
       if (mRecent != null) {
           mRecent.setVisibility(VISIBLE);
       }
        if (mLastPlay != null) {
            mLastPlay.setVisibility(VISIBLE);
            mLastPlay.setText(title);
        }
        if (mMid != null) {
            mMid.setVisibility(INVISIBLE);
        }
        if (mRight != null) {
            mRight.setVisibility(INVISIBLE);
        }
        if (mLeft != null) {
            mLeft.setVisibility(INVISIBLE);
        }
        hidePromotion();
    }

    @Override
    public void setLeftText(CharSequence text) {
        // Each text setter hides the recent pair, so calling any of them after showRecent returns
        // the card to normal mode.
        super.setLeftText(text);
        if (mRecent != null) {
            mRecent.setVisibility(INVISIBLE);
        }
        if (mLastPlay != null) {
            mLastPlay.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setRightText(CharSequence text) {
        super.setRightText(text);
        if (mRecent != null) {
            mRecent.setVisibility(INVISIBLE);
        }
        if (mLastPlay != null) {
            mLastPlay.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setMidText(CharSequence text) {
        super.setMidText(text);
        if (mRecent != null) {
            mRecent.setVisibility(INVISIBLE);
        }
        if (mLastPlay != null) {
            mLastPlay.setVisibility(INVISIBLE);
        }
    }
}
