/*
 * Checks how MobFlowOverrides.set parses two comma-separated id lists, and the three answers
 * verdict gives. Ids in the first list answer TRUE, ids in the second answer FALSE even when they
 * are also in the first, and unlisted ids answer null.
 */
package dev.pritavan.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MobFlowOverridesTest {
    @Test
    void aMobOnBothListsDriftsAndBareIdsMeanMinecraft() {
        // Spaces are trimmed, "Cow" matches "minecraft:cow", and a bare id takes the minecraft
        // namespace.
        MobFlowOverrides.set(" Cow, alexsmobs:crocodile ,minecraft:axolotl", "axolotl");
        assertEquals(Boolean.TRUE, MobFlowOverrides.verdict("minecraft:cow"));
        assertEquals(Boolean.TRUE, MobFlowOverrides.verdict("alexsmobs:crocodile"));
        assertEquals(Boolean.FALSE, MobFlowOverrides.verdict("minecraft:axolotl"));
        assertNull(MobFlowOverrides.verdict("minecraft:pig"));
        // Blank entries are skipped, so lists of only spaces and commas leave no override at all.
        MobFlowOverrides.set("", " , ");
        assertFalse(MobFlowOverrides.any());
    }
}
