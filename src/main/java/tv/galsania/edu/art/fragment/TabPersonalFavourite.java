/*
 * Supplies a list fragment with the user's favourites: getStruct hands the base list the
 * StructFavourite holder, refreshItem fills each ListItem from the VideoBean at that index, and
 * onEmpty shows the no-favourite notice.
 */
package tv.galsania.edu.art.fragment;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructFavourite;
import tv.galsania.edu.art.widget.ListItem;

public class TabPersonalFavourite extends BaseListFragment2 {
    StructFavourite mStructFavourite = new StructFavourite();

    @Override
    void init() {
        super.init();
    }

    @Override
    protected void refreshItem(ListItem item, int position) {
        StructFavourite.StructBean.DataBean.VideoBean bean = (StructFavourite.StructBean.DataBean.VideoBean) mStructFavourite.mList.get(position);
        // Hex without prefix, so "336699" gives 3368601; non-hex text throws
        // NumberFormatException.
        item.setColor(Integer.valueOf(bean.picture_color, 16));
        item.setImage(bean.picture);
        // Unlike the course tab, rows are labelled and identified by the course fields, not the
        // video ones.
        item.setMidText(bean.course_name);
        item.setBasicInfo(bean.course_id, bean.course_name);
    }

    @Override
    StructBase getStruct() {
        return mStructFavourite;
    }

    @Override
    protected void onEmpty() {
        mLoading.setEmpty(R.string.error_no_favourite, true);
    }
}
