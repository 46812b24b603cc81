// Stand-in for the Fabric loader: net.fabricmc.loader.api.FabricLoader, what the loader knows about
// this run (side, directories, loaded mods). The host runner (StandInHost) fills it in.
package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.StandInLoader;

import java.nio.file.Path;
import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandInLoader.INSTANCE;
    }

    EnvType getEnvironmentType();

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    boolean isDevelopmentEnvironment();

    Path getConfigDir();
}
