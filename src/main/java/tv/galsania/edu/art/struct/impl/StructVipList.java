/*
 * Fetches the VIP package list from a fixed URL that carries no session id and stores the response
 * in mBean. Each DataBean holds one package's id, title, price, discount and related strings. The
 * bean itself also carries a picture, an activation flag with its text, and a protocol string.
 */
package tv.galsania.edu.art.struct.impl;

import java.util.ArrayList;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructVipList extends StructBase {
	public StructBean mBean;
	
	public class StructBean extends BaseBean {
		public class DataBean {
			public String ID;
			public String title;
			public String price;
			public String create_time;
			public String update_time;
			public String is_recommend;
			public String desc;
			public String num;
			public String discount;
		}
		public ArrayList<DataBean> list;
		
		public String pic;
		public boolean is_activation;
		public String activation;
		public String protocol;
	}
	
	@Override
	protected String getRequestUrl() {
		return CommonUtil.mVipList;
	}

	@Override
	protected void onGetBean(BaseBean bean) {
		mBean = (StructBean)bean;
	}

	@Override
	protected Class<?> getBeanClass() {
		return StructBean.class;
	}

}
