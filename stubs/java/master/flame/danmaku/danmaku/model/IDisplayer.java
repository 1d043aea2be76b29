// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.IDisplayer (not served by any
// registry): the screen the items are laid out for.
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {
    int DANMAKU_STYLE_STROKEN = 2;

    float getDensity();

    int getWidth();
}
