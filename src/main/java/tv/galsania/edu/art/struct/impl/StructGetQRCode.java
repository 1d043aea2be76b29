/*
 * Requests a QR code for the id, with a boolean flag given at construction. Its bean names the
 * payload datas, not the data field of the matching beans in StructBuy and StructCharge.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructGetQRCode extends StructBase {

	private String id;

	private boolean byWeixin;

	public StructGetQRCode(String id, boolean byWeixin) {
		this.id = id;
		this.byWeixin = byWeixin;
	}

	@Override
	protected String getRequestUrl() {
		return CommonUtil.getQRCodeUrl(this.id, this.byWeixin, getSessionId());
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
		/**
		 * The qrcode and order_id are read from datas.
		 */
		public DataBean datas;
	}
}
