// Stand-in for NeoForge FML: FMLPaths, the game and config directories.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** Under the game directory, which is the working directory unless -Dneoforge.gameDir names another. */
    public Path get() {
        return Path.of(System.getProperty("neoforge.gameDir", ".")).toAbsolutePath().normalize().resolve(relative);
    }
}
