package dev.pritavan.flow;

import dev.pritavan.config.StreamsSettings;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

/**
 * The strength of the current's push per kind of entity: players, boats and all other mobs each take
 * their own setting; items always get the full push.
 */
public final class CurrentPush {
    private CurrentPush() {
    }

    /** The push strength for the entity; every mob counts the same. */
    public static double factor(Entity entity) {
        // Anything not a player, boat or item falls through to the mob setting, including
        // non-living entities.
        if (entity instanceof Player) return StreamsSettings.playerPush();
        if (entity instanceof AbstractBoat) return StreamsSettings.boatPush();
        if (entity instanceof ItemEntity) return 1.0; // items always get the full push
        return StreamsSettings.mobPush();
    }
}
