// Stand-in for Minecraft: net.minecraft.world.level.GameType, a player's game mode and the abilities it gives.
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String name;

    GameType(String name) { this.name = name; }

    public String getName() { return name; }

    /** The mode's name as the game shows it, e.g. "Creative Mode". */
    public Component getLongDisplayName() { return Component.literal(Character.toUpperCase(name.charAt(0)) + name.substring(1) + " Mode"); }

    /** Creative and spectator players may fly (a spectator flies at once); the others neither may nor do. */
    public void updatePlayerAbilities(Abilities abilities) {
        abilities.mayfly = this == CREATIVE || this == SPECTATOR;
        if (this == SPECTATOR) abilities.flying = true;
        else if (this != CREATIVE) abilities.flying = false;
    }
}
