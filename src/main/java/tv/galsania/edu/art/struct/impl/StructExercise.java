/*
 * Fetches exercise questions for a tvid and vid pair. The reply's list holds each question with
 * its answer options and its right_answer entries.
 */
package tv.galsania.edu.art.struct.impl;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructExercise extends StructBase {
    public StructExercise() {
    }

    public String mTvid;
    public String mVid;

    /**
     * reset() runs after both ids are stored, so the next request sees the new pair together.
     */
    public void setParams(String tvid, String vid) {
        mTvid = tvid;
        mVid = vid;
        reset();
    }

    @Override
    protected String getRequestUrl() {
        return CommonUtil.getExerciseUrl(mTvid, mVid, getSessionId());
    }

    public StructBean mBean;

    @Override
    protected void onGetBean(BaseBean t) {
        mBean = (StructBean) t;
    }

    @Override
    protected Class<?> getBeanClass() {
        return StructBean.class;
    }

    public class StructBean extends BaseBean {
        /**
         * answer and right_answer are both string lists, so a question can have more than one
         * right answer.
         */
        public class ItemBean{
            public String id;
            public String tvid;
            public String question;
            public List<String> answer;
            public List<String> right_answer;
            public String time;
        }

        public List<ItemBean> list;
    }
}
