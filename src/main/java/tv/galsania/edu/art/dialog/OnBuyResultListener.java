/*
 * Callback for a purchase: onSuccess carries the queried order and pay type, and onCancel carries
 * a message.
 */
package tv.galsania.edu.art.dialog;

import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.umeng.StatisticHelper;

/**
 * 功能描述：购买结果回调接口
 */
public interface OnBuyResultListener {
	void onSuccess(StructQueryOrder struct, StatisticHelper.PayType payType);

	void onCancel(String message);
}
