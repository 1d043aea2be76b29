/*
 * Fetches the forecast courses for the session and keeps the StructBean reply in mBean. Each
 * CourseBean field holds a String value under a cf_ prefix.
 */
package tv.galsania.edu.art.struct.impl;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructForcast extends StructBase {
	@Override
	protected String getRequestUrl() {
		return CommonUtil.getUrlForecast(getSessionId());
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
		public class CourseBean{
			public String cf_id;
			public String cf_name;
			public String cf_intro;
			public String cf_time;
			public String cf_people;
			public String cf_teacher;
			public String cf_teacher_intro;
			public String cf_teacher_honor;
			public String cf_picture;
			public String cf_count;
		}
		/**
		 * Stays null until a reply has been cast into mBean, so callers must check mBean first.
		 */
		public List<CourseBean> courses;
	}
}
