// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.IDanmakus (not served by any
// registry): a list of barrage items.
package master.flame.danmaku.danmaku.model;

import java.util.List;

public interface IDanmakus {
    void addItem(BaseDanmaku item);

    List<BaseDanmaku> getItems();
}
