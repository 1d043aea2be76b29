/*
 * Reports playback progress for one video of a course. The constructor stores all five values, and
 * getRequestUrl passes them to CommonUtil with the session id.
 */
package tv.galsania.edu.art.struct.impl;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructAddPlayTime extends StructBase {
    /**
     * The order here, with duration before play_position, matches the URL builder's order;
     * swapping two int arguments would still compile.
     */
    public StructAddPlayTime(String tvid, String vid, int duration, int play_position,
                             int watch_time_section) {
        mTvid = tvid;
        mVid = vid;
        mPlayPosition = play_position;
        mWatchTimeSection = watch_time_section;
        mDuration = duration;
    }

    private String mTvid;
    private String mVid;
    private int mDuration;
    private int mPlayPosition;
    private int mWatchTimeSection;

    @Override
    protected String getRequestUrl() {
        return CommonUtil.getAddPlayTimeUrl(mTvid, mVid,mDuration, mPlayPosition,
                mWatchTimeSection, getSessionId());
    }

}
