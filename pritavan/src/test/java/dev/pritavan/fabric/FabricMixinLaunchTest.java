package dev.pritavan.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pritavan.FlowWand;
import dev.pritavan.fabric.fluid.StreamFluids;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.StandInHost;
import net.fabricmc.loader.impl.launch.StandInLaunch;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Fabric launch with Mixin: the mod's mixin config is applied to the stand-in game as it loads,
 * so a brush named as the Flow wand is held in use for an hour, and stream water freezes like water.
 */
class FabricMixinLaunchTest {

    @Test
    void mixinsApplyToTheGameTheModRunsIn(@TempDir Path game) throws Exception {
        Path fabric = Files.isDirectory(Path.of("src/fabric/resources")) ? Path.of("src/fabric/resources") : Path.of("pritavan/src/fabric/resources");
        List<URL> urls = new ArrayList<>();
        for (ClassLoader l = FabricMixinLaunchTest.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader u) urls.addAll(List.of(u.getURLs()));
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Path.of(entry).toUri().toURL());
        urls.add(fabric.toUri().toURL());
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        try {
            ClassLoader loader = StandInLaunch.start(urls.toArray(URL[]::new), true);
            Object seen = loader.loadClass(Inside.class.getName()).getMethod("run", Path.class).invoke(null, game);
            assertEquals(List.of("wand use 72000", "brush use 200", "stream freezes true", "water freezes true"), seen);
        } finally {
            thread.setContextClassLoader(before);
        }
    }

    /** Runs inside the launch's class loader, where the game classes carry the mixins. */
    public static final class Inside {
        public static List<String> run(Path game) {
            MinecraftServer server = StandInHost.start(7L, true, game, 0, new PrintStream(OutputStream.nullOutputStream()));
            var player = server.getPlayerList().getPlayers().get(0);
            ItemStack wand = new ItemStack(Items.BRUSH);
            wand.set(DataComponents.CUSTOM_NAME, Component.literal(FlowWand.NAME));
            List<String> seen = new ArrayList<>();
            seen.add("wand use " + Items.BRUSH.getUseDuration(wand, player));
            seen.add("brush use " + Items.BRUSH.getUseDuration(new ItemStack(Items.BRUSH), player));
            ServerLevel level = server.overworld();
            Biome snowy = server.registryAccess().lookupOrThrow(Registries.BIOME).getValueOrThrow(Biomes.SNOWY_PLAINS);
            BlockPos pos = new BlockPos(0, 200, 0);
            level.setBlock(pos, StreamFluids.STREAM_BLOCK.defaultBlockState(), 3);
            seen.add("stream freezes " + snowy.shouldFreeze(level, pos, false));
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.WATER.defaultBlockState(), 3);
            seen.add("water freezes " + snowy.shouldFreeze(level, pos, false));
            StandInHost.run(server, new StringReader("stop\n"));
            return seen;
        }
    }
}
