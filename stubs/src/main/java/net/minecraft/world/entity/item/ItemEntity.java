// Stand-in for Minecraft: net.minecraft.world.entity.item.ItemEntity, a dropped item that falls, floats in water and drifts.
package net.minecraft.world.entity.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) { this.item = item; }

    /** The item it carries: {Item:{id:"<item id>",count:<n>}}. */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        tag.getCompound("Item").ifPresent(stack -> setItem(new ItemStack(
                BuiltInRegistries.ITEM.getValue(Identifier.parse(stack.getStringOr("id", "air"))), stack.getIntOr("count", 1))));
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        if (isInWater()) {
            // Items bob up slowly in water and lose speed.
            setDeltaMovement(v.x * 0.99, v.y + (v.y < 0.06 ? 5.0E-4 : 0.0), v.z * 0.99);
        } else {
            setDeltaMovement(v.add(0.0, -0.04, 0.0));
        }
        move(MoverType.SELF, getDeltaMovement());
        // Ground friction is fixed at 0.6 here, while the game uses the friction of the block
        // below, such as 0.98 for ice.
        double friction = onGround() ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
    }
}
