/*
 * Sends a username/password login request and, on success, stores the returned session and
 * username through DataStore as a phone login. setLoginInfo supplies the credentials that
 * getRequestUrl places in the URL, so it has to run before the request. The base class parses the
 * response into StructBean, hands it to onGetBean and then to onResponseSuccess. needLogin and
 * checkLogin let screens gate on login state and open LoginActivity when no user session is
 * stored.
 */
package tv.galsania.edu.art.struct.impl;

import android.content.Context;
import android.content.Intent;

import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.DataStore;

public class StructLogin extends StructBase {
    private String mUsername;
    private String mPassword;

    public void setLoginInfo(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    @Override
    protected String getRequestUrl() {
        // Both credentials are sent with the current session id; they stay null if setLoginInfo
        // was never called.
        return CommonUtil.getLoginUrl(mUsername, mPassword, getSessionId());
    }

    public StructBean mBean = null;

    @Override
    protected void onGetBean(BaseBean baseBean) {
        // Keeps the parsed response so onResponseSuccess and callers can read it.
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
        // Reads mBean rather than the argument, so a response without userinfo throws here.
        DataStore.getInstance().putUserSessionId(mBean.PHPSESSID);
        DataStore.getInstance().putUsername(mBean.userinfo.username);
        DataStore.getInstance().putLoginType(DataStore.LOGIN_BY_PHONE);
    }

    public boolean isLogging() {
        return getStatus() == StructStatusBase.Status.Status_Fetching;
    }

    public boolean needLogin() {
        // True only when no user session is stored and this struct is not currently fetching, so a
        // login already in flight does not count as needing one.
        return DataStore.getInstance().getUserSessionId() == null && getStatus() != StructStatusBase.Status.Status_Fetching;
    }

    /**
     * @return true if have logged
     */
    public boolean checkLogin(Context context) {
        // Three outcomes: no session and idle opens LoginActivity and returns false; a login still
        // fetching returns false; otherwise returns true.
        if (needLogin()) {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
        } else {
            return !isLogging();
        }
        return false;
    }
}
