package dev.pritavan.forge.fluid;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the stream fluids and their block — see {@link StreamFlowingFluid}. */
public final class StreamFluids {
    /**
     * Both registers use the pritavan namespace. Nothing in them resolves until register()
     * attaches them to the mod event bus.
     */
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(ForgeRegistries.FLUIDS, "pritavan");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "pritavan");

    /**
     * Source and Flowing refer to each other through these RegistryObjects, so they may only call
     * get() after registration has run.
     */
    public static final RegistryObject<FlowingFluid> SOURCE   = FLUIDS.register("stream", StreamFlowingFluid.Source::new);
    public static final RegistryObject<FlowingFluid> FLOWING  = FLUIDS.register("flowing_stream", StreamFlowingFluid.Flowing::new);

    /** The {@code stream} liquid block, with water's properties and map colour. */
    public static final RegistryObject<StreamLiquidBlock> STREAM_BLOCK = BLOCKS.register("stream", () -> new StreamLiquidBlock(
            StreamFluids.SOURCE.get(),
            BlockBehaviour.Properties.ofFullCopy(Blocks.WATER).mapColor(MapColor.WATER)));

    /**
     * Call once, with the mod event bus, while the mod is being constructed.
     */
    public static void register(IEventBus modEventBus) {
        FLUIDS.register(modEventBus);
        BLOCKS.register(modEventBus);
    }

    private StreamFluids() {}
}
