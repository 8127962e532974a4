// Stand-in for Minecraft's EntityDataAccessor (net.minecraft.network.syncher): the slot of one synched entity value.
// Written from the project's calls.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
