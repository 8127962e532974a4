// Stand-in for Minecraft's ClientInformation (net.minecraft.server.level): settings the player's client reported.
// Written from the project's calls.
package net.minecraft.server.level;

public record ClientInformation(int viewDistance) {

    public static ClientInformation createDefault() {
        return new ClientInformation(8);
    }
}
