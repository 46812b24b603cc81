/*
 * Adds stream-current behaviour to every Entity. After each tick, DriftingEntities.carry moves the
 * entity. Two hooks turn fluid pushing off for fishing hooks, for catches being reeled in, and for
 * entities that hold their place: one on the isPushedByFluid result and one on the value
 * updateFluidInteraction reads from it. Both hooks run the same three tests.
 */
package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.pritavan.config.StreamsSettings;

import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityFlowMixin {

    /** Lets the current carry the entity after its own tick. */
    @Inject(method = "tick", at = @At("TAIL"), require = 0, expect = 0)
    private void pritavan$driftInCurrent(CallbackInfo ci) {
        // Injected at TAIL, so carry works on the motion and position the entity's own tick left
        // behind.
        dev.pritavan.flow.DriftingEntities.carry((Entity) (Object) this);
    }

    /** A catch that is being reeled in follows the line, not the water. */
    @Unique
    private static boolean pritavan$isReeledCatch(Entity self) {
        // Only entities implementing ReelingCatch can qualify, and only while they report reeling.
        return self instanceof dev.pritavan.flow.ReelingCatch r && r.pritavan$reeling();
    }

    @Unique
    private static boolean pritavan$taggedIgnoresCurrent(Entity self) {
        return self.getType().builtInRegistryHolder()
                .is(dev.pritavan.worldgen.StreamsWorldgen.IGNORES_CURRENT);
    }

    /**
     * Whether the entity keeps its place in the current: a per-mob override wins, then the tag,
     * then, if enabled in the settings, water mobs and mobs that breathe underwater (except undead).
     */
    @Unique
    private static boolean pritavan$holdsInCurrent(Entity self) {
        // The any() guard skips building the registry key string when no overrides exist.
        if (dev.pritavan.flow.MobFlowOverrides.any()) {
            Boolean say = dev.pritavan.flow.MobFlowOverrides.verdict(
                    String.valueOf(EntityType.getKey(self.getType())));
            // A non-null verdict, true or false, ends the decision, so an override can even
            // release a tagged mob. A null verdict means this type has no entry.
            if (say != null) return say;
        }
        if (pritavan$taggedIgnoresCurrent(self)) return true;
        // With the setting off, only overrides and the tag can make a mob hold.
        if (!StreamsSettings.waterMobsIgnoreFlow()) return false;
        MobCategory cat = self.getType().getCategory();
        // The last clause needs all three of LivingEntity, underwater breathing and not undead. So
        // an undead mob that breathes underwater holds only through an earlier check, as Drowned
        // does explicitly.
        return cat == MobCategory.WATER_CREATURE
                || cat == MobCategory.WATER_AMBIENT
                || cat == MobCategory.UNDERGROUND_WATER_CREATURE
                || cat == MobCategory.AXOLOTLS
                || self instanceof Drowned
                || self instanceof Guardian
                || self.getType().builtInRegistryHolder().is(EntityTypeTags.AQUATIC)
                || self instanceof LivingEntity living
                        && living.canBreatheUnderwater() && !pritavan$isUndead(self);
    }

    @Unique
    private static boolean pritavan$isUndead(Entity self) {
        return self.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD);
    }

    @Unique
    private static boolean pritavan$isBobber(Entity self) {
        return self instanceof FishingHook;
    }

    @ModifyReturnValue(method = "isPushedByFluid", at = @At("RETURN"), require = 0, expect = 0)
    private boolean pritavan$waterMobsIgnoreFlow(boolean original) {
        // original comes first and short-circuits, so the extra tests run only when the entity
        // would be pushed anyway.
        return original
                && !pritavan$isBobber((Entity) (Object) this)
                && !pritavan$isReeledCatch((Entity) (Object) this)
                && !pritavan$holdsInCurrent((Entity) (Object) this);
    }

    /** Same rule where updateFluidInteraction asks isPushedByFluid directly. */
    @ModifyExpressionValue(method = "updateFluidInteraction",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;isPushedByFluid()Z"),
            require = 0, expect = 0)
    private boolean pritavan$waterMobsIgnoreFlowAtPushSite(boolean original) {
        // The call here is virtual, so this also filters subclasses that override isPushedByFluid,
        // which the return-value hook on Entity's own method does not reach.
        return original
                && !pritavan$isBobber((Entity) (Object) this)
                && !pritavan$isReeledCatch((Entity) (Object) this)
                && !pritavan$holdsInCurrent((Entity) (Object) this);
    }
}
