/*
 * Pages through the favourites list. The paging base calls getList, getTotalPage and getTotalCount
 * on each parsed StructBean, and getRequestUrl asks for the page after currentPage() with
 * MAX_PAGE_COUNT items.
 */
package tv.galsania.edu.art.struct.impl;

import java.util.List;

import tv.galsania.edu.art.struct.base.PagesDeletableStruct;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructFavourite extends PagesDeletableStruct {

    /**
     * All three accessors dereference data without a check, so a reply without data throws
     * NullPointerException here.
     */
    @Override
    protected List<?> getList(BaseBean t) {
        return ((StructBean) t).data.videolist;
    }

    @Override
    protected int getTotalPage(BaseBean t) {
        return ((StructBean) t).data.maxpage;
    }

    @Override
    protected int getTotalCount(BaseBean t) {
        return ((StructBean) t).data.total_num;
    }

    @Override
    protected String getRequestUrl() {
        // The page number sent is currentPage() + 1. For example, a currentPage() of 0 requests
        // page 1, and a currentPage() of 2 requests page 3.
        return CommonUtil.getCollectCourse(currentPage() + 1, MAX_PAGE_COUNT, getSessionId());
    }

    @Override
    protected Class<?> getBeanClass() {
        return StructBean.class;
    }

    public class StructBean extends BaseBean {


        public class DataBean {

            public class VideoBean {
                public String update_time;
                public String course_id;
                public String course_name;
                public String total_episode;
                public int update_episode;
                public String teacher_id;
                public String teacher_name;
                public int score;
                public String picture;
                public String picture_color;
                public String introduction;
                public int index;
            }

            public List<VideoBean> videolist;
            public int total_num;
            public int maxpage;
        }

        public DataBean data;
    }
}
