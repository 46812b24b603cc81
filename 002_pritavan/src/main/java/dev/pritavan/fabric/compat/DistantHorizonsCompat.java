package dev.pritavan.fabric.compat;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkProcessingEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distant Horizons LOD compatibility via the DH public API.
 *
 * Hooks the chunk-processing ("block or biome changed") event and swaps any
 * {@code pritavan:} block DH is about to write to {@code minecraft:water}.
 */
public final class DistantHorizonsCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("pritavan/dh");
    private static final boolean PROBE = Boolean.getBoolean("pritavan.dhprobe");
    /**
     * Resolved lazily on first use, then shared by every thread that runs the DH event.
     */
    private static volatile IDhApiBlockStateWrapper waterWrapper;

    private DistantHorizonsCompat() {}

    public static void init() {
        DhApiEventRegister.on(DhApiChunkProcessingEvent.class, new StreamReplacer());
        LOGGER.debug("[PritaVan] Distant Horizons LOD hook registered{}", PROBE ? " (probe on)" : "");
    }

    /**
     * Only blocks in the pritavan namespace are swapped; a null serial string leaves the
     * block as DH reports it.
     */
    private static final class StreamReplacer extends DhApiChunkProcessingEvent {
        @Override
        public void blockOrBiomeChangedDuringChunkProcessing(DhApiEventParam<EventParam> event) {
            try {
                EventParam p = event.value;
                String serial = p.currentBlock.getSerialString();
                if (serial == null || !serial.startsWith("pritavan:")) return;

                IDhApiBlockStateWrapper w = water(p.levelWrapper);
                // If no water wrapper could be made, DH keeps the stream block as is.
                if (w != null) {
                    p.setBlockOverride(w);
                    if (PROBE) LOGGER.info("[dhprobe] swap {} -> water", serial);
                }
            } catch (Throwable ignored) {
                // Never break DH's chunk processing.
            }
        }
    }

    private static IDhApiBlockStateWrapper water(IDhApiLevelWrapper levelWrapper) {
        IDhApiBlockStateWrapper w = waterWrapper;
        // A null result is not stored as a failure, so resolution is retried on the next stream
        // block. Concurrent first calls may each resolve a wrapper; the last write is kept. The
        // wrapper is built from the first level seen and then reused for all levels.
        if (w == null) {
            w = wrapperFor("minecraft:water", levelWrapper);
            waterWrapper = w;
        }
        return w;
    }

    /**
     * Any Throwable becomes null, so callers need only a null check.
     */
    private static IDhApiBlockStateWrapper wrapperFor(String state, IDhApiLevelWrapper levelWrapper) {
        try {
            return DhApi.Delayed.wrapperFactory.getDefaultBlockStateWrapper(state, levelWrapper);
        } catch (Throwable t) {
            return null;
        }
    }
}
