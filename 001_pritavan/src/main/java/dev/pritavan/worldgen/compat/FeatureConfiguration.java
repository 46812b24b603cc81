package dev.pritavan.worldgen.compat;

/**
 * Base type for worldgen feature configurations.
 */
public interface FeatureConfiguration {
}
