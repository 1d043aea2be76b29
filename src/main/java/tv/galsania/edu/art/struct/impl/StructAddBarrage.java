/*
 * Posts one barrage entry: setContent stores the target id, text and int ts, and getRequestUrl
 * sends them with the session id. The untyped BaseBean reply is kept in mBean.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructAddBarrage extends StructBase {
	private String mId;

	/**
	 * Call before the request is built; otherwise the URL gets null id and content and a ts of 0.
	 */
	public void setContent(String id, String content, int ts) {
		mId = id;
		mContent = content;
		mTime = ts;
	}

	private String mContent;
	private int mTime;

	@Override
	protected String getRequestUrl() {
		return CommonUtil.getAddBarrageUrl(mId, mContent, mTime, getSessionId());
	}

	public BaseBean mBean;
	@Override
	protected void onGetBean(BaseBean t) {
		mBean = t;
	}
}
