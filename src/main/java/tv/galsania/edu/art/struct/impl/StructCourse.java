/*
 * Fetches course detail for the id given at construction. The reply is kept in mBean as a
 * StructBean, whose data holds the course info, its video_list and the relative courses.
 * StructCourse and every nested bean implement Serializable, each with an explicit
 * serialVersionUID.
 */
package tv.galsania.edu.art.struct.impl;

import java.io.Serializable;
import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructCourse extends StructBase implements Serializable {
	/**
	 * Java serialization compares this value when reading an object back; if it differs from the
	 * stored stream's value, reading throws InvalidClassException.
	 */
	private static final long serialVersionUID = 7170259067794860114L;
	private String mId;

	public StructCourse(String id) {
		mId = id;
	}

	@Override
	protected String getRequestUrl() {
		return CommonUtil.getUrlCourseDetail(mId, getSessionId());
	}

	@Override
	protected Class<?> getBeanClass() {
		return StructBean.class;
	}

	public StructBean mBean;

	@Override
	protected void onGetBean(BaseBean t) {
		mBean = (StructBean) t;
	}

	/**
	 * Each nested class carries its own serialVersionUID, because Java checks each serializable
	 * class separately.
	 */
	public static class StructBean extends BaseBean implements Serializable {
		private static final long serialVersionUID = 8592581520235264531L;

		public static class DataBean implements Serializable {

			private static final long serialVersionUID = -2842662580994689029L;

			public static class VideoBean implements Serializable {
				private static final long serialVersionUID = -6989332767632300548L;
				public int if_free;
				public String video_id;
				public String name;
				public int duration;
				public String url;
				public String picture_color;
				public String picture;
				public int learn_progress;
				public int need_login;
				public String curr_episode;
				public boolean is_new;
			}

			public static class InfoBean implements Serializable {
				private static final long serialVersionUID = -540788336590661810L;

				/**
				 * Unlike its siblings, this class is an inner, non-static class, so each instance
				 * holds an implicit reference to an enclosing InfoBean, which is written along
				 * with it when serialized.
				 */
				public class LastWatchInfoBean implements Serializable{
					private static final long serialVersionUID = -6725102371679567442L;
					public String vid;
					public int timesec;
					public String watchtime;
				}

				public String tvid;
				public String name;
				public String total;
				public String discount;
				public String watchers;
				public String teacher_id;
				public String teacher_name;
				public String picture_color;
				public int learn_progress;
				public int update_episode;
				public String update_time;
				public String price;
				public String teacher_intro;
				public String when_to_play;
				public String total_episode;
				public boolean has_collected;
				public LastWatchInfoBean last_watch_info;
				public int score;
				public int course_type;
				public String picture;
				public int num_pay;
				public String introduction;
				public int has_pay;
				public String for_crowd;
				public String online_time;
				public boolean is_test;
			}

			public static class RelativeBean implements Serializable{
				private static final long serialVersionUID = -3347586259235098693L;
				public String tvid;
				public String picture;
				public String name;
				public String watchers;
				public String picture_color;
				public int score;
			}

			/**
			 * info holds the course itself, video_list its episodes in the reply's order, and
			 * relative the other course summaries sent with it.
			 */
			public InfoBean info;
			public List<VideoBean> video_list;
			public List<RelativeBean> relative;
		}

		public DataBean data;
	}
}
