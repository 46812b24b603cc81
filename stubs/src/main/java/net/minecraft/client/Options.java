// Stand-in for Minecraft: net.minecraft.client.Options, the client's options.
package net.minecraft.client;

import net.minecraft.server.level.ParticleStatus;

public class Options {
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    public OptionInstance<ParticleStatus> particles() { return particles; }
}
