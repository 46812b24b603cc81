// Stand-in for Minecraft: net.minecraft.world.entity.monster.zombie.Drowned, an undead water mob.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Not a Zombie subclass, unlike the game.
 */
public class Drowned extends Mob {
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean canBreatheUnderwater() { return true; }
}
