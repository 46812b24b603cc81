/*
 * A single shared configuration for features that take no settings; its codec stores no fields and
 * always decodes to that one instance.
 */
package dev.pritavan.worldgen.compat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public final class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    public static final Codec<NoneFeatureConfiguration> CODEC = MapCodec.unitCodec(INSTANCE);

    /**
     * Being private keeps INSTANCE the only value of this type.
     */
    private NoneFeatureConfiguration() {
    }
}
