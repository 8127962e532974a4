// Stand-in for Minecraft's EntityDataSerializer (net.minecraft.network.syncher): names one kind of synched entity
// value. Written from the project's calls.
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(String name) {

    public EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
