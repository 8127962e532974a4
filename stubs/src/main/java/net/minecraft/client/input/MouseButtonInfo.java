// Stand-in for Minecraft's MouseButtonInfo (net.minecraft.client.input): which mouse button, with which modifier
// keys held. Written from the project's calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
