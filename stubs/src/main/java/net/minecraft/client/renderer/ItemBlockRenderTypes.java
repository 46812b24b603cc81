// Stand-in for Minecraft: net.minecraft.client.renderer.ItemBlockRenderTypes, which batch each fluid is drawn in.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.material.Fluid;

public class ItemBlockRenderTypes {
    private static final Map<Fluid, RenderType> FLUID_LAYERS = new HashMap<>();

    private ItemBlockRenderTypes() {
    }

    public static void setRenderLayer(Fluid fluid, RenderType type) {
        FLUID_LAYERS.put(fluid, type);
    }
}
