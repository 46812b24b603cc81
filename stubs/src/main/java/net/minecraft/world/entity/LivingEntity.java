// Stand-in for Minecraft: net.minecraft.world.entity.LivingEntity, an entity that moves under gravity and drag and can hold items in use.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public boolean canBreatheUnderwater() { return false; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    /** Starts holding the item in that hand in use for its use duration. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getItem().getUseDuration(stack, this);
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (isUsingItem()) {
            useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
            if (--useItemRemaining <= 0) stopUsingItem();
        }
        aiStep();
    }

    /** One tick of travel: gravity, then the move, then drag (heavier in water). */
    public void aiStep() {
        boolean water = isInWater();
        setDeltaMovement(getDeltaMovement().add(0.0, water ? -0.005 : -0.08, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        double drag = water ? 0.8 : 0.91;
        setDeltaMovement(getDeltaMovement().multiply(drag, water ? 0.8 : 0.98, drag));
    }
}
