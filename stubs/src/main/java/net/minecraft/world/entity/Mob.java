// Stand-in for Minecraft: net.minecraft.world.entity.Mob, a living entity with a mind of its own (none in the stand-in).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
