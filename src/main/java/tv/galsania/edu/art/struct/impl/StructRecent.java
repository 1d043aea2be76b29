/*
 * Fetches, for the current session, the user's most recent course and a recommended course in one
 * request. The response is parsed into StructBean, and onGetBean keeps it in mBean.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructRecent extends StructBase {
    @Override
    protected String getRequestUrl() {
        // Only the session id is sent, so the result depends on which user that session belongs
        // to.
        return CommonUtil.getRecentUrl(getSessionId());
    }

    @Override
    protected Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    protected void onGetBean(BaseBean baseBean) {
        mBean = (StructBean) baseBean;
    }

    public StructBean mBean;

    public class StructBean extends BaseBean {

        /**
         * Either object can be absent in the response; callers should check for null before
         * reading it.
         */
        public MyCourseBean mycourse_info;

        public RecommendBean recommend_course;

        public class MyCourseBean {

            public String video_name;
            public String video_episode;
            public String picture;
            /**
             * Parsed as an int; its unit is not shown here.
             */
            public int watchtime;
            public String picture_color;

            public int vid;
            public String tvid;
            public String name;
        }

        public class RecommendBean {
            /**
             * Here the episode counts are ints, while StructMyCourse keeps them as strings.
             */
            public int total_episode;
            public String name;
            public String picture;
            public String picture_color;
            public int update_episode;
            public String tvid;
        }
    }
}
