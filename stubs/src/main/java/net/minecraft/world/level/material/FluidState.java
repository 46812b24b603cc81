// Stand-in for Minecraft: FluidState, one state of a fluid (amount, falling) and its questions.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public final class FluidState extends StateHolder<Fluid, FluidState> {

    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Fluid getType() { return owner; }
    public int getAmount() { return owner.getAmount(this); }
    public boolean isSource() { return owner.isSource(this); }
    public boolean isSourceOfType(Fluid fluid) { return owner == fluid && isSource(); }
    public boolean isEmpty() { return owner.isEmpty(); }
    public float getHeight(BlockGetter level, BlockPos pos) { return owner.getHeight(this, level, pos); }
    public float getOwnHeight() { return owner.getOwnHeight(this); }
    public Vec3 getFlow(BlockGetter level, BlockPos pos) { return owner.getFlow(level, pos, this); }
    public BlockState createLegacyBlock() { return owner.createLegacyBlock(this); }
    public void tick(ServerLevel level, BlockPos pos, BlockState blockState) { owner.tick(level, pos, blockState, this); }
    public void animateTick(net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.util.RandomSource random) { owner.animateTick(level, pos, this, random); }
    public void randomTick(ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) { owner.randomTick(level, pos, this, random); }
    public boolean is(TagKey<Fluid> tag) { return owner.builtInRegistryHolder().is(tag); }
    public Holder<Fluid> holder() { return owner.builtInRegistryHolder(); }
}
