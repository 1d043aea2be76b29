/*
 * Holds one in-memory copy of each shared data structure for the whole process. getInstance
 * creates the holder on first use, each getter creates its structure lazily on its first call and
 * then returns that same object, and clearAllData drops them all so the next getter call starts
 * from a fresh empty object. Nothing here is persisted.
 */
package tv.galsania.edu.art.util;

import tv.galsania.edu.art.struct.impl.StructConfig;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.struct.impl.StructLogout;
import tv.galsania.edu.art.struct.impl.StructRecent;
import tv.galsania.edu.art.struct.impl.StructSession;
import tv.galsania.edu.art.struct.impl.StructUserDetail;

public class GlobalData {

    private StructHome mStructHome;
    private StructUserDetail mStructUserDetail;
    private StructRecent mStructRecent;
    private StructLogout mStructLogout;
    private StructSession mStructSession;
    private StructConfig mStructConfig;

    private static GlobalData mData;

    public static GlobalData getInstance() {
        if (mData == null) {
            mData = new GlobalData();
        }
        return mData;
    }

    public StructConfig getStructConfig() {
        if (mStructConfig == null)
            mStructConfig = new StructConfig();
        return mStructConfig;
    }

    public StructHome getStructHome() {
        if (mStructHome == null)
            mStructHome = new StructHome();
        return mStructHome;
    }

    public StructRecent getStructRecent() {
        if (mStructRecent == null)
            mStructRecent = new StructRecent();
        return mStructRecent;
    }

    public StructSession getSessionInfo() {
        if (mStructSession == null)
            mStructSession = new StructSession();
        return mStructSession;
    }

    public StructUserDetail getUserDetail() {
        if (mStructUserDetail == null)
            mStructUserDetail = new StructUserDetail();
        return mStructUserDetail;
    }

    public StructLogout getStructLogout() {
        if (mStructLogout == null)
            mStructLogout = new StructLogout();
        return mStructLogout;
    }

    /**
     * Callers that still hold a structure keep the old object; only later getter calls see the new
     * ones.
     */
    public void clearAllData() {
        mStructHome = null;
        mStructUserDetail = null;
        mStructRecent = null;
        mStructLogout = null;
        mStructSession = null;
        mStructConfig = null;
    }
}
