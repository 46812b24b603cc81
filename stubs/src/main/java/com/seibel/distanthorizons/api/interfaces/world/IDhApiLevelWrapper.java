// Stand-in for the Distant Horizons API: IDhApiLevelWrapper, a level as DH sees it.
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiLevelWrapper {
}
