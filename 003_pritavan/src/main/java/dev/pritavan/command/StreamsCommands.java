/*
 * Registers the op-only `/streams` command tree and runs its handlers. Most handlers floor the
 * source position to a block column, refuse non-overworld levels through `notOverworld`, hand the
 * column to worldgen diagnostics that write to the server log, and then send a short chat
 * acknowledgement. `regen` is two-step: a pair of static fields remembers the last unconfirmed
 * request, and only a matching repeat within 30 seconds calls `RegenPending.mark`, which queues
 * the wipe for the next world open. `client` reaches client-only classes by reflection, and
 * `shouldWelcome` with `welcomeMessage` drives the once-per-world join greeting through
 * `WelcomedPlayers` saved data.
 */
package dev.pritavan.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code /streams} command tree: diagnostics (trace, map, client, census) that write their
 * reports to the server log, the two-step {@code regen}, and the first-join welcome.
 */
public final class StreamsCommands {

    /** {@code /streams regen} confirmation: the exact spot+radius and when the confirm expires. */
    private static long regenConfirmExpiry;
    /**
     * Holds {chunkX, chunkZ, radius} of the request awaiting confirmation, or null when none is
     * pending. It is static and not tied to a source, so anyone repeating the same request at the
     * same chunk confirms it.
     */
    private static int[] regenConfirmWhat;

    private StreamsCommands() {
    }

    /** {@code /streams trace}: runs every column diagnostic at the source position into the log. */
    private static int runTrace(CommandSourceStack src) {
        ServerLevel level = src.getLevel();
        if (notOverworld(src, level)) return 0;
        Vec3 p = src.getPosition();
        // Flooring rather than casting keeps negative coordinates in the right column: x = -0.5
        // gives -1, where a cast would give 0.
        int x = (int) Math.floor(p.x);
        int z = (int) Math.floor(p.z);
        // The engine is looked up per level, and the same instance feeds all four traces below.
        dev.pritavan.core.RiverEngine engine =
                dev.pritavan.worldgen.StreamsWorldgen.engine(level);
        dev.pritavan.worldgen.StreamPrefetcher.diagnoseColumn(engine, level, x, z);
        dev.pritavan.worldgen.StreamPrefetcher.traceColumn(engine, level, x, z);
        dev.pritavan.worldgen.StreamPrefetcher.superTrace(engine, level, x, z);
        // Only the flow trace also takes a height, floored the same way as x and z.
        dev.pritavan.worldgen.StreamPrefetcher.flowTrace(
                engine, level, x, (int) Math.floor(p.y), z);
        // The flora probe writes its lines through `line`, which sends them to the log only, not
        // to chat.
        probeFlora(src, level, x, z);
        // The false argument keeps this feedback from being broadcast to other operators.
        src.sendSuccess(() -> Component.literal(
                "Full column trace for (" + x + ", " + z + ") written to the server log."), false);
        // Returns 1 for success; the guard above returns 0 when the command was refused.
        return 1;
    }

    /** {@code /streams map [radius]}: writes the area maps around the source position to the log. */
    private static int runMap(CommandSourceStack src, int radius) {
        ServerLevel level = src.getLevel();
        if (notOverworld(src, level)) return 0;
        Vec3 p = src.getPosition();
        int x = (int) Math.floor(p.x);
        int z = (int) Math.floor(p.z);
        dev.pritavan.worldgen.StreamPrefetcher.segmentMap(
                dev.pritavan.worldgen.StreamsWorldgen.engine(level), level, x, z, radius);
        // The block radius is divided by 16 and raised to at least 1: the default 48 gives 3, and
        // the minimum 8 gives 0, which becomes 1.
        dev.pritavan.worldgen.RiverCarverFeature.waterMap(
                level, BlockPos.containing(p.x, p.y, p.z), Math.max(1, radius / 16));
        // The tint map and the bank map take no radius, so they cover a fixed area whatever radius
        // is passed.
        dev.pritavan.worldgen.StreamSnowCleanupFeature.tintMap(level, x, z);
        // A quarter of the radius with a floor of 8: radius 48 gives 12, radius 160 gives 40, and
        // radius 8 gives 8.
        dev.pritavan.worldgen.RiverFlowFields.flowMap(x, z, Math.max(8, radius / 4));
        dev.pritavan.worldgen.RiverFlowFields.deepMap(x, z, Math.max(8, radius / 4));
        dev.pritavan.worldgen.StreamVegetationFeature.bankMap(level, x, z);
        src.sendSuccess(() -> Component.literal(
                "Segment + water-attribution + tint + river-current maps for (" + x + ", " + z
                        + ") radius " + radius + " written to the server log."), false);
        return 1;
    }

