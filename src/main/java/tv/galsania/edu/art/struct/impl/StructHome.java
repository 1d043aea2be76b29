/*
 * Fetches the home page lists and notes the time each reply arrives. Typed accessors return a
 * section by its type_id: 100 for subscribe, 0 for limited, 10016 for piano and 1 for other.
 * setTimer passes that arrival time to a CountDownService. When the service accepts it, old timers
 * are cancelled and one timer starts per qualifying limited item.
 */
package tv.galsania.edu.art.struct.impl;

import java.util.List;

import tv.galsania.edu.art.service.CountDownService;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructHome extends StructBase {
	@Override
	protected String getRequestUrl() {
		return CommonUtil.getHomeUrl(getSessionId());
	}

	@Override
	protected Class<?> getBeanClass(){
		return StructBean.class;
	}
	
	public StructBean mBean;
	@Override
	protected void onGetBean(BaseBean t) {
		mBean = (StructBean)t;
		// The time is taken when the reply is handled, so getTimeStamp returns 0 until the first
		// reply arrives.
		mTimeStamp = System.currentTimeMillis();
	}


	private long mTimeStamp;
	public long getTimeStamp(){
		return mTimeStamp;
	}


	/**
	 * Scans type_list in order and returns the first section whose type_id matches, skipping null
	 * entries. It returns null when mBean or type_list is null or no section matches.
	 */
	private List<StructBean.TypeBean.ItemBean> getTypeList(int type) {
		if (mBean != null) {
			for (int i = 0; mBean.type_list != null && i < mBean.type_list.size(); i++) {
				StructBean.TypeBean type_bean = mBean.type_list.get(i);
				if (type_bean != null && type_bean.type_id == type) {
					return type_bean.list;
				}
			}
		}
		return null;
	}

	public List<StructBean.TypeBean.ItemBean> getSubscribeList() {
		return getTypeList(100);
	}

	public List<StructBean.TypeBean.ItemBean> getLimitedList() {
		return getTypeList(0);
	}

	public List<StructBean.TypeBean.ItemBean> getPianoList() {
		return getTypeList(10016);
	}

	public List<StructBean.TypeBean.ItemBean> getOtherList() {
		return getTypeList(1);
	}


	public void setTimer(CountDownService service){
		if(service != null){
			// Timers are rebuilt only when setTimeStamp returns true for this reply's timestamp;
			// on false, the existing timers are left as they are.
			if(service.setTimeStamp(getTimeStamp())){
				// 先清除旧的
				service.cancelAll();

				List<StructBean.TypeBean.ItemBean> limitedList = getLimitedList();
				for(int i=0; limitedList != null && i<limitedList.size(); i++){
					StructBean.TypeBean.ItemBean bean = limitedList.get(i);
					// The timer key is the item's index i in the limited list. Integer.parseInt
					// throws NumberFormatException on a null or non-numeric discount. For example,
					// a discount of "80" with a timesec_expired of 3600 adds a timer, while "100"
					// or a timesec_expired of 0 skips the item.
					if(bean.timesec_expired != 0 && Integer.parseInt(bean.discount) < 100){
						// 1.没有超时,
						// 2.有限次课程打过折
						service.addTimer(i, bean.timesec_expired);
					}
				}
			}
		}
	}


	public static class StructBean extends BaseBean {
		public static class TypeBean{
			public static class ItemBean{
				public boolean over;
				public String name;
				public String online_time;
				public String picture_color;
				public String tvid;
				public String discount;
				public int is_forenotice;
				public String picture;
				public String total_eposide;
				public String num_pay;
				public String supervise;
				public String teacher_id;
				public double price;
				public long timesec_expired;
				public long current_remain;
				public int buyinfo;
				public String original_price;
				public String teacher_name;
				public String num_watch;
				public String level;
			}
			public int type_id;
			public String name;
			public List<ItemBean> list;
		}

		public List<TypeBean> type_list;

	}
}
