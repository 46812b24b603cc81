// Stand-in for the Fabric loader: net.fabricmc.loader.api.Version, a mod's version.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
