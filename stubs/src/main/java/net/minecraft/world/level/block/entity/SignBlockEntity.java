// Stand-in for Minecraft's SignBlockEntity (net.minecraft.world.level.block.entity): a sign's text and whether it
// is waxed (no longer editable). Written from the project's calls.
package net.minecraft.world.level.block.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {

    private static final List<Component> BLANK = List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty());

    private final Map<SignTextSlot, SignText> texts = new EnumMap<>(SignTextSlot.class);
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SIGN, pos, state);
    }

    public SignText getText(SignTextSlot slot) {
        return texts.getOrDefault(slot, new SignText(BLANK, BLANK, DyeColor.BLACK, false));
    }

    public boolean setText(SignText text, SignTextSlot slot) {
        SignText previous = texts.put(slot, text);
        if (text.equals(previous)) {
            return false;
        }
        setChanged();
        return true;
    }

    public boolean isWaxed() {
        return waxed;
    }

    public boolean setWaxed(boolean waxed) {
        if (this.waxed == waxed) {
            return false;
        }
        this.waxed = waxed;
        setChanged();
        return true;
    }
}
