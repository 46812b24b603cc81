// Stand-in for Minecraft: net.minecraft.network.RegistryFriendlyByteBuf, a byte buffer that knows the registries.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
    }

    public RegistryFriendlyByteBuf(byte[] bytes, RegistryAccess registryAccess) {
        super(bytes);
    }
}
