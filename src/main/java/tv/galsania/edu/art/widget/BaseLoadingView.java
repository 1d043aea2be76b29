package tv.galsania.edu.art.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import tv.galsania.edu.art.R;

/**
 * Base of state overlays that show one picture at a time; an AnimationDrawable picture runs only
 * while it is shown.
 */
public abstract class BaseLoadingView extends FrameLayout {

    public BaseLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    abstract void setDrawable(Drawable drawable);

    abstract Drawable getDrawable();

    /**
     * Stops the old picture's animation, puts the new picture in and starts its animation.
     */
    public void switchDrawable(Drawable drawable) {
        Drawable old = getDrawable();
        if (old instanceof AnimationDrawable) {
            ((AnimationDrawable) old).stop();
        }
        setDrawable(drawable);
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    /**
     * Makes the view visible, fading it in if it was hidden.
     */
    public void show() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in));
        }
    }

    /**
     * Hides the view and stops the picture's animation.
     */
    public void hide() {
        Drawable drawable = getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        setVisibility(INVISIBLE);
    }
}
