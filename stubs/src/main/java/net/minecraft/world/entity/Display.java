// Stand-in for Minecraft: net.minecraft.world.entity.Display, the display entities and their synced data keys.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private static final EntityDataAccessor<Integer> DATA_TRANSFORMATION_INTERPOLATION_START_DELTA_TICKS_ID = new EntityDataAccessor<>(8);
    private static final EntityDataAccessor<Integer> DATA_TRANSFORMATION_INTERPOLATION_DURATION_ID = new EntityDataAccessor<>(9);
    private static final EntityDataAccessor<Object> DATA_TRANSLATION_ID = new EntityDataAccessor<>(11);
    private static final EntityDataAccessor<Object> DATA_SCALE_ID = new EntityDataAccessor<>(12);
    private static final EntityDataAccessor<Object> DATA_LEFT_ROTATION_ID = new EntityDataAccessor<>(13);
    private static final EntityDataAccessor<Integer> DATA_BRIGHTNESS_OVERRIDE_ID = new EntityDataAccessor<>(16);
    private static final EntityDataAccessor<Float> DATA_VIEW_RANGE_ID = new EntityDataAccessor<>(17);
    private static final EntityDataAccessor<Integer> DATA_GLOW_COLOR_OVERRIDE_ID = new EntityDataAccessor<>(22);

    protected Display(EntityType<?> type, Level level) {
        // Unlike the game's Display, whose constructor also sets noPhysics, this one only passes
        // the type and level up, so noPhysics stays false.
        super(type, level);
    }

    public static class BlockDisplay extends Display {
        private static final EntityDataAccessor<Object> DATA_BLOCK_STATE_ID = new EntityDataAccessor<>(23);

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
