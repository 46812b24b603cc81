// Stand-in for Minecraft: net.minecraft.server.commands.data.DataCommands, "data get entity <target> <path>": the
// NBT an entity's data holds at the path (a top-level key such as Pos or Motion in the stand-in).
package net.minecraft.server.commands.data;

import java.util.stream.Collectors;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class DataCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("data").requires(source -> source.hasPermission(2))
                .then(Commands.literal("get").then(Commands.literal("entity")
                        .then(Commands.argument("target", EntityArgument.entity())
                                .then(Commands.argument("path", StringReader::readUnquotedString)
                                        .executes(context -> getData(context.getSource(), EntityArgument.getEntity(context, "target"),
                                                context.getArgument("path", String.class))))))));
    }

    private static int getData(CommandSourceStack source, Entity entity, String path) throws CommandSyntaxException {
        Tag tag = entity.saveWithoutId(new CompoundTag()).get(path);
        if (tag == null) throw new CommandSyntaxException("Found no elements matching " + path, null, -1);
        source.sendSuccess(() -> Component.literal(entity.getName().getString() + " has the following entity data: " + snbt(tag)), false);
        // The result is always 1 here, unlike the game, which returns a number tag's floored
        // value, a list's or compound's size, or a string's length.
        return 1;
    }

    /** The tag as text, doubles with their suffix as the game writes them. */
    private static String snbt(Tag tag) {
        if (tag instanceof DoubleTag d) return d.value() + "d";
        if (tag instanceof ListTag list) return list.stream().map(DataCommands::snbt).collect(Collectors.joining(", ", "[", "]"));
        return tag.toString();
    }
}
