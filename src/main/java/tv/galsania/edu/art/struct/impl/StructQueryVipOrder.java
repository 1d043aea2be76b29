/*
 * Queries one VIP order's status by id and keeps the parsed status and description in mBean. The
 * request must follow a setId call.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructQueryVipOrder extends StructBase {
    private String mOrderId;

    public void setId(int orderId) {
        // The number is turned into its decimal string, so 7 becomes "7".
        mOrderId = String.valueOf(orderId);
    }

    public void setId(String orderId) {
        mOrderId = orderId;
    }

    @Override
    protected String getRequestUrl() {
        // Unlike StructQueryOrder, no session id is added here, so only the order id identifies
        // the request.
        return CommonUtil.getVipOrder(mOrderId);
    }

    @Override
    protected void onGetBean(BaseBean baseBean) {
        // mBean stays null until a response arrives.
        mBean = (StructBean) baseBean;
    }

    public StructBean mBean;

    @Override
    protected Class<?> getBeanClass() {
        return StructBean.class;
    }

    public class StructBean extends BaseBean {

        /**
         * order_status : 1
         * order_desc : 订单已确认，你可立即支付...
         */

        public DataBean data;

        public class DataBean {
            public String order_status;
            public String order_desc;
        }
    }
}
