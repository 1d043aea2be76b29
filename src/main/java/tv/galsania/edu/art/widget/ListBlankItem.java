/*
 * Inflates the blank list layout into a FrameLayout that cannot take focus and is padded equally
 * on every side by the normal gap.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.galsania.edu.art.R;

public class ListBlankItem extends FrameLayout {
    public ListBlankItem(Context context) {
        this(context, null);
    }

    public ListBlankItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListBlankItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.item_list_blank, this);
        // Not focusable, so directional navigation skips this filler item.
        setFocusable(false);
        int gap = getResources().getDimensionPixelOffset(R.dimen.gap_normal);
        setPadding(gap, gap, gap, gap);
    }
}
