// Stand-in for Minecraft: BlockBehaviour, the overridable behaviour of a block and its Properties.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected boolean canBeReplaced(BlockState state) { return properties.replaceable; }
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void onPlace(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, BlockState old, boolean moved) {}
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    /**
     * Sturdiness comes only from two property flags here, the same for every face and every state,
     * whereas the game tests that face of the block's support shape.
     */
    protected boolean isFaceSturdy(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return properties.hasCollision && properties.canOcclude;
    }

    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean replaceable;
        boolean liquid;
        boolean air;
        boolean randomTicks;
        boolean solid = true;
        float strength;
        MapColor mapColor = MapColor.NONE;
        ResourceKey<Block> id;

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = new Properties(), o = block.properties;
            p.hasCollision = o.hasCollision;
            p.canOcclude = o.canOcclude;
            p.replaceable = o.replaceable;
            p.liquid = o.liquid;
            p.air = o.air;
            p.randomTicks = o.randomTicks;
            p.solid = o.solid;
            p.strength = o.strength;
            p.mapColor = o.mapColor;
            return p;
        }

        public Properties mapColor(MapColor color) { mapColor = color; return this; }
        public Properties setId(ResourceKey<Block> key) { id = key; return this; }
        public Properties noCollision() { hasCollision = false; canOcclude = false; solid = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties liquid() { liquid = true; return this; }
        public Properties air() { air = true; return this; }
        public Properties randomTicks() { randomTicks = true; return this; }
        public Properties strength(float s) { strength = s; return this; }
        public Properties instabreak() { return strength(0.0F); }
        public Properties forceSolidOff() { solid = false; return this; }
        public ResourceKey<Block> id() { return id; }
    }
}
