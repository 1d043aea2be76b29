/*
 * Wraps a fetched StructBarrage so the danmaku parser can load it; release() holds nothing to
 * free.
 */
package tv.galsania.edu.art.player;

import master.flame.danmaku.danmaku.parser.IDataSource;

import tv.galsania.edu.art.struct.impl.StructBarrage;

public class DataSource implements IDataSource<StructBarrage> {
    private final StructBarrage mStruct;

    DataSource(StructBarrage struct) {
        mStruct = struct;
    }

    @Override
    public StructBarrage data() {
        return mStruct;
    }

    @Override
    public void release() {
    }
}
