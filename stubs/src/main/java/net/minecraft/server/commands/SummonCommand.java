// Stand-in for Minecraft: net.minecraft.server.commands.SummonCommand, "summon <entity> <x> <y> <z> [nbt]": a new
// entity of that type at the position, its data read from the NBT (an item entity's {Item:{id:"..."}}).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class SummonCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The position is required here, unlike the game, where it is optional and defaults to the
        // source's position.
        dispatcher.register(Commands.literal("summon").requires(source -> source.hasPermission(2))
                .then(Commands.argument("entity", IdentifierArgument.id())
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(context -> spawnEntity(context.getSource(), IdentifierArgument.getId(context, "entity"),
                                        Vec3Argument.getVec3(context, "pos"), new CompoundTag()))
                                .then(Commands.argument("nbt", CompoundTagArgument.compoundTag())
                                        .executes(context -> spawnEntity(context.getSource(), IdentifierArgument.getId(context, "entity"),
                                                Vec3Argument.getVec3(context, "pos"), CompoundTagArgument.getCompoundTag(context, "nbt")))))));
    }

    public static Entity createEntity(CommandSourceStack source, Identifier id, Vec3 pos, CompoundTag nbt) throws CommandSyntaxException {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        if (type == null) throw new CommandSyntaxException("Can't find element '" + id + "' of type 'minecraft:entity_type'", null, -1);
        Entity entity = type.create(source.getLevel());
        if (entity == null) throw new CommandSyntaxException("Unable to summon entity", null, -1);
        entity.load(nbt);
        entity.setPos(pos);
        // Unlike the game, there is no check that the position lies in the world's spawnable
        // bounds, riders in the NBT are not spawned, and a mob summoned without NBT gets no
        // natural spawn setup.
        source.getLevel().addFreshEntity(entity);
        return entity;
    }

    private static int spawnEntity(CommandSourceStack source, Identifier id, Vec3 pos, CompoundTag nbt) throws CommandSyntaxException {
        Entity entity = createEntity(source, id, pos, nbt);
        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()), true);
        return 1;
    }
}
