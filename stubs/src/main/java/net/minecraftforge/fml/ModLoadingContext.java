// Stand-in for Forge FML: ModLoadingContext, bound to the mod being constructed.
package net.minecraftforge.fml;


import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    public static ModLoadingContext get() { return INSTANCE; }

    public ModContainer getActiveContainer() { return active; }

    /** Host side: the mod whose constructor runs now. */
    public void setActiveContainer(ModContainer container) { active = container; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        active.addConfig(new ModConfig(type, spec, active));
    }
}
