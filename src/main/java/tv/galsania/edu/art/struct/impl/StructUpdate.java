/*
 * Fetches update information for the session and keeps the parsed response in mBean. Its data
 * holds the version name, version, forced version, description, path and channel, all as strings.
 * mBean stays null until onGetBean runs.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructUpdate extends StructBase {
	public StructBean mBean;

	public class StructBean extends BaseBean {
		public class DataBean {
			public String ver_name;
			public String version;
			public String ver_force_version;
			public String ver_desc;
			public String ver_path;
			public String ver_channel;
		} 
		public DataBean data;
	}
	
	@Override
	protected String getRequestUrl() {
		return CommonUtil.getUpdateUrl(getSessionId());
	}

	@Override
	protected Class<?> getBeanClass() {
		return StructBean.class;
	}

	@Override
	protected void onGetBean(BaseBean bean) {
		mBean = (StructBean)bean;
	}
}
