/*
 * Removes the course with the constructor's id from favourites for the current session.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructDelFavourite extends StructBase {

	public StructDelFavourite(String id) {
		mId = id;
	}

	private String mId;

	@Override
	protected String getRequestUrl() {
		return CommonUtil.getDelCollectCourseUrl(mId, getSessionId());
	}
}
