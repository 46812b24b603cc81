// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket, the player's abilities as
// the server set them (whether it flies and may fly).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

public record ClientboundPlayerAbilitiesPacket(boolean isFlying, boolean canFly) implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.flying, abilities.mayfly);
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handlePlayerAbilities(this);
    }
}
