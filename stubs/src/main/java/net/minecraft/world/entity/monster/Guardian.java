// Stand-in for Minecraft: net.minecraft.world.entity.monster.Guardian, a water mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Not a Monster subclass, unlike the game.
 */
public class Guardian extends Mob {
    public Guardian(EntityType<? extends Guardian> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean canBreatheUnderwater() { return true; }
}
