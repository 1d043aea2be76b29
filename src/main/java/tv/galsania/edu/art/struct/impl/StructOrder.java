/*
 * Loads the user's orders page by page through the paged base class. getRequestUrl asks for the
 * next page with the session id, and the three getters read the order list and totals from the
 * parsed response. The status constants give numeric order states, and OrderBean holds a single
 * order's fields.
 */
package tv.galsania.edu.art.struct.impl;

import java.util.List;

import tv.galsania.edu.art.struct.base.PagesStructBase;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructOrder extends PagesStructBase {

    /**
     * Each constant is a distinct power of two, so no two share a bit; 0x10 is skipped.
     */
    public static final int Order_Init = 0x01;  //initialize successfully
    public static final int Order_Confirm = 0x02;   //confirm successfully
    public static final int Order_PAY_Success = 0x04;
    public static final int Order_Cancel = 0x20;
    public static final int Order_Pay_Failure = 0x08;


    @Override
    protected List<?> getList(BaseBean baseBean) {
        // Orders come from the top-level order_list field.
        return ((StructBean) baseBean).order_list;
    }

    @Override
    protected int getTotalPage(BaseBean baseBean) {
        // Total pages, read from the top-level total_pages field.
        return ((StructBean) baseBean).total_pages;
    }

    @Override
    protected int getTotalCount(BaseBean baseBean) {
        // Total orders, read from the top-level total_count field.
        return ((StructBean) baseBean).total_count;
    }

    @Override
    protected String getRequestUrl() {
        // The page sent is currentPage() + 1, with MAX_PAGE_COUNT items per page.
        return CommonUtil.getOrder(currentPage() + 1, MAX_PAGE_COUNT, getSessionId());
    }

    @Override
    protected Class<?> getBeanClass() {
        return StructBean.class;
    }

    public class StructBean extends BaseBean {


        public List<OrderBean> order_list;

        public int total_count;
        public int total_pages;

        public class OrderBean {

            public String order_id;
            public String order_creatime;
            public String order_price;
            public int order_goodsnum;
            public String course_url;
            /**
             * The status text and status code are both kept as strings; the code is separate from
             * the int constants above.
             */
            public String order_status;
            public String order_statuscode;
            public String picture;
            public String goods_name;
            public String goods_desc;

            /**
             * Parsed as an int, while the price and ids remain strings.
             */
            public int goods_type;
            public String tvname;

            public String tvid;

        }
    }
}
