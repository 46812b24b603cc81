// Stand-in for Forge EventBus: net.minecraftforge.eventbus.api.IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type named by the consumer's parameter. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Registers the @SubscribeEvent methods of an object, or the static ones of a Class. */
    void register(Object target);

    /** Calls every listener whose type the event is an instance of, in registration order. */
    boolean post(Event event);
}
