// Stand-in for Minecraft's MutableComponent (net.minecraft.network.chat): a literal or translatable text with a style
// and appended siblings. Written from the project's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * Has no equals or hashCode, so two components with the same text compare unequal, unlike the
 * game's; toString gives the resolved text, not the game's structural form.
 */
public class MutableComponent implements Component {

    private final @Nullable String literal;
    private final @Nullable String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(@Nullable String literal, @Nullable String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(Style newStyle) {
        style = newStyle;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(literal != null ? literal : Language.getInstance().format(key, args));
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = plainCopy();
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    public MutableComponent plainCopy() {
        return new MutableComponent(literal, key, args);
    }

    @Override
    public String toString() {
        return getString();
    }
}
