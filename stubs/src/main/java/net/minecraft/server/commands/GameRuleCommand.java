// Stand-in for Minecraft: net.minecraft.server.commands.GameRuleCommand, "gamerule <rule> true|false" for the
// stand-in's boolean rules: sets the rule.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> gamerule = Commands.literal("gamerule").requires(source -> source.hasPermission(2));
        // Unlike the game, a rule named without a value has no executable form here, while the
        // game replies with the rule's current value.
        for (String rule : new GameRules().names()) {
            gamerule.then(Commands.literal(rule)
                    .then(Commands.argument("value", StringReader::readBoolean)
                            .executes(context -> setRule(context.getSource(), rule, context.getArgument("value", Boolean.class)))));
        }
        dispatcher.register(gamerule);
    }

    private static int setRule(CommandSourceStack source, String rule, boolean value) {
        source.getServer().getGameRules().set(rule, value);
        source.sendSuccess(() -> Component.literal("Gamerule " + rule + " is now set to: " + value), true);
        return value ? 1 : 0;
    }
}
