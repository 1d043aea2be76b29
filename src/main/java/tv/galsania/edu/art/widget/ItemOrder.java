/*
 * Inflates the order row layout into a focusable RelativeLayout with a background and computed
 * padding.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import tv.galsania.edu.art.R;

public class ItemOrder extends RelativeLayout {
    public ItemOrder(Context context) {
        this(context, null);
    }

    public ItemOrder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemOrder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.item_order, this);
        setFocusable(true);
        setBackgroundResource(R.drawable.bg_order);
        int gap = getResources().getDimensionPixelOffset(R.dimen.gap_tiny);
        int leftRight = getResources().getDimensionPixelOffset(R.dimen.gap_mid);
        int topBottom = getResources().getDimensionPixelOffset(R.dimen.gap_small);
        // Each side gets the tiny gap plus its own spacing; with tiny 4, mid 16 and small 8 px,
        // that gives 20 left and right and 12 top and bottom.
        setPadding(gap + leftRight, gap + topBottom, gap + leftRight, gap + topBottom);
    }

    /**
     * Empty, so clearFocus on this row does nothing.
     */
    @Override
    public void clearFocus() {
    }
}
