// Stand-in for NeoForge FML: FMLEnvironment, the side this run is and whether it is a production launch.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = !Boolean.getBoolean("neoforge.dev");
}
