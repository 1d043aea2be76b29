/*
 * Requests card payment for one order and keeps the parsed result, which holds the amount paid.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructPayOrderCard extends StructBase {

    @Override
    protected String getRequestUrl() {
        // mOrderId is null unless setOrderId ran before the request.
        return CommonUtil.getPayOrderCardUrl(mOrderId, getSessionId());
    }

    @Override
    protected Class<?> getBeanClass() {
        return StructBean.class;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    private String mOrderId;

    public class StructBean extends BaseBean {
        /**
         * Parsed as a double from the response.
         */
        public double paymoney;
    }

    public StructBean mBean;

    @Override
    protected void onGetBean(BaseBean baseBean) {
        // mBean stays null until a response is parsed.
        mBean = (StructBean) baseBean;
    }
}
