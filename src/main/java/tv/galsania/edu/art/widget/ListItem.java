package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;

import tv.galsania.edu.art.R;

/**
 * Grid tile of the list pages. It keeps BasicItem's image loading, since there is no list item
 * height dimension to resize to.
 */
public class ListItem extends BasicItem {

    public ListItem(Context context) {
        this(context, null);
    }

    public ListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_list;
    }
}
