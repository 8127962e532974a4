// Stand-in for Minecraft's ContainerSynchronizer (net.minecraft.world.inventory): how a server-side menu sends its
// changed data values to the player's client. Written for AbstractContainerMenu.broadcastChanges (the server
// player sets one when it opens a menu).
package net.minecraft.world.inventory;

public interface ContainerSynchronizer {

    /** Data value {@code id} of {@code menu} is now {@code value}; the client menu should get setData(id, value). */
    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
