/*
 * Inflates the message row layout into a focusable RelativeLayout with its own background.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import tv.galsania.edu.art.R;

public class ItemMessage extends RelativeLayout {
    public ItemMessage(Context context) {
        this(context, null);
    }

    public ItemMessage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemMessage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.item_message, this);
        setFocusable(true);
        setBackgroundResource(R.drawable.bg_message);
    }

    /**
     * Left empty, so calls to clearFocus on this row have no effect and it keeps its focus.
     */
    @Override
    public void clearFocus() {
    }
}
