// Stand-in for Minecraft: net.minecraft.client.resources.model.sprite.Material, a texture named for a model.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

public record Material(Identifier texture) {
}
