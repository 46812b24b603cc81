// Stand-in for Minecraft: net.minecraft.commands.arguments.EntityArgument, one entity named by a target
// selector (@e[type=<id>,limit=1], @p or @s).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static EntityArgument entity() {
        return new EntityArgument();
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        reader.expect('@');
        char kind = reader.canRead() ? reader.peek() : ' ';
        if (kind != 'e' && kind != 'p' && kind != 's') throw new CommandSyntaxException("Unknown selector type '" + kind + "'", reader.getString(), start);
        reader.skip();
        Identifier type = null;
        int limit = kind == 'e' ? Integer.MAX_VALUE : 1;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String option = reader.readUnquotedString();
                reader.expect('=');
                switch (option) {
                    case "type" -> type = new IdentifierArgument().parse(reader);
                    case "limit" -> limit = reader.readInt();
                    default -> throw new CommandSyntaxException("Unknown option '" + option + "'", reader.getString(), at);
                }
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        // This also rejects limit=0, where the game refuses only limits above one.
        if (limit != 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one",
                reader.getString(), start);
        return new EntitySelector(kind == 'p', kind == 's', type, limit);
    }
}
