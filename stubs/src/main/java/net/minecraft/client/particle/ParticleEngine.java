// Stand-in for Minecraft: net.minecraft.client.particle.ParticleEngine, makes, ticks and records the client's particles.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    /** At most this many live particles (and recorded requests); the oldest make room. */
    private static final int MAX_PARTICLES = 16384;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<ParticleOptions> spawned = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private ClientLevel level;

    public ParticleEngine(ClientLevel level) {
        this.level = level;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /** Registers a provider that draws from the particle kind's sprites (one sprite named after the kind). */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        providers.put(type, registration.create(new MutableSpriteSet(new TextureAtlasSprite(id))));
    }

    /** Records the request, makes the particle with the kind's provider and adds it; null when the kind has none. */
    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        if (spawned.size() >= MAX_PARTICLES) spawned.remove(0);
        spawned.add(options);
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        if (provider == null || level == null) return null;
        Particle p = provider.createParticle(options, level, x, y, z, xd, yd, zd, random);
        if (p != null) add(p);
        return p;
    }

    public void add(Particle particle) {
        if (particles.size() >= MAX_PARTICLES) particles.remove(0);
        particles.add(particle);
    }

    /** Ticks every live particle and drops the dead ones. */
    public void tick() {
        for (Particle p : List.copyOf(particles)) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }

    /** Stand-in reader: the live particles. */
    public List<Particle> particles() { return particles; }

    public String countParticles() { return String.valueOf(particles.size()); }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** The sprites of one particle kind. */
    public static class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites;

        public MutableSpriteSet(TextureAtlasSprite... sprites) {
            this.sprites = List.of(sprites);
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.get(random.nextInt(sprites.size()));
        }

        @Override
        public TextureAtlasSprite first() { return sprites.get(0); }
    }
}
