// Stand-in for Minecraft: net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket, whether the client's
// player now flies.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

public record ServerboundPlayerAbilitiesPacket(boolean isFlying) implements Packet<ServerGamePacketListener> {
    public ServerboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.flying);
    }

    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handlePlayerAbilities(this);
    }
}
