/*
 * Adds the course with the constructor's id to favourites for the current session and keeps the
 * plain BaseBean reply in mBean.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructAddFavourite extends StructBase {
	public StructAddFavourite(String id) {
		mId = id;
	}

	private String mId;

	@Override
	protected String getRequestUrl() {
		return CommonUtil.getAddCollectCourseUrl(mId, getSessionId());
	}

	public BaseBean mBean;

	@Override
	protected void onGetBean(BaseBean t) {
		mBean = t;
	}
}
