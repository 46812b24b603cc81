// Stand-in for Minecraft: net.minecraft.client.renderer.block.FluidModel, how a fluid is drawn (its textures and tint).
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.resources.model.sprite.Material;

public class FluidModel {
    private FluidModel() {
    }

    /** A fluid model before its textures are looked up. */
    public record Unbaked(Material stillMaterial, Material flowingMaterial, Material overlayMaterial, BlockTintSource tintSource) {
    }
}
