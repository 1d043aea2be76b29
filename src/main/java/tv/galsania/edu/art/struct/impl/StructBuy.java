/*
 * Builds a purchase or repay request, chosen by the type passed at construction, with an optional
 * deduction set through setDeduct. The reply's data holds a qrcode and an order_id.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructBuy extends StructBase {
	public static final int TYPE_BUY = 0;
	public static final int TYPE_REPAY = 1;
	private int mType;
	private boolean mByWeixin;
	private String mId;

	public StructBuy(int type, String id, boolean byWeixin) {
		mType = type;
		mByWeixin = byWeixin;
		mId = id;
	}

	@Override
	protected String getRequestUrl() {
		// TYPE_BUY (0) picks the buy URL and TYPE_REPAY (1) the repay URL. Any other type, such as
		// 2, makes this return null, so no URL is produced.
		if (mType == TYPE_BUY) {
			return CommonUtil.getBuyUrl(mId, mDeduct, mByWeixin, getSessionId());
		}else if(mType == TYPE_REPAY){
			return CommonUtil.getRepayUrl(mId, mDeduct, mByWeixin, getSessionId());
		}else{
			return null;
		}
	}

	/**
	 * Defaults to 0.0 until setDeduct is called, and it is read only when the URL is built, so
	 * call setDeduct first.
	 */
	private double mDeduct;
	public void setDeduct(double deduct) {
		mDeduct = deduct;
	}

	public StructBean mBean;
	@Override
	protected void onGetBean(BaseBean t) {
		mBean = (StructBean)t;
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
