// Stand-in for Minecraft: net.minecraft.client.particle.TextureSheetParticle, a quad particle that picks its sprite from a set.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, null);
    }

    public void pickSprite(SpriteSet sprites) {
        setSprite(sprites.get(random));
    }

    /** The sheet the particle is drawn from; opaque unless a subclass says otherwise. */
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    @Override
    protected Layer getLayer() {
        return getRenderType() == ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT ? Layer.TRANSLUCENT : Layer.OPAQUE;
    }
}
