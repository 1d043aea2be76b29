/*
 * Loads notices page by page through the paged base class. The response is parsed into StructBean,
 * whose top-level fields give the notice list, the total pages and the total count to the base
 * class. Each NoticeBean is a single notice with its id, title, content, time and type.
 */
package tv.galsania.edu.art.struct.impl;

import java.util.List;

import tv.galsania.edu.art.struct.base.PagesStructBase;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructNotice extends PagesStructBase {
    @Override
    protected List<?> getList(BaseBean baseBean) {
        // The list sits directly in the response's data field, not under a nested object as in
        // StructMyCourse.
        return ((StructBean) baseBean).data;
    }

    @Override
    protected int getTotalPage(BaseBean baseBean) {
        // Taken from the top-level total_pages field.
        return ((StructBean) baseBean).total_pages;
    }

    @Override
    protected int getTotalCount(BaseBean baseBean) {
        // Taken from the top-level total_count field.
        return ((StructBean) baseBean).total_count;
    }

    @Override
    protected String getRequestUrl() {
        // Requests page currentPage() + 1, so page numbers sent to the server start at 1 when
        // currentPage() is 0.
        return CommonUtil.getNotice(currentPage() + 1, MAX_PAGE_COUNT, getSessionId());
    }

    public class StructBean extends BaseBean {

        public List<NoticeBean> data;

        public int total_count;
        public int total_pages;

        public class NoticeBean {

            /**
             * notice_id : 5
             * notice_title : 公告title
             * notice_content : 公告消息内容公告消息内容公告消息内容公告消息内容公告消息内容公告消息内容
             * notice_time : 08-18
             * notice_type : 1
             */

            public String notice_id;
            public String notice_title;
            public String notice_content;
            public String notice_time;
            /**
             * Only notice_type is parsed as an int; the id and time stay strings.
             */
            public int notice_type;
        }
    }

    @Override
    protected Class<?> getBeanClass() {
        return StructBean.class;
    }
}
