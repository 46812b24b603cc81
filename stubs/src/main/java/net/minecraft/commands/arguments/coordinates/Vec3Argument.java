// Stand-in for Minecraft: net.minecraft.commands.arguments.coordinates.Vec3Argument, a position given as
// three numbers (absolute only in the stand-in).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.world.phys.Vec3;

/**
 * The game adds 0.5 to whole x and z values, so 1 64 2 gives 1.5, 64, 2.5; this reads all three
 * numbers unchanged.
 */
public class Vec3Argument implements ArgumentType<Vec3> {
    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<?> context, String name) {
        return context.getArgument(name, Vec3.class);
    }

    @Override
    public Vec3 parse(StringReader reader) throws CommandSyntaxException {
        double x = reader.readDouble();
        reader.expect(' ');
        double y = reader.readDouble();
        reader.expect(' ');
        return new Vec3(x, y, reader.readDouble());
    }
}
