/*
 * Supplies a list fragment with the user's course videos: getStruct hands the base list the
 * StructMyCourse holder, refreshItem fills each ListItem from the VideoBean at that index, and
 * onEmpty shows the no-course notice.
 */
package tv.galsania.edu.art.fragment;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructMyCourse;
import tv.galsania.edu.art.widget.ListItem;

public class TabPersonalCourse extends BaseListFragment2 {
    StructMyCourse mStructMyCourse = new StructMyCourse();

    @Override
    void init() {
        super.init();
    }

    @Override
    protected void refreshItem(ListItem item, int position) {
        StructMyCourse.StructBean.DataBean.VideoBean bean = (StructMyCourse.StructBean.DataBean.VideoBean) mStructMyCourse.mList.get(position);
        // picture_color is read as bare hex digits, so "ff8800" gives 16746496; a non-hex string,
        // or eight digits above 7fffffff, throws NumberFormatException.
        item.setColor(Integer.valueOf(bean.picture_color, 16));
        item.setImage(bean.picture);
        item.setMidText(bean.video_name);
        item.setBasicInfo(bean.tvid, bean.video_name);
    }

    @Override
    StructBase getStruct() {
        return mStructMyCourse;
    }

    @Override
    protected void onEmpty() {
        mLoading.setEmpty(R.string.error_no_course, true);
    }
}
