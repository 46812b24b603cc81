// Stand-in for Minecraft: Fluid, a fluid type with its state definition and behaviour.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        stateDefinition = builder.create(FluidState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {}

    protected final void registerDefaultState(FluidState state) { defaultFluidState = state; }

    public final FluidState defaultFluidState() { return defaultFluidState; }

    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return ((MappedRegistry<Fluid>) BuiltInRegistries.FLUID).intrusiveHolder(this);
    }

    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }
    public boolean isSame(Fluid other) { return other == this; }

    /**
     * Loader extension (Forge and NeoForge patch Fluid with getFluidType): each loader's fluids override
     * it with their own FluidType; null where no loader type is given.
     */
    public Object getFluidType() { return null; }
    protected boolean isEmpty() { return false; }
    protected void tick(ServerLevel level, BlockPos pos, BlockState blockState, FluidState state) {}
    /**
     * Defaults to 5 here; in vanilla getTickDelay is abstract, so each fluid must give its own.
     */
    public int getTickDelay(LevelReader level) { return 5; }
    protected void randomTick(ServerLevel level, BlockPos pos, FluidState state, net.minecraft.util.RandomSource random) {}
    /** Client-side ambience (sounds, particles); the stand-in renders and plays nothing. */
    protected void animateTick(net.minecraft.world.level.Level level, BlockPos pos, FluidState state, net.minecraft.util.RandomSource random) {}

    public abstract boolean isSource(FluidState state);
    public abstract int getAmount(FluidState state);
    public abstract float getHeight(FluidState state, BlockGetter level, BlockPos pos);
    public abstract float getOwnHeight(FluidState state);
    protected abstract Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state);
    protected abstract BlockState createLegacyBlock(FluidState state);

    @Override public String toString() {
        var key = BuiltInRegistries.FLUID.getKey(this);
        return "Fluid{" + (key == null ? getClass().getSimpleName() : key) + "}";
    }
}
