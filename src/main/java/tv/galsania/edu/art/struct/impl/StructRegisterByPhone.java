/*
 * Registers an account with phone, password and verification code. On success it stores the
 * returned session and username, so the new user is logged in as a phone login. setRegisterInfo
 * must run before the request, because getRequestUrl reads its three fields.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.DataStore;

public class StructRegisterByPhone extends StructBase {

    private String mPhone;
    private String mPassword;
    private String mVerify;

    public void setRegisterInfo(String phone, String password,String verify) {
        mPhone = phone;
        mPassword = password;
        mVerify = verify;
    }

    @Override
    protected String getRequestUrl() {
        // All three values go in the URL with the current session id; unset values are null.
        return CommonUtil.getRegisterPhoneUrl(mPhone, mPassword,mVerify, getSessionId());
    }

    public StructBean mBean = null;

    @Override
    protected void onGetBean(BaseBean baseBean) {
        // Keeps the parsed response for onResponseSuccess and for callers.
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
        // Registration success logs the user in at once by storing the new session id.
        DataStore.getInstance().putUserSessionId(mBean.PHPSESSID);
        // Reads userinfo without a null check, so a response without it throws.
        DataStore.getInstance().putUsername(mBean.userinfo.username);
        DataStore.getInstance().putLoginType(DataStore.LOGIN_BY_PHONE);
    }
}
