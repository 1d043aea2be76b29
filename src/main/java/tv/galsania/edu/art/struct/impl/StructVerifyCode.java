/*
 * Requests a verification code for the phone number set through setPhone and keeps the plain
 * BaseBean response in mBean.
 */
package tv.galsania.edu.art.struct.impl;

import java.util.Random;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructVerifyCode extends StructBase {
	private int mSerialNum;
	private String mPhoneNum;
	
	public BaseBean mBean;
	
	public void setPhone(String phoneNum) {
		mPhoneNum = phoneNum;
	}
	
	@Override
	protected String getRequestUrl() {
		// nextInt(899999) yields 0 to 899998, so the serial is always a six-digit number from
		// 100000 to 999998. A new one is drawn each time the URL is built.
		mSerialNum = new Random().nextInt(899999) + 100000;
		return CommonUtil.getVerifyPhoneUrl(String.valueOf(mSerialNum), mPhoneNum, getSessionId());
	}

	@Override
	protected void onGetBean(BaseBean bean) {
		mBean = bean;
	}
}
