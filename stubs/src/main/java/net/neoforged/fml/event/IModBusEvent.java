// Stand-in for NeoForge FML: IModBusEvent marks the events fired on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {}
