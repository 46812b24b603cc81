// Stand-in for Forge: PacketDistributor picks the receivers of a channel message.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player));

    private final Function<T, List<ServerPlayer>> receivers;

    private PacketDistributor(Function<T, List<ServerPlayer>> receivers) { this.receivers = receivers; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(receivers.apply(input.get())); }

    /** The players a message goes to. */
    public record PacketTarget(List<ServerPlayer> players) {}
}
