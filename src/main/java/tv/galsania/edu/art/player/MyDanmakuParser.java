/*
 * Builds the danmaku set for the danmaku library from the StructBarrage in the parser's data
 * source. Each list item of a barrage whose isNew() is true becomes a right-to-left scrolling
 * comment at its ts time. Each comment is white with a blue shadow, stays on screen for 15 s and
 * is tied to the parser's timer. Any other data gives an empty set.
 */
package tv.galsania.edu.art.player;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.Duration;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;

import tv.galsania.edu.art.struct.impl.StructBarrage;

public class MyDanmakuParser extends BaseDanmakuParser {
    @Override
    protected IDanmakus parse() {
        final Danmakus result = new Danmakus();
        StructBarrage structBarrage = (StructBarrage) mDataSource.data();
        if (structBarrage != null && structBarrage.isNew()) {
            for (StructBarrage.StructBean.ItemBean bean : structBarrage.mBean.list) {
                BaseDanmaku item = DanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL, mDisp);
                if (item != null) {
                    item.time = bean.ts;
                    item.text = bean.content;
                    // Text size steps with display width, so 3840 gives 64, 1920 gives 48 and 1280
                    // gives 32.
                    if (mDispWidth > 1920) {
                        item.textSize = 64;
                    } else if (mDispWidth > 1280) {
                        item.textSize = 48;
                    } else {
                        item.textSize = 32;
                    }

                    item.textColor = 0xffffffff;
                    item.textShadowColor = 0xff769be6;
                    item.duration = new Duration(15000);
                    item.setTimer(mTimer);

                    result.addItem(item);
                }
            }
        }
        return result;
    }

}
