/*
 * Reports a play hit for the tvid given at construction, tagged with the current session id.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructAddPlayHit extends StructBase {
	public StructAddPlayHit(String tvid) {
		mTvid = tvid;
	}

	private String mTvid;

	@Override
	protected String getRequestUrl() {
		return CommonUtil.getAddPlayHitUrl(mTvid, getSessionId());
	}
}
