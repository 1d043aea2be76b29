/*
 * Checks a phone number as a username for the current session. setPhone calls reset() before
 * storing the new number.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructCheckUsername extends StructBase {
	public void setPhone(String phone) {
		reset();
		mPhone = phone;
	}

	private String mPhone;

	@Override
	protected String getRequestUrl() {
		return CommonUtil.getCheckUsername(mPhone, getSessionId());
	}
}
