// Stand-in for Minecraft: net.minecraft.server.level.ServerPlayer, a player on the server with its link to the client.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(level, name, uuid);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(new Connection(), this);
    }

    /** A player's moves come from its client, not from the server's physics. */
    @Override
    public void aiStep() {
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    /** A teleport reaches the player's client. */
    @Override
    public void teleportTo(double x, double y, double z) {
        connection.teleport(x, y, z);
    }

    public MinecraftServer getServer() { return server; }

    /** Changes the game mode and with it the abilities, which reach the client; false if it already was that mode. */
    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode == gameMode) return false;
        this.gameMode = gameMode;
        gameMode.updatePlayerAbilities(getAbilities());
        onUpdateAbilities();
        return true;
    }

    /** Sends the abilities to this player's client. */
    @Override
    public void onUpdateAbilities() {
        connection.send(new ClientboundPlayerAbilitiesPacket(getAbilities()));
    }

    /** The player as a command source: operator level 4 in the stand-in's single-player world. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), net.minecraft.world.phys.Vec2.ZERO, level(), 4,
                getScoreboardName(), getName(), server, this);
    }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }

    /** Sends the message to this player's client, or prints it when no client is connected. */
    @Override
    public void sendSystemMessage(Component message) {
        if (connection.connection.isConnected()) {
            connection.send(new ClientboundSystemChatPacket(message, false));
        } else {
            System.out.println("[to " + getScoreboardName() + "] " + message.getString());
        }
    }
}
