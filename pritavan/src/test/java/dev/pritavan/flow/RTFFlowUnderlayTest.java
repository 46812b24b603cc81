/*
 * Feeds a hand-made 16 by 16 raw direction tile into RTFFlowUnderlay. Where StreamFlowGrid has no
 * baked flow, angleForEntityPush must answer from that underlay. A zero-magnitude cell must give
 * NONE, and client-side lookups must not see the server-side underlay.
 */
package dev.pritavan.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class RTFFlowUnderlayTest {
    @Test
    void whereTheGridHasNoFlowReTerraForgedsRiverDirectionAnswers() throws Exception {
        StreamFlowTest.platform();
        ServerLevel level = StreamFlowTest.bakedStream().level();
        byte[] raw = new byte[256];
        // The cell index is x + 16·z, so 3 + 5·16 = 83 is local cell (3, 5), and the packed byte
        // is 2 << 5 | 8 = 72.
        raw[3 + 5 * 16] = (byte) (2 << 5 | 8); // magnitude 2, a quarter turn: toward +z
        raw[4 + 5 * 16] = (byte) 8;            // magnitude 0: no flow
        // Tile (1000, 1000) starts at block 1000 × 16 = 16000, so cell (3, 5) is block (16003,
        // 16005); false selects the server side.
        RTFFlowUnderlay.put(false, 1000, 1000, RTFFlowUnderlay.convert(raw));
        try {
            byte angle = StreamFlowGrid.angleForEntityPush(level, 16000 + 3, 70, 16000 + 5);
            assertEquals(0.0, StreamFlowGrid.vx(angle), 0.03);
            assertEquals(1.0, StreamFlowGrid.vz(angle), 0.03);
            assertEquals(StreamFlowGrid.NONE, StreamFlowGrid.angleForEntityPush(level, 16000 + 4, 70, 16000 + 5));
            // The client side keeps its own underlays.
            assertEquals(StreamFlowGrid.NONE, RTFFlowUnderlay.angleAt(true, 16000 + 3, 16000 + 5));
        } finally {
            // The shared underlay store is emptied even when an assertion fails, so later tests
            // start without it.
            RTFFlowUnderlay.clear();
        }
    }
}
