// Stand-in for Forge FML: FMLLoader.isProduction (the host runner launches outside a dev workspace).
package net.minecraftforge.fml.loading;

public class FMLLoader {
    public static boolean isProduction() {
        return !Boolean.getBoolean("forge.dev");
    }
}
