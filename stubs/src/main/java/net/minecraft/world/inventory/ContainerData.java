// Stand-in for Minecraft's ContainerData (net.minecraft.world.inventory): numbered int values a menu keeps in step
// between server and client. Written from the project's calls.
package net.minecraft.world.inventory;

public interface ContainerData {

    int get(int index);

    void set(int index, int value);

    int getCount();
}
