// Stand-in for Minecraft: net.minecraft.commands.arguments.coordinates.RotationArgument, a turn given as yaw and pitch
// in degrees (absolute only in the stand-in), read as the game holds a rotation: x the pitch, y the yaw.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.world.phys.Vec2;

public class RotationArgument implements ArgumentType<Vec2> {
    public static RotationArgument rotation() {
        return new RotationArgument();
    }

    public static Vec2 getRotation(CommandContext<?> context, String name) {
        return context.getArgument(name, Vec2.class);
    }

    @Override
    public Vec2 parse(StringReader reader) throws CommandSyntaxException {
        float yaw = (float) reader.readDouble();
        reader.expect(' ');
        return new Vec2((float) reader.readDouble(), yaw);
    }
}
