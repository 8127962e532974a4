// Stand-in for Minecraft's KeyEvent (net.minecraft.client.input): a key pressed while a screen is open.
// Written from the project's calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
