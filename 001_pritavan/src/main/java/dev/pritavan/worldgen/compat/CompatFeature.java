package dev.pritavan.worldgen.compat;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * The mod's worldgen feature base, independent of how the game shapes its features: a feature
 * reads its configuration with a codec and places from this package's {@link FeaturePlaceContext}.
 * To the game it is a feature whose configuration is a {@link Bound} holding the decoded one.
 *
 * @param <C> configuration type
 */
public abstract class CompatFeature<C> extends Feature<CompatFeature.Bound> {

    @SuppressWarnings("unchecked")
    protected CompatFeature(Codec<C> codec) {
        super(codec.xmap(Bound::new, bound -> (C) bound.config));
    }

    /** Places the feature; true when anything was placed. */
    public abstract boolean place(FeaturePlaceContext<C> context);

    @Override
    @SuppressWarnings("unchecked")
    public final boolean place(net.minecraft.world.level.levelgen.feature.FeaturePlaceContext<Bound> context) {
        return place(new FeaturePlaceContext<>(context.level(), context.chunkGenerator(), context.random(),
                context.origin(), (C) context.config().config));
    }

    /** Registers {@code feature} with the game as the feature {@code id}. */
    public static void register(Identifier id, CompatFeature<?> feature) {
        Registry.register(BuiltInRegistries.FEATURE, id, feature);
    }

    /** The mod feature behind a game feature, or null when it is not one of the mod's. */
    public static CompatFeature<?> typeOf(Feature<?> feature) {
        return feature instanceof CompatFeature<?> mod ? mod : null;
    }

    /** A game-side configuration: the mod feature's own configuration, as decoded. */
    public static final class Bound implements net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration {
        private final Object config;

        private Bound(Object config) {
            this.config = config;
        }

        public Object config() {
            return config;
        }
    }
}
