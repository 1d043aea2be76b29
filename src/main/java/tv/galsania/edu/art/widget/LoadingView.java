/*
 * Shows one of three states (loading, error or empty) as an image, a message and an optional back
 * button. Each state setter swaps in its preloaded drawable through the base class's
 * switchDrawable, sets the text, decides the button's visibility and then calls show(); setHidden
 * calls hide(). The view starts invisible until the first state is set.
 */
package tv.galsania.edu.art.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.galsania.edu.art.R;

public class LoadingView extends BaseLoadingView {

    ImageView mImage;
    TextView mText, mButton;
    Drawable mDrawableLoading, mDrawableError, mDrawableEmpty;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = inflate(context, R.layout.layout_loading, this);
        mImage = (ImageView) view.findViewById(R.id.image);
        mText = (TextView) view.findViewById(R.id.text);
        mButton = (TextView) view.findViewById(R.id.button);

        // All three drawables are read once here and reused on every state change.
        mDrawableLoading = getResources().getDrawable(R.drawable.loading_anim);
        mDrawableError = getResources().getDrawable(R.drawable.loading_error);
        mDrawableEmpty = getResources().getDrawable(R.drawable.loading_empty);

        // The cast means the host context must be an Activity, since the button finishes it.
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)getContext()).finish();
            }
        });
        setVisibility(INVISIBLE);
    }

    /**
     * setDrawable and getDrawable point the base class's drawable access at the inner image;
     * getDrawable returns null if the layout lacks the image view.
     */
    @Override
    void setDrawable(Drawable drawable) {
        if (mImage != null) {
            mImage.setImageDrawable(drawable);
        }
    }

    @Override
    Drawable getDrawable() {
        return mImage == null ? null : mImage.getDrawable();
    }

    public void setLoading(int resId) {
        setLoading(getResources().getString(resId));
    }

    public void setLoading(String text) {
        switchDrawable(mDrawableLoading);
        if (mText != null) {
            mText.setText(text);
        }
        if (mButton != null) {
            mButton.setVisibility(GONE);
        }
        show();
    }

    /**
     * The no-argument setters fall back to the error_loading, error_network and error_empty
     * strings.
     */
    public void setLoading() {
        setLoading(R.string.error_loading);
    }

    public void setError() {
        setError(R.string.error_network);
    }

    public void setError(int resId) {
        setError(getResources().getString(resId));
    }

    public void setError(String text) {
        switchDrawable(mDrawableError);
        if (mText != null) {
            mText.setText(text);
        }
        if (mButton != null) {
            mButton.setVisibility(GONE);
        }
        show();
    }

    public void setEmpty() {
        setEmpty(false);
    }

    public void setEmpty(boolean needGoBack) {
        setEmpty(R.string.error_empty, needGoBack);
    }

    public void setEmpty(int resId, boolean needGoBack) {
        setEmpty(getResources().getString(resId), needGoBack);
    }

    public void setEmpty(String text, boolean needGoBack) {
        switchDrawable(mDrawableEmpty);
        if (mText != null) {
            mText.setText(text);
        }
        if (mButton != null) {
            // The back button appears only in the empty state and only when needGoBack is true;
            // loading and error always remove it with GONE.
            mButton.setVisibility(needGoBack ? VISIBLE : GONE);
        }
        show();
    }

    public void setHidden() {
        hide();
    }
}
