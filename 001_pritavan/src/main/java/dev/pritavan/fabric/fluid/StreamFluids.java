/*
 * Builds the stream's source fluid, flowing fluid and block as static singletons, then registers
 * them with the game's fluid and block registries under the pritavan namespace. The block wraps
 * the source fluid, so field order matters.
 */
package dev.pritavan.fabric.fluid;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.MapColor;

/**
 * Registers the stream fluid (source + flowing) and its block.
 */
public final class StreamFluids {
    /**
     * Static fields initialize in textual order, so SOURCE must stay above STREAM_BLOCK or the
     * block would receive null.
     */
    public static final FlowingFluid SOURCE =
            new StreamFlowingFluid.Source();
    public static final FlowingFluid FLOWING =
            new StreamFlowingFluid.Flowing();

    /**
     * The stream block: a full copy of the water block's properties with
     * water map color.
     */
    public static final StreamLiquidBlock STREAM_BLOCK =
            new StreamLiquidBlock(SOURCE, BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)
                    .mapColor(MapColor.WATER)
                    .setId(ResourceKey.create(Registries.BLOCK,
                            Identifier.fromNamespaceAndPath(
                                    "pritavan", "stream"))));

    private StreamFluids() {
    }

    public static void register() {
        Registry.register(BuiltInRegistries.FLUID,
                Identifier.fromNamespaceAndPath("pritavan", "stream"),
                SOURCE);
        Registry.register(BuiltInRegistries.FLUID,
                Identifier.fromNamespaceAndPath("pritavan", "flowing_stream"),
                FLOWING);
        // The block's id must equal the key passed to setId above; sharing the path "stream" with
        // the source fluid is fine because the registries are separate.
        Registry.register(BuiltInRegistries.BLOCK,
                Identifier.fromNamespaceAndPath("pritavan", "stream"),
                STREAM_BLOCK);
    }
}
