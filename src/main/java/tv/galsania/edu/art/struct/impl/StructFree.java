/*
 * Fetches one free id without a session id, the only struct here whose URL omits it.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.DataStore;

public class StructFree extends StructBase {
	@Override
	protected String getRequestUrl() {
		return CommonUtil.getFreeUrl();
	}

	@Override
	protected Class<?> getBeanClass(){
		return StructBean.class;
	}

	public StructBean mBean;
	@Override
	protected void onGetBean(BaseBean t) {
		mBean = (StructBean) t;
		// Stores the int right away in the DataStore singleton, so other code can read it without
		// holding this struct.
		DataStore.getInstance().putFreeId(mBean.datas);
	}
	

	public class StructBean extends BaseBean {
		public int datas;
	}
}
