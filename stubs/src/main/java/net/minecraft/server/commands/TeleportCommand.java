// Stand-in for Minecraft: net.minecraft.server.commands.TeleportCommand, "teleport" (and "tp") [<target>] <x> <y> <z>
// [<yaw> <pitch>]: moves the target (one entity, e.g. @s), or else the source's entity, there, turned as given (else
// as it was). Run from the console, which has no
// entity, with no target it moves the console and the players (the stand-in's single-player world has the one
// local player). The chunks around the target are generated, as a teleport loads them in the game.
package net.minecraft.server.commands;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.RotationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class TeleportCommand {
    /**
     * Stand-in hook: where a loader stand-in fires its teleport event before an entity moves (the real
     * loader patches this command to fire it).
     */
    public static final List<TeleportHook> TELEPORT_HOOKS = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface TeleportHook {
        void onTeleport(Entity entity, ServerLevel level, Vec3 to);
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : List.of("teleport", "tp")) {
            dispatcher.register(Commands.literal(name).requires(source -> source.hasPermission(2))
                    .then(location(context -> context.getSource().getEntity()))
                    .then(Commands.argument("target", EntityArgument.entity()).then(location(context -> EntityArgument.getEntity(context, "target")))));
        }
    }

    private interface Target {
        Entity get(CommandContext<CommandSourceStack> context) throws CommandSyntaxException;
    }

    /** {@code <x> <y> <z> [<yaw> <pitch>]} moving the target. */
    private static ArgumentBuilder<CommandSourceStack, ?> location(Target target) {
        return Commands.argument("location", Vec3Argument.vec3())
                .executes(context -> teleportToPos(context.getSource(), target.get(context), Vec3Argument.getVec3(context, "location"), null))
                .then(Commands.argument("rotation", RotationArgument.rotation())
                        .executes(context -> teleportToPos(context.getSource(), target.get(context), Vec3Argument.getVec3(context, "location"),
                                RotationArgument.getRotation(context, "rotation"))));
    }

    /** Moves (and with a rotation turns) {@code entity}, or with none (the console's own tp) the console and the players. */
    private static int teleportToPos(CommandSourceStack source, Entity entity, Vec3 to, Vec2 rotation) {
        List<? extends Entity> targets = entity != null ? List.of(entity) : source.getServer().getPlayerList().getPlayers();
        ServerLevel level = source.getLevel();
        if (entity == null) source.setPosition(to);
        for (Entity target : targets) {
            for (TeleportHook hook : TELEPORT_HOOKS) hook.onTeleport(target, level, to);
            if (rotation != null) {
                target.setYRot(rotation.y);
                target.setXRot(rotation.x);
            }
            target.teleportTo(to.x, to.y, to.z);
        }
        source.getServer().generateAreaAround(level, new ChunkPos(Mth.floor(to.x) >> 4, Mth.floor(to.z) >> 4));
        String who = entity != null ? entity.getName().getString() : source.getTextName()
                + (targets.isEmpty() ? "" : " and " + targets.stream().map(e -> e.getName().getString()).toList());
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f", who, to.x, to.y, to.z)), true);
        return Math.max(1, targets.size());
    }
}
