// Stand-in for NeoForge's Event (net.neoforged.bus.api): the base of everything posted on an event bus.
// Written from the project's calls.
package net.neoforged.bus.api;

public abstract class Event {
}
