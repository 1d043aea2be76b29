// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.DanmakuTimer (not served by
// any registry). The app uses it as a type only; the clock itself is kept by DanmakuSurfaceView.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
}
