// Stand-in for Minecraft: net.minecraft.commands.arguments.selector.EntitySelector, a target selector:
// @e (every entity), @p (the nearest player) or @s (the source's own entity), with the options type=<id> and limit=<n>.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private final boolean playersOnly;
    private final boolean currentEntity;
    private final Identifier type;
    private final int maxResults;

    public EntitySelector(boolean playersOnly, boolean currentEntity, Identifier type, int maxResults) {
        this.playersOnly = playersOnly;
        this.currentEntity = currentEntity;
        this.type = type;
        this.maxResults = maxResults;
    }

    /** The entities of every level that match, in the levels' order (@p: nearest the source first), up to the limit. */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e.isRemoved() || playersOnly && !(e instanceof Player) || currentEntity && e != source.getEntity()) continue;
                if (type == null || type.equals(EntityType.getKey(e.getType()))) found.add(e);
            }
        }
        Vec3 at = source.getPosition();
        if (playersOnly) found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at.x, at.y, at.z)));
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found", null, -1);
        return found.get(0);
    }
}
