// Stand-in for Minecraft: BlockState, one state of a block and the questions worldgen asks of it.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public static final com.mojang.serialization.Codec<BlockState> CODEC = new BlockStateCodec();
    private FluidState fluidState;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }
    public boolean is(HolderSet<Block> set) { return set.contains(owner.builtInRegistryHolder()); }
    public boolean is(ResourceKey<Block> key) { return owner.builtInRegistryHolder().is(key); }
    public boolean isAir() { return owner.properties().air; }
    public boolean liquid() { return owner.properties().liquid; }
    public boolean canOcclude() { return owner.properties().canOcclude; }
    /**
     * Solidity comes from property flags here, with air and liquids never solid; the game derives
     * it from the block's shape unless it is forced off.
     */
    public boolean isSolid() { return owner.properties().solid && !isAir() && !liquid(); }
    public boolean blocksMotion() { return owner.properties().hasCollision && !isAir(); }
    public boolean canBeReplaced() { return owner.canBeReplaced(this); }

    public FluidState getFluidState() {
        if (fluidState == null) fluidState = owner.getFluidState(this);
        return fluidState;
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }
    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }

    /**
     * Collision is either a full cube or nothing here, chosen by one flag; the game returns each
     * block's own shape for the state.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return blocksMotion() ? Shapes.block() : Shapes.empty();
    }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return blocksMotion() && canOcclude(); }
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return owner.isFaceSturdy(this, level, pos, face); }
    public void onPlace(net.minecraft.world.level.Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(this, level, pos, old, moved); }
    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }
    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }
}
