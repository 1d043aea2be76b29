/*
 * Requests user data from the VIP-time URL for the session. The response has the same shape as the
 * user-detail profile, including nickname, VIP state, VIP end time and level. The parsed bean is
 * kept in mBean, and on success the nickname from mBean.data is written to DataStore.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.DataStore;

public class StructUserVipTime extends StructBase{

	public StructBean mBean;
	
	public class StructBean extends BaseBean {
		public class DataBean {
			public String username;
			public String nick;
			public String phone;
			public String sex;
			public String card;
			public String money;
			public int score;
			public String picture;
			public int vipstate;
			public String reg_time;
			public String last_logintime;
			public String vip_endtime;
			public String watch_time;
			public String watch_course_num;
			public int level;
			public String level_desc;
			public double uplevel_need;
		}
		public DataBean data;
	}

	@Override
	protected String getRequestUrl() {
		return CommonUtil.getVipTime(getSessionId());
	}

	@Override
	protected void onGetBean(BaseBean bean) {
		mBean = (StructBean)bean;
	}
	
	@Override
	protected void onResponseSuccess(BaseBean bean) {
		// Takes the nickname from the mBean stored by onGetBean for this response, so mBean.data
		// must be present.
		DataStore.getInstance().putNickname(mBean.data.nick);
	}

	@Override
	protected Class<?> getBeanClass() {
		return StructBean.class;
	}
}
