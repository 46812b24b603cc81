// Stand-in for Forge EventBus: net.minecraftforge.eventbus.api.Event, the base of every event.
package net.minecraftforge.eventbus.api;

public class Event {
    public Event() {}
}
