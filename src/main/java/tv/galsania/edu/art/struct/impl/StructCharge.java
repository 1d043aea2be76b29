/*
 * Requests a charge order for an amount, with a boolean flag fixed at construction. The reply's
 * data holds a qrcode and an order_id.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructCharge extends StructBase {
	private int mAmount;
	private boolean mByWeixin;

	public StructCharge(boolean byWeixin) {
		mByWeixin = byWeixin;
	}

	/**
	 * Calls reset() only when the amount actually changes. For example, setAmount(50) twice in a
	 * row calls reset() once, while a first call of setAmount(0) on a new instance calls it never,
	 * because mAmount already defaults to 0.
	 */
	public void setAmount(int amount) {
		if (mAmount != amount) {
			mAmount = amount;
			reset();
		}
	}

	/** The amount of the order this struct requests or holds. */
	public int getAmount() {
		return mAmount;
	}

	@Override
	protected String getRequestUrl() {
		return CommonUtil.getChargeUrl(mAmount, mByWeixin, getSessionId());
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
		public class DataBean{
			public String qrcode;
			public int order_id;
		}
		public DataBean data;
	}
}
