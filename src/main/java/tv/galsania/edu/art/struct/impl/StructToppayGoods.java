/*
 * Requests the goods info for one tvid, which is fixed at construction, and keeps the parsed
 * result in mBean.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructToppayGoods extends StructBase {


    @Override
    protected String getRequestUrl() {
        // The tvid given to the constructor is sent with the current session id.
        return CommonUtil.getTopPayGoodsUrl(mTvid, getSessionId());
    }

    @Override
    protected Class<?> getBeanClass() {
        return StructBean.class;
    }

    /**
     * Final and set only by the constructor, so a new instance is needed for another tvid.
     */
    private final String mTvid;

    public StructToppayGoods(String tvid) {
        mTvid = tvid;
    }


    @Override
    protected void onGetBean(BaseBean baseBean) {
        // mBean stays null until a response is parsed.
        mBean = (StructBean) baseBean;
    }

    public StructBean mBean;

    public class StructBean extends BaseBean {

        /**
         * tvid : tvid
         * goods_id : 6
         */

        public InfoBean info;



        public class InfoBean {
            public String tvid;
            /**
             * The goods id is kept as a string.
             */
            public String goods_id;

        }
    }
}
