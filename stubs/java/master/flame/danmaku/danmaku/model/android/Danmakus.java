// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.android.Danmakus (not served
// by any registry): the list a parser fills.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

public class Danmakus implements IDanmakus {
    private final List<BaseDanmaku> mItems = new ArrayList<BaseDanmaku>();

    @Override
    public void addItem(BaseDanmaku item) {
        mItems.add(item);
    }

    @Override
    public List<BaseDanmaku> getItems() {
        return mItems;
    }
}
