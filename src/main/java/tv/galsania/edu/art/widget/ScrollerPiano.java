/*
 * Fills a course scroller with the piano list from the shared home data. It reports zero items
 * until that data is new, and each row is filled from the list entry at the same position.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import tv.galsania.edu.art.struct.impl.StructHome;

public class ScrollerPiano extends ScrollerCourse {

    public ScrollerPiano(Context context) {
        super(context);
    }

    public ScrollerPiano(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollerPiano(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected int getItemCount() {
        int count = 0;
        // Until the home data is new the count stays 0, so refreshItem is not reached for missing
        // entries.
        if (mStructHome.isNew()) {
            List<StructHome.StructBean.TypeBean.ItemBean> list = mStructHome.getPianoList();
            count = list.size();
        }
        return count;
    }
    
    @Override
    protected void refreshItem(ListItem item, int position) {
        List<StructHome.StructBean.TypeBean.ItemBean> list = mStructHome.getPianoList();
        StructHome.StructBean.TypeBean.ItemBean bean = list.get(position);
        // The colour is parsed as hex, so "00FF00" gives 65280. The discount is divided with
        // integer division, so "75" gives 7, and a non-numeric string throws
        // NumberFormatException.
        item.setColor(Integer.valueOf(bean.picture_color, 16));
        item.setImage(bean.picture);
        item.setDiscount(Integer.valueOf(bean.discount) / 10);
        item.setMidText(bean.name);
        item.setBasicInfo(bean.tvid, bean.name);
    }
}
