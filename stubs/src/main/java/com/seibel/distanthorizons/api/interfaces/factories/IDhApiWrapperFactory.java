// Stand-in for the Distant Horizons API: IDhApiWrapperFactory, turns game objects into DH wrappers.
package com.seibel.distanthorizons.api.interfaces.factories;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import java.io.IOException;

public interface IDhApiWrapperFactory {
    /** The wrapper of the default state of the block with id {@code resourceLocationString}. */
    IDhApiBlockStateWrapper getDefaultBlockStateWrapper(String resourceLocationString, IDhApiLevelWrapper levelWrapper) throws IOException;
}
