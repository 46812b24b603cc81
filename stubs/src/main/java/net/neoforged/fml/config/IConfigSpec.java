// Stand-in for NeoForge FML: IConfigSpec, what ModContainer.registerConfig takes.
package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.Path;

public interface IConfigSpec {
    boolean isLoaded();

    /** Loader side: reads the spec's values from its file, writing the defaults first if absent. */
    void load(Path file) throws IOException;
}
