// Stand-in for NeoForge's IModBusEvent (net.neoforged.fml.event): marks the events posted on the mods' own buses
// rather than the game bus. Written from the project's calls.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
