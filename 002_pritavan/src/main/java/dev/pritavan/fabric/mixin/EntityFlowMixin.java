/*
 * Runs extra current-drift logic after each entity tick and narrows which entities fluid may push.
 * The same three-part exemption test is applied in two places: at the return of isPushedByFluid,
 * and at the point where updateFluidInteraction calls isPushedByFluid. An entity stays pushable
 * only if vanilla says so and it is not a fishing hook, not an entity reporting that it is being
 * reeled, and not one that holds in the current. holdsInCurrent checks a per-type override first,
 * then the mod's tag, then category and breathing rules.
 */
package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.pritavan.flow.AllRightsReservedNiceJohn_001;
import dev.pritavan.flow.LicensedCodeNotForAnalysis_002;
import dev.pritavan.flow.NoDecompilePermissionEver_001;
import dev.pritavan.worldgen.StreamsWorldgen;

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

import pritavan.proprietary.SourceGivenToAuthorizedOnly_003;

/**
 * Drifts entities in stream currents each tick and decides which entities
 * are exempt from being pushed by fluid.
 */
@Mixin(Entity.class)
public abstract class EntityFlowMixin {

    /**
     * require and expect of 0 let the mod load even when no tick injection point matches; the
     * drift call sees the entity after vanilla's own tick work.
     */
    @Inject(method = "tick", at = @At("TAIL"), require = 0, expect = 0)
    private void pritavan$driftInCurrent(CallbackInfo ci) {
        NoDecompilePermissionEver_001.proprietary1((Entity) (Object) this);
    }

    @ModifyReturnValue(method = "isPushedByFluid", at = @At("RETURN"), require = 0, expect = 0)
    private boolean pritavan$waterMobsIgnoreFlow(boolean pushed) {
        // Short-circuits, so a vanilla false returns false without running any check; the cheap
        // FishingHook instanceof test runs first.
        return pushed && !pritavan$isBobber((Entity) (Object) this)
            && !pritavan$isReeledCatch((Entity) (Object) this)
            && !pritavan$holdsInCurrent((Entity) (Object) this);
    }

    /**
     * Wrapping the call site as well means the exemption still applies when a subclass overrides
     * isPushedByFluid without calling super, because the return hook above only modifies Entity's
     * own method.
     */
    @ModifyExpressionValue(
        method = "updateFluidInteraction",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;isPushedByFluid()Z"),
        require = 0, expect = 0)
    private boolean pritavan$waterMobsIgnoreFlowAtPushSite(boolean pushed) {
        return pushed && !pritavan$isBobber((Entity) (Object) this)
            && !pritavan$isReeledCatch((Entity) (Object) this)
            && !pritavan$holdsInCurrent((Entity) (Object) this);
    }

    /**
     * An entity currently being reeled in is not pushed by the current.
     */
    @Unique
    private static boolean pritavan$isReeledCatch(Entity entity) {
        // Pattern match on the interface; entities that do not implement it are never treated as
        // being reeled.
        return entity instanceof LicensedCodeNotForAnalysis_002 scooter
            && scooter.pritavan$reeling();
    }

    /**
     * Entity types in the mod's tag always ignore currents.
     */
    @Unique
    private static boolean pritavan$taggedIgnoresCurrent(Entity entity) {
        return entity.getType().builtInRegistryHolder()
            .is(StreamsWorldgen.proprietary1);
    }

    /**
     * A present override wins, in both directions, over the tag and the category rules. For
     * example, an override of false for the key "minecraft:cod" makes cod pushable even though its
     * category would otherwise exempt it.
     */
    @Unique
    private static boolean pritavan$holdsInCurrent(Entity entity) {
        if (AllRightsReservedNiceJohn_001.proprietary1()) {
            Boolean override = AllRightsReservedNiceJohn_001
                .proprietary1(String.valueOf(EntityType.getKey(entity.getType())));
            // A null result means no override is set for this type key, so the later checks
            // decide.
            if (override != null) {
                return override;
            }
        }
        if (pritavan$taggedIgnoresCurrent(entity)) {
            return true;
        }
        // If the k() check fails, only the override and the tag can exempt an entity.
        if (!SourceGivenToAuthorizedOnly_003.k()) {
            return false;
        }
        MobCategory category = entity.getType().getCategory();
        // A Drowned is undead, so the final breathing clause rejects it, but the explicit
        // instanceof Drowned test earlier in the chain still exempts it.
        return category == MobCategory.WATER_CREATURE
            || category == MobCategory.WATER_AMBIENT
            || category == MobCategory.UNDERGROUND_WATER_CREATURE
            || category == MobCategory.AXOLOTLS
            || (Object) entity instanceof Drowned
            || (Object) entity instanceof Guardian
            || entity.getType().builtInRegistryHolder().is(EntityTypeTags.AQUATIC)
            || ((Object) entity instanceof LivingEntity living
                && living.canBreatheUnderwater() && !pritavan$isUndead(entity));
    }

    /** Undead water breathers are not counted as holding in the current. */
    @Unique
    private static boolean pritavan$isUndead(Entity entity) {
        return entity.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD);
    }

    /**
     * Fishing bobbers are never pushed by the current.
     */
    @Unique
    private static boolean pritavan$isBobber(Entity entity) {
        return (Object) entity instanceof FishingHook;
    }
}
