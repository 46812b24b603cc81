package dev.pritavan.core.cache;

import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.RiverNetwork;

/** Persistence for base plate networks. */
public interface NetworkStore {
    /** The stored network of the plate, or null when none is stored or it cannot be read. */
    RiverNetwork load(PlateKey key);

    /** Stores a freshly built network; failures are the store's own business. */
    void save(PlateKey key, RiverNetwork network);
}
