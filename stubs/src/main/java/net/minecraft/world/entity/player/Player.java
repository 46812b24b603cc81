// Stand-in for Minecraft: net.minecraft.world.entity.player.Player, a player with abilities and a name.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Abilities abilities = new Abilities();

    /** Stand-in: a name and id in place of the game profile. */
    protected Player(Level level, String name, UUID uuid) {
        super(EntityType.PLAYER, level);
        this.name = name;
        this.uuid = uuid;
    }

    public Abilities getAbilities() { return abilities; }

    /** Tells the other side of the link about changed abilities: each side's player does (see ServerPlayer, LocalPlayer). */
    public void onUpdateAbilities() {
    }

    @Override
    public Component getName() { return Component.literal(name); }

    @Override
    public String getScoreboardName() { return name; }

    /** Players fly or walk under their own control: no gravity while flying. */
    @Override
    public void aiStep() {
        if (abilities.flying) {
            move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.6));
        } else {
            super.aiStep();
        }
    }

    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println("[" + name + (overlay ? " overlay" : "") + "] " + message.getString());
    }
}
