// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig
// (not served by any registry). Nothing is drawn here, so the style is only kept.
package master.flame.danmaku.danmaku.model.android;

public class DanmakuGlobalConfig {
    public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

    private int mStyle;
    private float[] mStyleValues;

    public DanmakuGlobalConfig setDanmakuStyle(int style, float... values) {
        mStyle = style;
        mStyleValues = values;
        return this;
    }
}
