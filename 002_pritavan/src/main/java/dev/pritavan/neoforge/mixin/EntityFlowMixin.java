package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.pritavan.flow.MobFlowOverrides;
import dev.pritavan.flow.ReelingCatch;
import dev.pritavan.flow.DriftingEntities;
import dev.pritavan.neoforge.FluidPushExempt;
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

import dev.pritavan.neoforge.StreamsConfigNeo;

/**
 * Entity-side current behavior: entities drift with the current after each tick, while fishing hooks,
 * reeled catches, current-holding mobs and Sable bodies are not pushed by flowing water.
 */
@Mixin(Entity.class)
public abstract class EntityFlowMixin implements FluidPushExempt {

    /** Applies the stream current drift at the end of the entity tick. */
    @Inject(method = "tick", at = @At("TAIL"), require = 0, expect = 0)
    private void pritavan$driftInCurrent(CallbackInfo ci) {
        // Runs after the rest of tick. With require = 0 and expect = 0, a tick that cannot be
        // matched is skipped instead of failing the load.
        DriftingEntities.carry((Entity) (Object) this);
    }

    /** Anchored entities are not pushed by fluid flow. */
    @ModifyReturnValue(method = "isPushedByFluid", at = @At("RETURN"), require = 0, expect = 0)
    private boolean pritavan$waterMobsIgnoreFlow(boolean pushed) {
        final Entity self = (Entity) (Object) this;
        // The vanilla result acts only as a gate, so any exemption can switch a push off but never
        // on. Reeled catches are exempt here, but not in pritavan$fluidPushExempt.
        return pushed && !pritavan$isBobber(self) && !pritavan$isReeledCatch(self)
                && !pritavan$holdsInCurrent(self) && !pritavan$isSableBody(self);
    }

    /** Exemption checked at the push site in {@code EntityFluidInteraction.applyCurrentTo}. */
    @Override
    public boolean pritavan$fluidPushExempt() {
        final Entity self = (Entity) (Object) this;
        // Unlike isPushedByFluid above, a reeled catch is not exempt here, so this check alone
        // does not stop it at the push site.
        return pritavan$isBobber(self) || pritavan$holdsInCurrent(self) || pritavan$isSableBody(self);
    }

    // Caches per entity class whether it belongs to the Sable mod.
    @Unique
    private static final ClassValue<Boolean> PRITAVAN$SABLE_BODY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // Matching by class-name prefix means the other mod's classes never need to be loaded
            // here. The answer is cached per concrete runtime class, so each subclass is tested
            // once.
            return type.getName().startsWith("dev.ryanhcode.sable");
        }
    };

    @Unique
    private static boolean pritavan$isSableBody(Entity entity) {
        return PRITAVAN$SABLE_BODY.get(((Object) entity).getClass()).booleanValue();
    }

    /** A catch that is being reeled in is not pushed by the current. */
    @Unique
    private static boolean pritavan$isReeledCatch(Entity e) {
        // Entities that do not implement ReelingCatch are never a reeled catch.
        return e instanceof ReelingCatch && ((ReelingCatch) e).pritavan$reeling();
    }

    @Unique
    private static boolean pritavan$taggedIgnoresCurrent(Entity entity) {
        return entity.getType().builtInRegistryHolder().is(StreamsWorldgen.IGNORES_CURRENT);
    }

    /**
     * Per-entity-type override first, then the ignores-current tag, then (when enabled) water mobs,
     * drowned, guardians, aquatic-tagged entities and non-undead underwater breathers.
     */
    @Unique
    private static boolean pritavan$holdsInCurrent(Entity entity) {
        if (MobFlowOverrides.any()) {
            // The key is the type's registry id as text, such as "minecraft:cod". A non-null
            // override wins over every rule below, including the tag. A null override falls
            // through.
            final Boolean override = MobFlowOverrides.verdict(String.valueOf(EntityType.getKey(entity.getType())));
            if (override != null) {
                return override;
            }
        }
        // Tagged types hold in the current even when waterMobsIgnoreFlow() is false.
        if (pritavan$taggedIgnoresCurrent(entity)) {
            return true;
        }
        // The broad category and breathing rules apply only while waterMobsIgnoreFlow() returns true.
        if (!StreamsConfigNeo.waterMobsIgnoreFlow()) {
            return false;
        }
        final var category = entity.getType().getCategory();
        // The undead exclusion applies only to the last clause. Drowned match on their own clause
        // regardless of it.
        return category == MobCategory.WATER_CREATURE
                || category == MobCategory.WATER_AMBIENT
                || category == MobCategory.UNDERGROUND_WATER_CREATURE
                || category == MobCategory.AXOLOTLS
                || entity instanceof Drowned
                || entity instanceof Guardian
                || entity.getType().builtInRegistryHolder().is(EntityTypeTags.AQUATIC)
                || (entity instanceof LivingEntity living
                    && living.canBreatheUnderwater()
                    && !pritavan$isUndead(entity));
    }

    @Unique
    private static boolean pritavan$isUndead(Entity e) {
        return e.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD);
    }

    @Unique
    private static boolean pritavan$isBobber(Entity e) {
        return e instanceof FishingHook;
    }
}
