// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.parser.BaseDanmakuParser (not
// served by any registry). The view sets the displayer and timer, then asks for the items.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;

public abstract class BaseDanmakuParser {
    protected IDataSource<?> mDataSource;
    protected IDisplayer mDisp;
    protected int mDispWidth;
    protected DanmakuTimer mTimer;

    public BaseDanmakuParser load(IDataSource<?> source) {
        mDataSource = source;
        return this;
    }

    public BaseDanmakuParser setDisplayer(IDisplayer disp) {
        mDisp = disp;
        mDispWidth = disp.getWidth();
        return this;
    }

    public IDisplayer getDisplayer() {
        return mDisp;
    }

    public BaseDanmakuParser setTimer(DanmakuTimer timer) {
        mTimer = timer;
        return this;
    }

    /** Parses the loaded source once and releases it. */
    public IDanmakus getDanmakus() {
        // Each call parses again, unlike DanmakuFlameMaster, which keeps and returns the first
        // result.
        IDanmakus danmakus = parse();
        if (mDataSource != null) {
            mDataSource.release();
            mDataSource = null;
        }
        return danmakus;
    }

    protected abstract IDanmakus parse();
}
