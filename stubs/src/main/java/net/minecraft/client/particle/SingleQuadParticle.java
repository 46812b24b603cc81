// Stand-in for Minecraft: net.minecraft.client.particle.SingleQuadParticle, a particle drawn as one textured quad.
package net.minecraft.client.particle;

import org.joml.Quaternionf;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    @Override
    public Particle scale(float factor) {
        quadSize *= factor;
        return this;
    }

    protected void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }

    public FacingCameraMode getFacingCameraMode() { return FacingCameraMode.LOOKAT_XYZ; }

    protected abstract Layer getLayer();

    /** How the quad is turned toward the camera. */
    @FunctionalInterface
    public interface FacingCameraMode {
        /**
         * In this stub the rotation is set to identity and the camera is ignored, unlike
         * Minecraft, which copies the camera's rotation so the quad faces it.
         */
        FacingCameraMode LOOKAT_XYZ = (quaternion, camera, partialTick) -> quaternion.identity();

        void setRotation(Quaternionf quaternion, Camera camera, float partialTick);
    }

    /** Which batch the quad is drawn in. */
    public record Layer(boolean translucent, String name) {
        public static final Layer OPAQUE = new Layer(false, "opaque");
        public static final Layer TRANSLUCENT = new Layer(true, "translucent");
    }
}
