// Stand-in for NeoForge: NeoForge.EVENT_BUS, the game event bus (the served net.neoforged:bus).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
