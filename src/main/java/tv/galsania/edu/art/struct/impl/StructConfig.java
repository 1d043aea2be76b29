/*
 * Fetches the app config for the session. The reply holds an info object whose nested andriod
 * field carries an int open_exercise value.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructConfig extends StructBase {
	@Override
	protected String getRequestUrl() {
		return CommonUtil.getConfigUrl(getSessionId());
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
		public class InfoBean{
			public class AndroidBean{
				public int open_exercise;
			}
			/**
			 * The field is spelled andriod, and that spelling is the name the response data must
			 * match.
			 */
			public AndroidBean andriod;
		}
		public InfoBean info;
	}
}
