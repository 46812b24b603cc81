// Stand-in for the Distant Horizons API: IDhApiBlockStateWrapper, a block state as DH sees it.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBlockStateWrapper {
    /** The block's id and properties as one string, e.g. "minecraft:water". */
    String getSerialString();
}
