/*
 * Creates an order for the tvid given at construction, using the session id. The reply is parsed
 * as a StructBean and kept in mBean, where orderinfo holds the created order's fields.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructAddOrderCard extends StructBase {
	public StructAddOrderCard(String tvid) {
		mTvid = tvid;
	}

	private String mTvid;

	@Override
	protected String getRequestUrl() {
		return CommonUtil.getAddOrderCardUrl(mTvid, getSessionId());
	}

	@Override
	protected Class<?> getBeanClass() {
		return StructBean.class;
	}

	public StructBean mBean;

	@Override
	protected void onGetBean(BaseBean t) {
		// The cast assumes t was built from the class getBeanClass() returns; a bean of any other
		// type throws ClassCastException.
		mBean = (StructBean) t;
	}

	public class StructBean extends BaseBean {
		public class OrderBean{
			public String tvid;
			public String price;
			public String buyer_id;
			public String goods_id;
			public String order_id;
			public String comefrom;
			public int quantity;
		}

		public OrderBean orderinfo;
	}
}
