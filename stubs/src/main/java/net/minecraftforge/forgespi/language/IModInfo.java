// Stand-in for Forge SPI: IModInfo, a mod's metadata from mods.toml.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    /** The mod's version as written in mods.toml (callers only print it). */
    String getVersion();
}
