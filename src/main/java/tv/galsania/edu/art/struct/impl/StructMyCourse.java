/*
 * Loads the user's courses one page at a time through the paged base class. The constructor flag
 * chooses between two endpoints. Each response is parsed into StructBean, and the three getters
 * give the base class the page's video list, the total page count and the total item count. The
 * nested VideoBean fields mirror one course entry in the response.
 */
package tv.galsania.edu.art.struct.impl;

import java.util.List;

import tv.galsania.edu.art.struct.base.PagesStructBase;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructMyCourse extends PagesStructBase {

    /**
     * Stays false with the no-argument constructor, so the regular endpoint is used.
     */
    private boolean mIsLarge;

    public StructMyCourse(boolean isLarge) {
        super();
        mIsLarge = isLarge;
    }
    public StructMyCourse() {
        super();
    }

    @Override
    protected List<?> getList(BaseBean baseBean) {
        // A response without data throws here, since data is dereferenced directly.
        return ((StructBean) baseBean).data.videolist;
    }

    @Override
    protected int getTotalPage(BaseBean baseBean) {
        // Maximum page number reported by the server; the base class uses it to know when paging
        // ends.
        return ((StructBean) baseBean).data.maxpage;
    }

    @Override
    protected int getTotalCount(BaseBean baseBean) {
        // Total number of courses across all pages, not the size of this page.
        return ((StructBean) baseBean).data.total_num;
    }

    @Override
    protected String getRequestUrl() {
        if(mIsLarge){
            // The page sent is one above currentPage(), so a currentPage() of 0 requests page 1,
            // with MAX_PAGE_COUNT items per page.
            return CommonUtil.getMyCourseLarge(currentPage() + 1, MAX_PAGE_COUNT, getSessionId());
        }else{
            return CommonUtil.getMyCourse(currentPage() + 1, MAX_PAGE_COUNT, getSessionId());
        }
    }

    @Override
    protected Class<?> getBeanClass() {
        return StructBean.class;
    }

    public class StructBean extends BaseBean {

        public DataBean data;

        public class DataBean {

            public int total_num;
            public int maxpage;

            public List<VideoBean> videolist;

            public class VideoBean {

                public String introduction;
                public String score;
                public String update_episode;
                public String video_name;
                public String picture;
                public int index;
                /**
                 * Parsed as a double, unlike most fields here, which are strings.
                 */
                public double learn_progress;
                public String teacher_name;
                public String teacher_id;
                public String tvid;
                public String total_episode;
                public String update_time;

                /**
                 * Colour value kept as a string exactly as the server returns it.
                 */
                public String picture_color;
            }
        }
    }
}
