// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.Duration (not served by any
// registry): how long an item stays on screen, in milliseconds.
package master.flame.danmaku.danmaku.model;

public class Duration {
    public final long value;

    public Duration(long value) {
        this.value = value;
    }
}
