/*
 * Fetches barrage entries for one id between start and end, both passed through unchanged. The
 * reply is cast to StructBean, and its list holds each entry's content, post_id and ts.
 */
package tv.galsania.edu.art.struct.impl;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructBarrage extends StructBase {
    private int mStart;
    private int mEnd;
    private String mId;

    /**
     * Must precede the request; without it mId is null and start and end are 0.
     */
    public void setContent(String id, int start, int end) {
        mId = id;
        mStart = start;
        mEnd = end;
    }

    @Override
    protected String getRequestUrl() {
        return CommonUtil.getBarrageUrl(mId, mStart, mEnd, getSessionId());
    }

    public StructBean mBean;

    @Override
    protected Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    protected void onGetBean(BaseBean t) {
        mBean = (StructBean) t;
    }

    /**
     * Static nesting lets a bean and its ItemBean be created without an enclosing StructBarrage
     * instance.
     */
    public static class StructBean extends BaseBean {
        public List<ItemBean> list;

        public static class ItemBean {
            public String content;
            public int post_id;
            public int ts;
        }
    }
}
