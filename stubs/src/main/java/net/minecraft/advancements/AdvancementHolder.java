// Stand-in for Minecraft's AdvancementHolder (net.minecraft.advancements). Written from the project's calls.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/**
 * No advancement value, unlike Minecraft's.
 */
public record AdvancementHolder(Identifier id) {
}
