// Stand-in for Minecraft: EmptyFluid, the fluid of every dry block.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class EmptyFluid extends Fluid {
    @Override protected boolean isEmpty() { return true; }
    @Override public boolean isSource(FluidState state) { return false; }
    @Override public int getAmount(FluidState state) { return 0; }
    @Override public float getHeight(FluidState state, BlockGetter level, BlockPos pos) { return 0.0F; }
    @Override public float getOwnHeight(FluidState state) { return 0.0F; }
    @Override protected Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) { return Vec3.ZERO; }
    @Override protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }
}
