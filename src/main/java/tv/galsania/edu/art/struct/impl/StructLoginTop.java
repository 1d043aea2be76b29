/*
 * Logs in with an externally issued open id, together with optional phone and email, a timestamp
 * and a signature. setInfo fills these fields, and getRequestUrl passes them with the session id.
 * On success, the returned session and username are stored in DataStore as a phone login. Callers
 * must call setInfo before requesting.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.DataStore;

public class StructLoginTop extends StructBase {

    private String mOpenId;
    private String mNick;
    private String mPhone;
    private String mEmail;
    private String mSign;

    private static String TAG = StructLoginTop.class.getName();

    private long mTimeStamp;

    /**
     * The timestamp and signature are stored unchanged and forwarded as given.
     */
    public void setInfo(String openId, String phone, String email, long time_stamp, String sign) {
        mOpenId = openId;
        mSign = sign;
        // A phone value of the literal text "null" is treated as absent; for example, "null"
        // becomes null while "123" is kept.
        if (phone != null && phone.equals("null")) {
            phone = null;
        }
        mPhone = phone;
        // Same rule for email: the string "null" becomes a real null.
        if (email != null && email.equals("null")) {
            email = null;
        }
        mEmail = email;
        mTimeStamp = time_stamp;
    }

    @Override
    protected String getRequestUrl() {
        // mNick is included in the URL alongside the values set in setInfo.
        return CommonUtil.getLoginTopUrl(mOpenId, mPhone, mEmail, mNick, mTimeStamp, mSign, getSessionId());
    }

    public StructBean mBean = null;

    @Override
    protected void onGetBean(BaseBean baseBean) {
        mBean = (StructBean) baseBean;
    }

    @Override
    protected Class<?> getBeanClass() {
        return StructBean.class;
    }

    public class StructBean extends BaseBean {

        public String PHPSESSID;

        public class UserInfoBean {
            public String username;
            public String userid;
        }

        public UserInfoBean userinfo;
    }

    @Override
    protected void onResponseSuccess(BaseBean baseBean) {
        // Reads mBean from onGetBean; a response lacking userinfo throws here.
        DataStore.getInstance().putUserSessionId(mBean.PHPSESSID);
        DataStore.getInstance().putUsername(mBean.userinfo.username);
        DataStore.getInstance().putLoginType(DataStore.LOGIN_BY_PHONE);
    }
}
