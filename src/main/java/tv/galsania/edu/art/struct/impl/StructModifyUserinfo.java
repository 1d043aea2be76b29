/*
 * Sends a new nickname for the current session; setNick must be called before the request.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructModifyUserinfo extends StructBase {
    private String mNick;

    public void setNick(String nick) {
        mNick = nick;
    }

    @Override
    protected String getRequestUrl() {
        // The response is not kept, because no bean hook is overridden.
        return CommonUtil.getModifyUserinfo(mNick, getSessionId());
    }
}
