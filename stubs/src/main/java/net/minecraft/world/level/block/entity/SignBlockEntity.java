// Stand-in for Minecraft's SignBlockEntity (net.minecraft.world.level.block.entity): a sign's text and whether it
// is waxed (no longer editable). Written from the project's calls.
package net.minecraft.world.level.block.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {

    private final Map<SignTextSlot, SignText> texts = new EnumMap<>(SignTextSlot.class);
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SIGN, pos, state);
    }

    public boolean setText(SignText text, SignTextSlot slot) {
        SignText previous = texts.put(slot, text);
        if (text.equals(previous)) {
            return false;
        }
        setChanged();
        return true;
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
