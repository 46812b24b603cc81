package dev.pritavan.forge.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.pritavan.flow.DriftingEntities;
import dev.pritavan.flow.MobFlowOverrides;
import dev.pritavan.forge.StreamsConfigForge;
import dev.pritavan.worldgen.StreamsWorldgen;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link DriftingEntities} carry entities after each tick, and exempts fishing bobbers
 * and water-dwelling mobs from vanilla's fluid push.
 */
@Mixin(Entity.class)
public abstract class EntityFlowMixin {

    /**
     * At TAIL, so carrying acts after this tick's own movement. require 0 keeps loading going if
     * the target is missing.
     */
    @Inject(method = "tick", at = @At("TAIL"), require = 0, expect = 0)
    private void pritavan$driftInCurrent(CallbackInfo ci) {
        DriftingEntities.carry((Entity) (Object) this);
    }

    @ModifyReturnValue(
        method = "isPushedByFluid",
        at = @At("RETURN"),
        require = 0,
        expect = 0
    )
    private boolean pritavan$waterMobsIgnoreFlow(boolean original) {
        // Changes what outside callers of isPushedByFluid see. Only this base method is covered,
        // not subclass overrides.
        return original && !pritavan$isBobber((Entity) (Object) this)
                && !pritavan$holdsInCurrent((Entity) (Object) this);
    }

    @ModifyExpressionValue(
        method = "updateFluidInteraction",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;isPushedByFluid()Z"),
        require = 0,
        expect = 0
    )
    private boolean pritavan$waterMobsIgnoreFlowAtPushSite(boolean original) {
        // Applies the same test at the call inside the push routine, so subclasses that override
        // isPushedByFluid are exempted too.
        return original && !pritavan$isBobber((Entity) (Object) this)
                && !pritavan$holdsInCurrent((Entity) (Object) this);
    }

    /**
     * Whether the entity resists the current: a per-mob override wins; otherwise, when enabled,
     * water mob categories, drowned, guardians, tagged entity types and living entities that
     * breathe underwater (except the undead) hold still.
     */
    @Unique
    private static boolean pritavan$holdsInCurrent(Entity self) {
        // Checked first, so no id string is built when there are no overrides.
        if (MobFlowOverrides.any()) {
            // Per-mob overrides take precedence over the config switch.
            Boolean say = MobFlowOverrides.verdict(
                    String.valueOf(EntityType.getKey(self.getType())));
            // A null verdict means no override for this type, so the config switch decides.
            if (say != null) return say;
        }
        // With the switch off, only an override can make a mob hold still.
        if (!StreamsConfigForge.waterMobsIgnoreFlow()) return false;
        MobCategory cat = self.getType().getCategory();
        // The undead are excluded from the breathing rule, but drowned still hold through their
        // own instanceof test.
        return cat == MobCategory.WATER_CREATURE
                || cat == MobCategory.WATER_AMBIENT
                || cat == MobCategory.UNDERGROUND_WATER_CREATURE
                || cat == MobCategory.AXOLOTLS
                || self instanceof Drowned
                || self instanceof Guardian
                || self.getType().is(StreamsWorldgen.IGNORES_CURRENT)
                || (self instanceof LivingEntity living
                    && (living.canBreatheUnderwater() && !living.getType().is(EntityTypeTags.UNDEAD)));
    }

    /** Fishing bobbers are never pushed by the current. */
    @Unique
    private static boolean pritavan$isBobber(Entity self) {
        return self instanceof FishingHook;
    }
}
