// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.BaseDanmaku (not served by
// any registry): one barrage item with the fields the app fills in.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;

    public String text;
    public long time;
    public float textSize;
    public int textColor;
    public int textShadowColor;
    public Duration duration;
    private DanmakuTimer mTimer;

    public void setTimer(DanmakuTimer timer) {
        mTimer = timer;
    }
}
