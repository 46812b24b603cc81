// Stand-in for the Fabric loader: net.fabricmc.loader.api.ModContainer, one loaded mod.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
