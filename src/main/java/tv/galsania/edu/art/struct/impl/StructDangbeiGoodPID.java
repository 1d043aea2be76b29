/*
 * Requests the goods, order and course ids for the course id passed to setParams. The reply's data
 * carries them as Strings.
 */
package tv.galsania.edu.art.struct.impl;

import android.util.Log;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructDangbeiGoodPID extends StructBase {
    public void setParams(String id) {
        mId = id;
    }

    public String mId;


    @Override
    protected String getRequestUrl() {
        // Logs the id at info level each time the URL is built, before the URL builder is called.
        Log.i("StructDangbeiGoodPID", "id " + mId);
        return CommonUtil.getDangbeiCoursePIDUrl(mId, getSessionId());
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
        public class DataBean {
            public String goods_id;
            public String order_id;
            public String course_id;
        }

        public DataBean data;
    }
}
