// Stand-in for Minecraft's EntityDataSerializers (net.minecraft.network.syncher): the kinds of synched entity value.
// Written from the project's calls.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {

    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>("byte");
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>("int");
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>("float");
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>("string");
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>("boolean");

    private EntityDataSerializers() {
    }
}
