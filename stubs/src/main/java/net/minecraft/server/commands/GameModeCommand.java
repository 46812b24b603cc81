// Stand-in for Minecraft: net.minecraft.server.commands.GameModeCommand, "gamemode <mode>": sets the game mode of
// the player who runs it. Run from the console, which has no player, it sets the players' (as the stand-in's tp
// moves them; the game's console would have to name a target).
package net.minecraft.server.commands;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> gamemode = Commands.literal("gamemode").requires(source -> source.hasPermission(2));
        for (GameType type : GameType.values()) gamemode.then(Commands.literal(type.getName()).executes(context -> setMode(context.getSource(), type)));
        dispatcher.register(gamemode);
    }

    private static int setMode(CommandSourceStack source, GameType type) {
        List<ServerPlayer> players = source.getEntity() instanceof ServerPlayer self ? List.of(self) : source.getServer().getPlayerList().getPlayers();
        int changed = 0;
        for (ServerPlayer player : players) {
            if (!player.setGameMode(type)) continue;
            changed++;
            String mode = type.getLongDisplayName().getString();
            source.sendSuccess(() -> Component.literal(player == source.getEntity() ? "Set own game mode to " + mode
                    : "Set " + player.getName().getString() + "'s game mode to " + mode), true);
        }
        return changed;
    }
}
