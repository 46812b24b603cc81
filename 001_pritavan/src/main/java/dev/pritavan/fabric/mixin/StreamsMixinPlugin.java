package dev.pritavan.fabric.mixin;

import dev.pritavan.compat.DynamicTreesCompat;
import dev.pritavan.compat.MixinTargetProbe;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Conditionally includes mixins that only make sense when the corresponding optional dependency is present.
 */
public final class StreamsMixinPlugin implements IMixinConfigPlugin {

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Null means no refmap is named by the plugin.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Skip the mixin if the target can't be resolved; an absent target means our hook has no host.
        try {
            // Game and loader classes skip the presence probe. Any other target must resolve on
            // the classpath.
            if (!MixinTargetProbe.isGameOrLoaderClass(targetClassName) && !MixinTargetProbe.classPresent(targetClassName)) {
                return false;
            }
        } catch (Throwable t) {
            // A probe that throws counts as absent, so the mixin is skipped rather than failing
            // the load.
            return false;
        }
        // Mixins that target third-party classes additionally verify that the target actually carries the
        // methods we inject into, so the mixin skips cleanly instead of erroring on apply.
        if (mixinClassName.endsWith(".ParticularCascadeMixin")
                || mixinClassName.endsWith(".EffectiveCascadeMixin")) {
            // Cascade partners need their mod loaded and the hooked method present.
            boolean particular = mixinClassName.endsWith(".ParticularCascadeMixin");
            try {
                // The mod id is picked by which of the two cascade mixins is asked about.
                if (!FabricLoader.getInstance().isModLoaded(particular ? "particular" : "effective")) return false;
                // hasMethod takes the internal slash-separated class name, hence the dot-to-slash
                // replace.
                return particular
                        ? MixinTargetProbe.hasMethod(targetClassName.replace('.', '/'), "updateCascade", 3, true)
                        : MixinTargetProbe.hasMethod(targetClassName.replace('.', '/'), "addGenerator", 2, true);
            } catch (Throwable t) {
                return false;
            }
        }
        if (mixinClassName.endsWith(".DynamicTreesGroundMixin")) {
            try {
                boolean loaded = FabricLoader.getInstance().isModLoaded("dynamictrees");
                // Presence is reported before the method probe, so the compat knows the mod is
                // loaded even if the hook cannot attach.
                DynamicTreesCompat.present(loaded);
                // The mixin needs this exact 3-arg helper on this build, or it must not apply at all.
                boolean ready = loaded && MixinTargetProbe.hasMethod(targetClassName.replace('.', '/'),
                        "findGround", 3, false, "Ljava/util/List;");
                // armed is called only when the mixin will apply. attached follows later, in
                // postApply.
                if (ready) DynamicTreesCompat.armed();
                return ready;
            } catch (Throwable t) {
                return false;
            }
        }
        if (mixinClassName.endsWith(".FlowingFluidsPartnerMixin")) {
            try {
                return FabricLoader.getInstance().isModLoaded("flowing_fluids");
            } catch (Throwable t) {
                return false;
            }
        }
        if (mixinClassName.endsWith(".SableBeyondWaterMixin")) {
            // Requires sable_beyond 0.5 or newer.
            try {
                // A missing mod container gives false, as does a version below 0.5.
                return FabricLoader.getInstance().getModContainer("sable_beyond")
                        .map(mc -> mc.getMetadata().getVersion().getFriendlyString())
                        .map(StreamsMixinPlugin::atLeast050)
                        .orElse(false);
            } catch (Throwable t) {
                return false;
            }
        }
        if (mixinClassName.endsWith(".WorldRenderingSettingsMixin")) {
            // Skip the injection outright if the target Iris build doesn't carry setBlockStateIds.
            try {
                return MixinTargetProbe.hasMethod(targetClassName.replace('.', '/'), "setBlockStateIds", 1, false);
            } catch (Throwable t) {
                return false;
            }
        }
        // Every mixin not named above applies once its target resolves.
        return true;
    }

    /** Lenient major.minor read; build and pre-release suffixes are ignored. */
    private static boolean atLeast050(String version) {
        // Everything from the first + or - on is dropped, e.g. "0.5.2+build.7" becomes "0.5.2".
        String core = version.split("[+-]")[0];
        String[] parts = core.split("\\.");
        int major = parts.length > 0 ? parseOr0(parts[0]) : 0;
        int minor = parts.length > 1 ? parseOr0(parts[1]) : 0;
        // Any major above 0 passes, so "1.0" is accepted. "0.4.9-beta" gives 0 and 4, which is
        // rejected.
        return major > 0 || minor >= 5;
    }

    private static int parseOr0(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            // Non-numeric parts count as 0, so "x.y" reads as 0.0 and is rejected.
            return 0;
        }
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // These names are applied in addition to those in the mixin config.
        return List.of(
                "EntityFluidInteractionFlowMixin"
        );
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        if (mixinClassName.endsWith(".DynamicTreesGroundMixin")) {
            // This runs only after the mixin has actually been applied, unlike the armed call in
            // shouldApplyMixin.
            DynamicTreesCompat.attached();
        }
    }
}
