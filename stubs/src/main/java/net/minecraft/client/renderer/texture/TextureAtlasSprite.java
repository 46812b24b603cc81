// Stand-in for Minecraft: net.minecraft.client.renderer.texture.TextureAtlasSprite, a named picture in a texture atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier name;

    /** Stand-in: a sprite is known by its name only. */
    public TextureAtlasSprite(Identifier name) {
        this.name = name;
    }

    @Override
    public String toString() { return "TextureAtlasSprite{name='" + name + "'}"; }
}
