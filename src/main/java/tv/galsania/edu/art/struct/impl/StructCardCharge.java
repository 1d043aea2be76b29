/*
 * Charges a card by id and password for the current session. The StructBean reply's data.money is
 * a String.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructCardCharge extends StructBase {
	/**
	 * Both values must be set before the URL is built; otherwise nulls go into it.
	 */
	public void setParams(String id, String pwd) {
		mId = id;
		mPwd = pwd;
	}

	private String mId;
	private String mPwd;

	@Override
	protected String getRequestUrl() {
		return CommonUtil.getCardChargeUrl(mId, mPwd, getSessionId());
	}

	public StructBean mBean;

	@Override
	protected Class<?> getBeanClass() {
		return StructBean.class;
	}

	@Override
	protected void onGetBean(BaseBean t) {
		mBean = (StructBean) t;
	}

	public class StructBean extends BaseBean {

		public class DataBean{
			public String money;
		}
		public DataBean data;
	}
}