    /**
     * {@code /streams regen [radius]} -- DESTROYS the generated terrain around you. The first run
     * asks for confirmation; repeating it within 30 seconds records the intent, and quitting and
     * reopening the world wipes the chunks so they generate again, with a focused carve trace
     * armed for the area.
     */
    private static int runRegen(CommandSourceStack src, int radiusChunks) {
        ServerLevel level = src.getLevel();
        if (notOverworld(src, level)) return 0;
        Vec3 p = src.getPosition();
        int x = (int) Math.floor(p.x);
        int z = (int) Math.floor(p.z);
        // Matching is by chunk, so two runs anywhere in the same chunk compare equal. Shifting
        // floors toward negative infinity: x = 17 gives chunk 1, and x = -1 gives chunk -1.
        int[] what = {x >> 4, z >> 4, radiusChunks};
        // `nanoTime` is monotonic, so changing the wall clock cannot stretch or cut the 30-second
        // window.
        boolean confirmed = regenConfirmWhat != null
                && java.util.Arrays.equals(regenConfirmWhat, what)
                && System.nanoTime() < regenConfirmExpiry;
        if (!confirmed) {
            // Any non-matching request replaces the pending one and restarts the window, so
            // alternating between two spots never confirms.
            regenConfirmWhat = what;
            regenConfirmExpiry = System.nanoTime() + 30_000_000_000L; // 30 s to confirm
            // The side length is 2r+1 chunks: radius 1 gives 3x3, and the maximum radius 6 gives
            // 13x13.
            int d = radiusChunks * 2 + 1;
            src.sendSuccess(() -> Component.literal(
                    "This will PERMANENTLY regenerate the " + d + "x" + d + " chunks around (" + x
                            + ", " + z + ") at next world open -- everything in them, including "
                            + "anything built, is discarded.").withStyle(net.minecraft.ChatFormatting.RED)
                    .append(Component.literal("\nRun the same command again within 30 seconds "
                            + "to confirm.").withStyle(net.minecraft.ChatFormatting.GOLD)), false);
            return 1;
        }
        // Cleared before writing, so a third repeat starts a fresh confirmation instead of
        // appending a second intent. It stays cleared even when the write below fails.
        regenConfirmWhat = null;
        try {
            // Gets the block position, not the chunk, and shifts it again itself. It appends one
            // trace line of radius 8 + 16r blocks (24 for r = 1) and (2r+1)² chunk lines, which
            // `RegenPending.applyAtBoot` consumes at the next world open.
            RegenPending.mark(level, x, z, radiusChunks);
        } catch (java.io.IOException e) {
            // Nothing was recorded, and the confirmation is already spent, so the user has to run
            // the two steps again.
            src.sendFailure(Component.literal("Could not record the regen mark: " + e.getMessage()));
            return 0;
        }
        int d = radiusChunks * 2 + 1;
        src.sendSuccess(() -> Component.literal(
                "Marked the " + d + "x" + d + " chunks around (" + x + ", " + z
                        + ") for regeneration.").withStyle(net.minecraft.ChatFormatting.GRAY)
                .append(Component.literal("\nQuit and reopen the world").withStyle(
                        net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD))
                .append(Component.literal(" -- the wipe happens at world open. Then return "
                        + "here: the area regenerates fresh, with the full carve trace written to "
                        + "the log.").withStyle(net.minecraft.ChatFormatting.GRAY)), false);
        return 1;
    }

