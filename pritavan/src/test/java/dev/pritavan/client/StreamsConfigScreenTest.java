package dev.pritavan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.config.StreamsSettings;
import dev.pritavan.platform.TestPlatform;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.Test;

class StreamsConfigScreenTest {

    private static EditBox box(StreamsConfigScreen screen, String name) {
        return screen.children().stream().filter(w -> w instanceof EditBox b && b.getMessage().getString().equals(name))
                .map(w -> (EditBox) w).findFirst().orElseThrow(() -> new AssertionError("no box " + name));
    }

    @Test
    void opensAndSavesAChangedValue() throws Exception {
        Path dir = TestPlatform.configDirectory();
        Files.deleteIfExists(dir.resolve("pritavan.properties"));
        StreamsSettings.load();
        Minecraft mc = new Minecraft();
        StreamsConfigScreen screen = new StreamsConfigScreen(null);
        mc.setScreen(screen);
        assertSame(screen, mc.screen);

        box(screen, "Search").setValue("never drift");
        box(screen, "Mobs that never drift").setValue("minecraft:cow");
        screen.onClose();

        assertEquals("minecraft:cow", StreamsSettings.mobsHoldInCurrent());
        assertTrue(Files.readString(dir.resolve("pritavan.properties")).contains("mobsHoldInCurrent=minecraft:cow"));
    }
}
