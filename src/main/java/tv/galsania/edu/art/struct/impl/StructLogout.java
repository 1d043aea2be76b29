/*
 * Sends a logout request with the current session and clears the stored user session.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.DataStore;

public class StructLogout extends StructBase {

    @Override
    protected String getRequestUrl() {
        return CommonUtil.getLogoutUrl(getSessionId());
    }

    @Override
    public void request() {
        super.request();
        // Cleared as soon as super.request() returns, not when the response arrives.
        DataStore.getInstance().clearUserSessionId();
    }
}
