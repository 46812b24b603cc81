// Stand-in for Minecraft: net.minecraft.server.commands.WeatherCommand, "weather clear" and "weather rain <duration>"
// (in ticks): the overworld's weather, whose rain level then fades in or out.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class WeatherCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The game also has weather thunder and makes every duration optional, choosing one when
        // it is left out; here clear takes none and rain needs one.
        dispatcher.register(Commands.literal("weather").requires(source -> source.hasPermission(2))
                .then(Commands.literal("clear").executes(context -> setClear(context.getSource())))
                .then(Commands.literal("rain").then(Commands.argument("duration", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                        .executes(context -> setRain(context.getSource(), IntegerArgumentType.getInteger(context, "duration"))))));
    }

    private static int setClear(CommandSourceStack source) {
        source.getServer().overworld().setWeatherParameters(0, false);
        source.sendSuccess(() -> Component.literal("Set the weather to clear"), true);
        return 0;
    }

    private static int setRain(CommandSourceStack source, int time) {
        source.getServer().overworld().setWeatherParameters(time, true);
        source.sendSuccess(() -> Component.literal("Set the weather to rain"), true);
        return time;
    }
}
