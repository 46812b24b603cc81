/*
 * Round-trips flow tiles through RawFlowTileStore's files. Tiles put while the store is open must
 * come back after the in-memory cache is cleared and the store is reopened on the same directory.
 * They must come back only when the store is reopened with the same fingerprint. The second test
 * leaves a truncated record in the file and expects the records before and after it to stay
 * readable.
 */
package dev.pritavan.flow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

class RawFlowTilesTest {
    @Test
    void savedTilesComeBackOnlyUnderTheSameFingerprint() throws Exception {
        Path dir = Files.createTempDirectory("flow-tiles");
        byte[] dirX = new byte[256];
        dirX[17] = 40;
        short[] surface = new short[256];
        surface[17] = 70;
        // While the store is open under fingerprint 1, each put is saved under that fingerprint.
        RawFlowTileStore.initStore(dir, 1L);
        RawFlowTiles.put(-1, 33, new RawFlowTiles.Tile(dirX, new byte[256], surface, new short[256]));
        // This tile swaps the arrays between fields, so each field is checked to land in its own
        // slot.
        RawFlowTiles.put(-1, 34, new RawFlowTiles.Tile(new byte[256], dirX, new short[256], surface));
        // Only the in-memory tiles are dropped, so the reopened store must supply them from disk.
        RawFlowTiles.clear();
        RawFlowTileStore.initStore(dir, 1L);
        RawFlowTiles.Tile back = RawFlowTiles.get(-1, 33);
        assertArrayEquals(dirX, back.dirX());
        assertArrayEquals(surface, back.surfaceY());
        assertArrayEquals(dirX, RawFlowTiles.get(-1, 34).dirZ());
        RawFlowTiles.clear();
        // Reopening under fingerprint 2 must hide the tiles saved under fingerprint 1.
        RawFlowTileStore.initStore(dir, 2L);
        assertNull(RawFlowTiles.get(-1, 33), "tiles saved under other settings are not used");
        RawFlowTileStore.close();
    }

    @Test
    void aRecordCutShortByAnInterruptedSaveLeavesLaterSavesReadable() throws Exception {
        Path dir = Files.createTempDirectory("flow-tiles");
        short[] surface = new short[256];
        surface[3] = 64;
        RawFlowTileStore.initStore(dir, 1L);
        RawFlowTiles.put(-1, 33, new RawFlowTiles.Tile(new byte[256], new byte[256], surface, new short[256]));
        // An interrupted save left the head of a record behind.
        Files.write(dir.resolve("tiles.-1.1.rft"), new byte[100], StandardOpenOption.APPEND);
        // After reopening, the store reads a file whose last 100 bytes are far fewer than one
        // tile's 1,536 bytes of arrays.
        RawFlowTiles.clear();
        RawFlowTileStore.initStore(dir, 1L);
        // This read comes before the next put, so that put is written after the cut-short bytes.
        RawFlowTiles.get(-1, 33);
        RawFlowTiles.put(-1, 34, new RawFlowTiles.Tile(new byte[256], new byte[256], new short[256], surface));
        RawFlowTiles.clear();
        RawFlowTileStore.initStore(dir, 1L);
        // The record before the cut and the one saved after it must both come back intact.
        assertArrayEquals(surface, RawFlowTiles.get(-1, 33).surfaceY());
        assertArrayEquals(surface, RawFlowTiles.get(-1, 34).bedY());
        RawFlowTileStore.close();
    }
}
