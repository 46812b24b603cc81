// Stand-in for NeoForge SPI: IModInfo, a mod's metadata from neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    /** The mod's version as written in neoforge.mods.toml (callers only print it). */
    String getVersion();
}
