// Stand-in for Minecraft: net.minecraft.world.entity.EntityType, a registered kind of entity with its tags.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, 0.6F, 1.8F);
    /**
     * Every boat and raft here, chest ones included, is made as a plain AbstractBoat, while the
     * game builds separate boat, chest boat, raft and chest raft subclasses.
     */
    public static final EntityType<AbstractBoat> OAK_BOAT = register("oak_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> SPRUCE_BOAT = register("spruce_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> BIRCH_BOAT = register("birch_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> JUNGLE_BOAT = register("jungle_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> ACACIA_BOAT = register("acacia_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> CHERRY_BOAT = register("cherry_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> DARK_OAK_BOAT = register("dark_oak_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> MANGROVE_BOAT = register("mangrove_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> BAMBOO_RAFT = register("bamboo_raft", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> OAK_CHEST_BOAT = register("oak_chest_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> SPRUCE_CHEST_BOAT = register("spruce_chest_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> BIRCH_CHEST_BOAT = register("birch_chest_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> JUNGLE_CHEST_BOAT = register("jungle_chest_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> ACACIA_CHEST_BOAT = register("acacia_chest_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> CHERRY_CHEST_BOAT = register("cherry_chest_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> DARK_OAK_CHEST_BOAT = register("dark_oak_chest_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> MANGROVE_CHEST_BOAT = register("mangrove_chest_boat", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<AbstractBoat> BAMBOO_CHEST_RAFT = register("bamboo_chest_raft", AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    /**
     * The elder guardian is made as a plain Guardian here; the game gives it its own ElderGuardian
     * subclass.
     */
    public static final EntityType<Guardian> ELDER_GUARDIAN = register("elder_guardian", Guardian::new, MobCategory.MONSTER, 1.9975F, 1.9975F);
    /**
     * The ender dragon and wither have no factory in this stub, so create gives null for them,
     * while the game builds both.
     */
    public static final EntityType<Mob> ENDER_DRAGON = register("ender_dragon", null, MobCategory.MONSTER, 16.0F, 8.0F);
    public static final EntityType<Mob> WITHER = register("wither", null, MobCategory.MONSTER, 0.9F, 3.5F);
    public static final EntityType<Drowned> DROWNED = register("drowned", Drowned::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Guardian> GUARDIAN = register("guardian", Guardian::new, MobCategory.MONSTER, 0.85F, 0.85F);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);

    static {
        // Tags are bound in code here to just these holders; in the game they come from data
        // packs, and aquatic there also holds the elder guardian, which this stub leaves out.
        BuiltInRegistries.ENTITY_TYPE.bindTag(EntityTypeTags.UNDEAD, List.of(DROWNED.builtInRegistryHolder(), ZOMBIE.builtInRegistryHolder()));
        BuiltInRegistries.ENTITY_TYPE.bindTag(EntityTypeTags.AQUATIC, List.of(GUARDIAN.builtInRegistryHolder()));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private Holder.Reference<EntityType<?>> holder;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, MobCategory category,
                                                          float width, float height) {
        EntityType<T> type = new EntityType<>(factory, category, width, height);
        type.holder = BuiltInRegistries.ENTITY_TYPE.register(
                ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name)), type);
        return type;
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        if (holder == null) holder = BuiltInRegistries.ENTITY_TYPE.intrusiveHolder(this);
        return holder;
    }

    public boolean is(TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }
    public MobCategory getCategory() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }

    /** A new entity of this type in the level, or null for types that cannot be made this way (players). */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public String toShortString() {
        Identifier id = getKey(this);
        return id == null ? "unregistered" : id.getPath();
    }

    @Override
    public String toString() { return "entity." + toShortString(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
