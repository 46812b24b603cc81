// Stand-in for NeoForge: ModConfigSpec, a mod's TOML config (builder, values, file load). NeoForge's spec
// is a fork of Forge's ForgeConfigSpec, so this stand-in reuses the Forge stand-in's implementation.
package net.neoforged.neoforge.common;

import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec extends ForgeConfigSpec implements IConfigSpec {
    private ModConfigSpec(List<ConfigValue<?>> values, Map<String, List<String>> sections) {
        super(values, sections);
    }

    public static class Builder extends ForgeConfigSpec.Builder {
        @Override
        public ModConfigSpec build() { return (ModConfigSpec) super.build(); }

        @Override
        protected ForgeConfigSpec create(List<ConfigValue<?>> values, Map<String, List<String>> sections) {
            return new ModConfigSpec(values, sections);
        }
    }
}
