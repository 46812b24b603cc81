// Stand-in for the Distant Horizons API: DhApiChunkProcessingEvent, called for each block DH reads
// while building a chunk's LOD; a handler may replace the block.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiChunkProcessingEvent {
    public abstract void blockOrBiomeChangedDuringChunkProcessing(DhApiEventParam<EventParam> event);

    /** The block being processed and where. */
    public static class EventParam {
        public final IDhApiLevelWrapper levelWrapper;
        public final IDhApiBlockStateWrapper currentBlock;
        private IDhApiBlockStateWrapper blockOverride;

        public EventParam(IDhApiLevelWrapper levelWrapper, IDhApiBlockStateWrapper currentBlock) {
            this.levelWrapper = levelWrapper;
            this.currentBlock = currentBlock;
        }

        /** DH uses {@code block} instead of the current block for this position. */
        public void setBlockOverride(IDhApiBlockStateWrapper block) {
            this.blockOverride = block;
        }

        public IDhApiBlockStateWrapper getBlockOverride() {
            return blockOverride;
        }
    }
}
