// Stand-in for Minecraft: net.minecraft.network.RegistryFriendlyByteBuf, a byte buffer that knows the registries.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryFriendlyByteBuf(byte[] bytes, RegistryAccess registryAccess) {
        super(bytes);
        this.registryAccess = registryAccess;
    }
}
