// Stand-in for Minecraft: net.minecraft.client.player.LocalPlayer, the player this client controls.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, String name, UUID uuid) {
        super(level, name, uuid);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Moves under the client's control, then tells the server where the player is. */
    @Override
    public void tick() {
        super.tick();
        connection.send(new ServerboundMovePlayerPacket(getX(), getY(), getZ(), onGround()));
    }

    /** Tells the server whether the player now flies. */
    @Override
    public void onUpdateAbilities() {
        connection.send(new ServerboundPlayerAbilitiesPacket(getAbilities()));
    }

    /** Shows the message in chat, or in the action bar when overlay is set. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) minecraft.gui.setOverlayMessage(message, false); else minecraft.gui.getChat().addMessage(message);
    }

    @Override
    public ClientLevel level() { return (ClientLevel) super.level(); }
}
