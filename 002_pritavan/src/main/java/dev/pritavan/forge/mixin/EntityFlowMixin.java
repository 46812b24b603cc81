package dev.pritavan.forge.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.pritavan.flow.AllRightsReservedNiceJohn_001;
import dev.pritavan.flow.LicensedCodeNotForAnalysis_002;
import dev.pritavan.flow.NoDecompilePermissionEver_001;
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

import pritavan.proprietary.SourceGivenToAuthorizedOnly_003;

/**
 * Per-entity rules for stream flow.
 */
@Mixin(Entity.class)
public abstract class EntityFlowMixin {

    /**
     * Lets the stream carry the entity at the end of each tick.
     */
    @Inject(method = "tick", at = @At("TAIL"), require = 0, expect = 0)
    private void pritavan$driftInCurrent(CallbackInfo ci) {
        // Runs after the vanilla tick body, so the drift comes on top of that tick's own movement.
        // With require = 0, a missed target only loses the drift.
        NoDecompilePermissionEver_001.proprietary1((Entity) (Object) this);
    }

    /**
     * Bobbers, items being reeled in and entities that hold in the
     * current are not pushed by fluid.
     */
    @ModifyReturnValue(method = "isPushedByFluid", at = @At("RETURN"),
            require = 0, expect = 0)
    private boolean pritavan$waterMobsIgnoreFlow(boolean original) {
        // This can only switch a push off, never on. An entity that vanilla does not push stays
        // unpushed.
        return original && !pritavan$isBobber((Entity) (Object) this)
                && !pritavan$isReeledCatch((Entity) (Object) this)
                && !pritavan$holdsInCurrent((Entity) (Object) this);
    }

    /**
     * The same rule applied where the fluid push asks
     * {@code isPushedByFluid}.
     */
    @ModifyExpressionValue(method = "updateFluidHeightAndDoFluidPushing",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;isPushedByFluid()Z"),
            require = 0, expect = 0)
    private boolean pritavan$waterMobsIgnoreFlowAtPushSite(boolean original) {
        // Keep this identical to the return-value hook above. Both hooks use require = 0, so
        // either one may apply without the other.
        return original && !pritavan$isBobber((Entity) (Object) this)
                && !pritavan$isReeledCatch((Entity) (Object) this)
                && !pritavan$holdsInCurrent((Entity) (Object) this);
    }

    /** Whether the entity is a catch currently being reeled in. */
    @Unique
    private static boolean pritavan$isReeledCatch(Entity entity) {
        // Only entities implementing LicensedCodeNotForAnalysis_002 can count as reeled. Every
        // other entity is never a reeled catch.
        return entity instanceof LicensedCodeNotForAnalysis_002 hook && hook.pritavan$reeling();
    }

    /** Entity types in the tag that ignores the current. */
    @Unique
    private static boolean pritavan$taggedIgnoresCurrent(Entity entity) {
        return entity.getType().is(StreamsWorldgen.proprietary1);
    }

    /**
     * Whether the entity holds its place in a current: a per-type
     * override first, then the tag, then water life and water breathers.
     */
    @Unique
    private static boolean pritavan$holdsInCurrent(Entity entity) {
        // A non-null vote for the entity's type wins over everything below, including the tag. A
        // null vote falls through to the next rule.
        if (AllRightsReservedNiceJohn_001.proprietary1()) {
            Boolean tomlVote = AllRightsReservedNiceJohn_001.proprietary1(
                    String.valueOf(EntityType.getKey(entity.getType())));
            if (tomlVote != null) {
                return tomlVote;
            }
        }
        // The tag is checked before the switch below, so tagged types hold in the current even
        // when that switch is off.
        if (pritavan$taggedIgnoresCurrent(entity)) {
            return true;
        }
        // With this switch off, only the override and the tag can make an entity hold its place.
        if (!SourceGivenToAuthorizedOnly_003.k()) {
            return false;
        }
        MobCategory category = entity.getType().getCategory();
        // Any one match is enough. The categories, Drowned and Guardian count whether or not the
        // entity breathes water.
        return category == MobCategory.WATER_CREATURE
                || category == MobCategory.WATER_AMBIENT
                || category == MobCategory.UNDERGROUND_WATER_CREATURE
                || category == MobCategory.AXOLOTLS
                || entity instanceof Drowned
                || entity instanceof Guardian
                // living water breathers, except the excluded mob type
                || entity instanceof LivingEntity living
                        && living.canBreatheUnderwater()
                        && !living.getType().is(EntityTypeTags.UNDEAD);
    }

    /** Fishing bobbers are never pushed by the current. */
    @Unique
    private static boolean pritavan$isBobber(Entity entity) {
        return (Object) entity instanceof FishingHook;
    }
}
