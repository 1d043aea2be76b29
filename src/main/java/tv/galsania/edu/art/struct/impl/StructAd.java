/*
 * Builds the session-scoped ad request URL and keeps the reply in mBean as a StructBean, whose
 * data.url carries the single returned address.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructAd extends StructBase {
	@Override
	protected String getRequestUrl() {
		return CommonUtil.getAdUrl(getSessionId());
	}

	@Override
	protected Class<?> getBeanClass(){
		return StructBean.class;
	}
	
	public StructBean mBean;
	@Override
	protected void onGetBean(BaseBean t) {
		mBean = (StructBean)t;
	}
	

	public class StructBean extends BaseBean {
		public class StructData{
			public String url;
		}
		public StructData data;
	}
}
