// Stand-in for Brigadier: com.mojang.brigadier.arguments.IntegerArgumentType, a whole number
// between two bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + result, reader.getString(), start);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must not be more than " + maximum + ", found " + result, reader.getString(), start);
        }
        return result;
    }

    /**
     * Always prints both bounds, unlike Brigadier, which prints integer() or integer(min) when a
     * bound is left at Integer's extreme.
     */
    @Override
    public String toString() {
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
