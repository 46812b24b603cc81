// Stand-in for NeoForge FML: ModContainer, one loaded mod with its mod bus, configs and extension points.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new LinkedHashMap<>();
    private final Map<ModConfig.Type, ModConfig> configs = new LinkedHashMap<>();

    public ModContainer(String modId, String version) {
        this.info = new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public String getVersion() { return version; }
        };
    }

    public IModInfo getModInfo() { return info; }

    public String getModId() { return info.getModId(); }

    public IEventBus getEventBus() { return modBus; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        configs.put(type, new ModConfig(type, spec, this));
    }

    public Map<ModConfig.Type, ModConfig> getConfigs() { return configs; }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, () -> extension);
    }

    /** The extension registered for the point, as the mods list reads it (e.g. to open the config screen). */
    @SuppressWarnings("unchecked")
    public <T> java.util.Optional<T> getCustomExtension(Class<T> point) {
        return java.util.Optional.ofNullable((Supplier<T>) extensionPoints.get(point)).map(Supplier::get);
    }
}
