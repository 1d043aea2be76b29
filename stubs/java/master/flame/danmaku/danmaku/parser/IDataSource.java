// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.parser.IDataSource (not served by
// any registry): what a parser reads from.
package master.flame.danmaku.danmaku.parser;

public interface IDataSource<T> {
    T data();

    void release();
}