    /** Registers {@code /streams ...} on the server; op level 2 is required. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so it gates every subcommand below it.
        dispatcher.register(Commands.literal("streams").requires(src -> src.hasPermission(2))
                        .then(Commands.literal("trace").executes(ctx -> {
                            return runTrace(ctx.getSource());
                        }))
                        .then(Commands.literal("map")
                                .executes(ctx -> runMap(ctx.getSource(), 48))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(8, 160))
                                        .executes(ctx -> runMap(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "radius")))))
                        .then(Commands.literal("regen")
                                .executes(ctx -> runRegen(ctx.getSource(), 1))
                                .then(Commands.argument("radius",
                                                IntegerArgumentType.integer(1, 6))
                                        .executes(ctx -> runRegen(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "radius")))))
                        .then(net.minecraft.commands.Commands.literal("client")
                                .executes(ctx -> {
                                    net.minecraft.commands.CommandSourceStack src = ctx.getSource();
                                    try {
                                        // The client classes are loaded by name, so this file
                                        // needs no compile-time link to them. On a dedicated
                                        // server the lookup throws, and the catch below reports
                                        // it.
                                        Object s = Class.forName("dev.pritavan.client.StreamAudio")
                                                .getMethod("debugSummary").invoke(null);
                                        // `String.valueOf` turns a null summary into the text
                                        // "null". Each newline-separated part is sent as its own
                                        // chat line.
                                        for (String line : String.valueOf(s).split("\n")) {
                                            src.sendSuccess(() -> net.minecraft.network.chat.Component
                                                    .literal(line), false);
                                        }
                                        Class.forName("dev.pritavan.client.ClientTintDebug")
                                                .getMethod("run").invoke(null);
                                        src.sendSuccess(() -> net.minecraft.network.chat.Component
                                                .literal("Client tint map written to the log."),
                                                false);
                                    } catch (Throwable e) {
                                        // Catching Throwable also covers reflective failures such
                                        // as a missing method or an exception thrown inside the
                                        // invoked code. Only the exception's simple class name is
                                        // shown.
                                        src.sendSuccess(() -> net.minecraft.network.chat.Component
                                                        .literal("client diagnostics need the integrated client ("
                                                                + e.getClass().getSimpleName() + ")."),
                                                false);
                                    }
                                    // Returns 1 whether or not the client diagnostics ran.
                                    return 1;
                                }))
                        .then(Commands.literal("census")
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 8192))
                                .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            ServerLevel level = src.getLevel();
                            if (notOverworld(src, level)) return 0;
                            Vec3 p = src.getPosition();
                            int cx = (int) Math.floor(p.x);
                            int cz = (int) Math.floor(p.z);
                            int radius = IntegerArgumentType.getInteger(ctx, "radius");
                            // Returns false while an earlier census is still running, and the
                            // handler then reports failure with result 0.
                            boolean started = dev.pritavan.worldgen.StreamPrefetcher
                                    .startCensus(dev.pritavan.worldgen.StreamsWorldgen.engine(level),
                                            level, cx, cz, radius);
                            if (!started) {
                                src.sendFailure(Component.literal("A perch census is already running."));
                                return 0;
                            }
                            // The reported side is radius*2 blocks: for example, radius 8192 is
                            // shown as 16384x16384.
                            src.sendSuccess(() -> Component.literal(
                                    "Perch census started (" + radius * 2 + "x" + radius * 2
                                            + " blocks around " + cx + ", " + cz
                                            + "); results go to the server log."), false);
                            return 1;
                        })))
                );
    }

    /** Shared overworld guard for the commands; returns true (and messages) when blocked. */
    private static boolean notOverworld(CommandSourceStack src, ServerLevel level) {
        // Compares against the overworld dimension key only, so the nether, the end and any other
        // dimension are all refused.
        if (!level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD)) {
            src.sendFailure(Component.literal("Streams only generate in the overworld."));
            return true;
        }
        return false;
    }

    /**
     * {@code /streams trace} flora section: logs every gate of the underwater-vegetation check
     * at the column and a verdict on whether planting would happen. Read-only.
     */
    private static void probeFlora(CommandSourceStack src, ServerLevel level, int x, int z) {
        dev.pritavan.core.RiverEngine engine =
                dev.pritavan.worldgen.StreamsWorldgen.engine(level);
        // `ColumnPlan.NONE` is a sentinel compared by identity, so it is checked before any
        // accessor is read.
        dev.pritavan.core.compose.ColumnPlan plan = engine.plan(x, z);
        boolean inChannel = plan != dev.pritavan.core.compose.ColumnPlan.NONE
                && plan.inChannel();
        // MIN_VALUE stands for "no water surface": `submerged` is then false, and the report
        // prints n/a.
        int ws = plan == dev.pritavan.core.compose.ColumnPlan.NONE
                ? Integer.MIN_VALUE : plan.waterSurfaceY();
        // The OCEAN_FLOOR heightmap gives the y above the top motion-blocking block. Subtracting
        // one lands on the floor block itself.
        int floorY = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR,
                x, z) - 1;
        BlockPos floorPos = new BlockPos(x, floorY, z);
        BlockState floor = level.getBlockState(floorPos);
        BlockState above = level.getBlockState(floorPos.above());
        Holder<Biome> biome = level.getBiome(floorPos);
        int floraLevel = dev.pritavan.platform.Services.PLATFORM.underwaterFlora();
        int percent = dev.pritavan.platform.Services.PLATFORM.underwaterFloraPercent();
        double temp = biome.value().getBaseTemperature();
        double wet = dev.pritavan.platform.Services.PLATFORM.biomeWetness(biome);
        // A linear ramp clamped to [0, 1]: temperature 0.15 gives 0, 0.5 gives 1, and 0.325 gives
        // 0.5.
        double cold = net.minecraft.util.Mth.clamp((temp - 0.15) / 0.35, 0.0, 1.0);
        // A ramp over wetness 0.1 to 0.4: 0.25 gives 0.5, and anything at or below 0.1 gives 0.
        double dry = net.minecraft.util.Mth.clamp((wet - 0.1) / 0.3, 0.0, 1.0);
        // Scales the configured percent by both ramps and rounds it: percent 40 with cold 0.5 and
        // dry 0.5 gives 10. A product that rounds to 0 blocks planting.
        int eff = (int) Math.round(percent * cold * dry);
        boolean inTag = floor.is(
                dev.pritavan.worldgen.StreamsWorldgen.UNDERWATER_VEGETATION_FLOOR);
        boolean waterAbove = above.is(net.minecraft.world.level.block.Blocks.WATER);
        // A strict comparison: a floor exactly at the water surface does not count as submerged.
        boolean submerged = ws != Integer.MIN_VALUE && floorY < ws;
        boolean streamBlocked = dev.pritavan.worldgen.StreamBiomeBlacklist.isBlocked(biome);
        boolean floraBlocked = dev.pritavan.worldgen.UnderwaterFloraBlacklist
                .isBlocked(biome);
        line(src, "== flora probe @ " + x + ", " + floorY + ", " + z + " ==",
                net.minecraft.ChatFormatting.AQUA);
        // Only level 2 is treated as passing here, and the same threshold is used in the verdict
        // below.
        line(src, "underwaterFlora level = " + floraLevel
                        + " (need >= " + 2 + " for streams, " + 3 + " for all water) | percent = " + percent,
                floraLevel >= 2 ? net.minecraft.ChatFormatting.GRAY : net.minecraft.ChatFormatting.RED);
        line(src, "in stream channel: " + inChannel
                        + (ws != Integer.MIN_VALUE ? " (waterSurfaceY=" + ws + ")" : ""),
                inChannel ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.YELLOW);
        line(src, "submerged (floorY " + floorY + " < waterSurfaceY "
                        + (ws == Integer.MIN_VALUE ? "n/a" : ws) + "): " + submerged,
                submerged ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED);
        line(src, "floor block: " + key(floor) + "  | in underwater_vegetation_floor: " + inTag,
                inTag ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED);
        line(src, "block above floor: " + key(above) + "  | is minecraft:water: " + waterAbove,
                waterAbove ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED);
        line(src, "biome: " + biome.unwrapKey().map(k -> k.identifier().toString()).orElse("?"),
                net.minecraft.ChatFormatting.GRAY);
        line(src, String.format("temp=%.2f -> cold=%.2f | downfall=%.2f -> dry=%.2f  => eff=%d%%",
                        temp, cold, wet, dry, eff),
                eff > 0 ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED);
        if (streamBlocked) line(src, "biome is in the STREAM blacklist "
                + "-> no channel carved here", net.minecraft.ChatFormatting.RED);
        if (floraBlocked) line(src, "biome is in the UNDERWATER-FLORA blacklist "
                + "(#no_underwater_flora) -> opted out", net.minecraft.ChatFormatting.RED);
        // Planting needs all eight gates to pass at once. Each one is logged above, so a BLOCKED
        // verdict can be traced to its failing gate.
        boolean ok = floraLevel >= 2 && inChannel && submerged && !streamBlocked
                && inTag && !floraBlocked && eff > 0 && waterAbove;
        line(src, ok ? "VERDICT: would plant here (subject to the " + eff + "% roll)"
                        : "VERDICT: BLOCKED -> fix the red gate(s) above",
                ok ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED);
    }

    /**
     * Returns the block's registry id, for example "minecraft:water".
     */
    private static String key(BlockState state) {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(state.getBlock()).toString();
    }

    private static void line(CommandSourceStack src, String text,
            @SuppressWarnings("unused") net.minecraft.ChatFormatting color) {
        // the report goes to the log only; src and color are not used
        dev.pritavan.Constants.LOG.info("[SR-FLORA] {}", text);
    }

    /** The one-time welcome message -- see {@link #shouldWelcome}. */
    public static Component welcomeMessage() {
        // Built from literal, styled components, so the text is fixed and is not looked up in
        // language files.
        return Component.literal("\n")
                .append(Component.literal("Streams Reflowing")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal("\n"))
                .append(Component.literal("Rivers and streams are now weaving across your "
                                + "world. Chunks may load a little slowly for the first few "
                                + "minutes, and when you explore quickly into fresh regions.")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n"))
                .append(Component.literal("It also ships a ")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal("very comprehensive config")
                        .withStyle(ChatFormatting.AQUA))
                .append(Component.literal(": detailed performance and quality options, plus a "
                                + "toggle for every single feature in the mod. Open it to tailor "
                                + "Streams Reflowing to your world and hardware.")
                        .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Whether {@code player} should be welcomed on this join: the pref is on and this world has
     * not shown the welcome yet; the persistent flag is flipped so it fires exactly once per world.
     */
    public static boolean shouldWelcome(ServerPlayer player) {
        // The config preference is checked first, so no saved data is created or touched while the
        // welcome is turned off.
        if (!dev.pritavan.platform.Services.PLATFORM.welcomeMessage()) return false;
        // The record always lives in the overworld's data storage, so one flag covers the whole
        // world whatever dimension the player joins in.
        ServerLevel overworld = player.getServer().overworld();
        // Creates a fresh record with the flag unset when the world has none saved yet.
        WelcomedPlayers data = overworld.getDataStorage().computeIfAbsent(
                WelcomedPlayers.TYPE);
        // Only the first call in a world returns true, so later joining players, new ones
        // included, get no welcome.
        return data.markWelcomed();
    }
}
