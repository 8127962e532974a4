// Stand-in for Minecraft's SignText (net.minecraft.world.level.block.entity): the four lines of one sign side, as
// written and as filtered, with their colour and glow. Written from the project's calls.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public record SignText(List<Component> messages, List<Component> filteredMessages, DyeColor color, boolean hasGlowingText) {

    public SignText {
        messages = List.copyOf(messages);
        filteredMessages = List.copyOf(filteredMessages);
    }
}
