package dev.pritavan.neoforge.fluid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the stream fluids and their block — see {@link StreamFlowingFluid}. */
public final class StreamFluids {
    /**
     * Both registers use the pritavan namespace. Nothing in them resolves until register()
     * attaches them to the mod event bus.
     */
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(BuiltInRegistries.FLUID, "pritavan");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(BuiltInRegistries.BLOCK, "pritavan");

    /**
     * Source and Flowing refer to each other through these holders, so they may only call get()
     * after registration has run.
     */
    public static final DeferredHolder<Fluid, FlowingFluid> SOURCE = FLUIDS.register("stream", StreamFlowingFluid.Source::new);
    public static final DeferredHolder<Fluid, FlowingFluid> FLOWING = FLUIDS.register("flowing_stream", StreamFlowingFluid.Flowing::new);

    /**
     * The {@code stream} liquid block, with water's properties and map colour. Fluids register
     * before blocks, so SOURCE is bound when this supplier runs.
     */
    public static final DeferredHolder<Block, StreamLiquidBlock> STREAM_BLOCK = BLOCKS.register("stream", () -> new StreamLiquidBlock(
            SOURCE.get(), BlockBehaviour.Properties.ofFullCopy(Blocks.WATER).mapColor(MapColor.WATER)
                    .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("pritavan", "stream")))));

    /**
     * Call once, with the mod event bus, while the mod is being constructed.
     */
    public static void register(IEventBus modEventBus) {
        FLUIDS.register(modEventBus);
        BLOCKS.register(modEventBus);
    }

    private StreamFluids() {}
}
