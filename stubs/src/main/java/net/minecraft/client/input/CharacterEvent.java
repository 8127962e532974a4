// Stand-in for Minecraft's CharacterEvent (net.minecraft.client.input): a character typed while a screen is open
// (what reaches a focused text box). Written from the project's calls (the text box it types into).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
