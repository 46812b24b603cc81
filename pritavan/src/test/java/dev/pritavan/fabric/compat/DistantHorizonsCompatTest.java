/*
 * Checks that the Distant Horizons chunk-processing hook installed by DistantHorizonsCompat.init
 * overrides a pritavan:stream block with the water wrapper, and sets no override for
 * minecraft:stone.
 */
package dev.pritavan.fabric.compat;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkProcessingEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import org.junit.jupiter.api.Test;

/** The Distant Horizons LOD hook shows this mod's blocks as water and leaves others alone. */
class DistantHorizonsCompatTest {

    @Test
    void streamBlocksBecomeWaterInLods() {
        IDhApiBlockStateWrapper water = () -> "minecraft:water";
        // The factory returns the water wrapper only for minecraft:water, so assertSame also shows
        // which id the hook asked for.
        DhApi.Delayed.wrapperFactory = (id, level) -> "minecraft:water".equals(id) ? water : null;
        DistantHorizonsCompat.init();
        // Takes the first registered handler, which init must have registered.
        DhApiChunkProcessingEvent hook = DhApiEventRegister.handlers(DhApiChunkProcessingEvent.class).get(0);

        var stream = new DhApiChunkProcessingEvent.EventParam(null, () -> "pritavan:stream");
        hook.blockOrBiomeChangedDuringChunkProcessing(new DhApiEventParam<>(stream));
        assertSame(water, stream.getBlockOverride());

        var stone = new DhApiChunkProcessingEvent.EventParam(null, () -> "minecraft:stone");
        hook.blockOrBiomeChangedDuringChunkProcessing(new DhApiEventParam<>(stone));
        assertNull(stone.getBlockOverride());
    }
}
