/*
 * Requests a top-pay order for a tvid and an opaque param string, and keeps the StructBean reply,
 * with its qrcode and order_id, in mBean.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructAddOrderToppay extends StructBase {
    public StructAddOrderToppay() {
    }

    private String mTvid;
    private String mParam;

    /**
     * Must be called before the URL is built: the no-argument constructor leaves both values null,
     * and they go into the URL unchanged.
     */
    public void setParams(String tvid, String param) {
        mTvid = tvid;
        mParam = param;
    }

    @Override
    protected String getRequestUrl() {
        return CommonUtil.getAddOrderToppayUrl(mTvid, mParam, getSessionId());
    }

    @Override
    protected Class<?> getBeanClass() {
        return StructBean.class;
    }

    public StructBean mBean;

    @Override
    protected void onGetBean(BaseBean t) {
        mBean = (StructBean) t;
    }

    public class StructBean extends BaseBean {
        public class DataBean{
            public String qrcode;
            public int order_id;
        }
        public DataBean data;
    }
}
