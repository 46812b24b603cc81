// Stand-in for Forge FML: ModContainer, one loaded mod.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;
    private final IEventBus modBus = new EventBus();
    private final Map<ModConfig.Type, ModConfig> configs = new HashMap<>();

    public ModContainer(String modId, String version) {
        // Only the mod id and version are known here; Forge reads the full IModInfo from
        // mods.toml.
        this.info = new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public String getVersion() { return version; }
        };
    }

    public IModInfo getModInfo() { return info; }

    public String getModId() { return info.getModId(); }

    public IEventBus getEventBus() { return modBus; }

    public void addConfig(ModConfig config) { configs.put(config.getType(), config); }

    public Map<ModConfig.Type, ModConfig> getConfigs() { return configs; }
}
