package dev.pritavan.neoforge.compat;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkProcessingEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distant Horizons LOD hook: stream blocks are replaced by water while DH
 * processes chunks.
 *
 * <p>All DH classes are referenced only from this file, which is initialized
 * only when DH is loaded. Failures inside the hook are swallowed.
 */
public final class DistantHorizonsCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("pritavan/dh");
    /**
     * Boolean.getBoolean reads the JVM system property once, at class init. Only the exact value
     * "true" (case-insensitive) turns the probe on.
     */
    private static final boolean PROBE = Boolean.getBoolean("pritavan.dhprobe");

    /** Replacement-water state, looked up lazily and cached once found. */
    private static volatile IDhApiBlockStateWrapper waterWrapper;

    private DistantHorizonsCompat() {
    }

    /** Register the LOD hook. Called only when DH is loaded. */
    public static void init() {
        DhApiEventRegister.on(DhApiChunkProcessingEvent.class, new StreamReplacer());
        LOGGER.debug("[PritaVan] Distant Horizons LOD hook registered{}",
                PROBE ? " (probe on)" : "");
    }

    /** Swaps stream blocks to water during DH chunk processing. */
    private static final class StreamReplacer extends DhApiChunkProcessingEvent {
        @Override
        public void blockOrBiomeChangedDuringChunkProcessing(DhApiEventParam<DhApiChunkProcessingEvent.EventParam> event) {
            // This catches Throwable, not just Exception, so linkage errors from a mismatched DH
            // API also stay inside the hook.
            try {
                final DhApiChunkProcessingEvent.EventParam p = event.value;
                final String serial = p.currentBlock.getSerialString();
                // This matches every block in the pritavan namespace, not just the stream
                // block. A null serial is skipped.
                if (serial == null || !serial.startsWith("pritavan:")) {
                    return;
                }
                IDhApiBlockStateWrapper w = water(p.levelWrapper);
                // If the water lookup failed, the original block is left in the LOD unchanged.
                if (w != null) {
                    p.setBlockOverride(w);
                    if (PROBE) {
                        LOGGER.info("[dhprobe] swap {} -> water", serial);
                    }
                }
            } catch (Throwable ignored) {
                // ignore failures so DH's chunk processing continues
            }
        }
    }

    private static IDhApiBlockStateWrapper water(IDhApiLevelWrapper levelWrapper) {
        // A failed lookup caches null, so it is retried on the next matching block. A successful
        // wrapper comes from the first level wrapper seen and is reused for every level.
        IDhApiBlockStateWrapper w = waterWrapper;
        if (w == null) {
            w = wrapperFor("minecraft:water", levelWrapper);
            waterWrapper = w;
        }
        return w;
    }

    /**
     * Resolve a Minecraft block id to a DH block-state wrapper, or null if the
     * lookup fails for any reason.
     */
    private static IDhApiBlockStateWrapper wrapperFor(String state, IDhApiLevelWrapper levelWrapper) {
        try {
            // Any Throwable from the factory yields null, which callers treat as "no replacement".
            return DhApi.Delayed.wrapperFactory.getDefaultBlockStateWrapper(state, levelWrapper);
        } catch (final Throwable t) {
            return null;
        }
    }
}
