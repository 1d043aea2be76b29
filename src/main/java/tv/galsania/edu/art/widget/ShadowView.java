package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.util.UnitTransitionUtil;

/**
 * Base of the focusable TV tiles: focusable, with the focus frame ph_focus as background and a
 * small padding so the frame is drawn around the content rather than over it.
 */
public class ShadowView extends FrameLayout {

    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setBackgroundResource(R.drawable.ph_focus);
        int padding = UnitTransitionUtil.dip2px(context, 4);
        setPadding(padding, padding, padding, padding);
    }
}
