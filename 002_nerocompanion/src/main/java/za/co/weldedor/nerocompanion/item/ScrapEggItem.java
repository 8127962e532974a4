package za.co.weldedor.nerocompanion.item;

import com.mojang.serialization.Codec;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

import za.co.weldedor.nerocompanion.incubation.Incubation;
import za.co.weldedor.nerocompanion.incubation.Incubators;
import za.co.weldedor.nerocompanion.platform.Services;

/**
 * An egg that is placed into an incubator. It carries its own incubation clock as custom data,
 * so progress travels with the item.
 */
public class ScrapEggItem extends Item {
    /** The item's registry id. */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("nerocompanion", "scrap_egg");

    /** The clock's key in the item's custom data. */
    public static final String TICKS_KEY = "incubation_ticks";

    /**
     * The codec reads only the TICKS_KEY int field and ignores other keys in the tag.
     */
    private static final Codec<Integer> TICKS = Codec.INT.fieldOf(TICKS_KEY).codec();

    public ScrapEggItem(Properties properties) {
        super(properties);
    }

    /** A fresh one-item stack. */
    public static ItemStack newStack() {
        // The item is looked up by ID at call time, so this belongs after item registration.
        return new ItemStack(BuiltInRegistries.ITEM.getValue(ID));
    }

    /** The carried clock in ticks — 0 for a fresh item. */
    public static int carriedTicks(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // No custom data, a missing key or an unparsable value all read as 0. A stored value is
        // clamped, so an out-of-range clock is normalised on read.
        if (data == null) return 0;
        return Incubation.clamp(TICKS.parse(NbtOps.INSTANCE, data.copyTag()).result().orElse(0));
    }

    /**
     * {@code stack} with the clock set — clamped, and zero strips the component so a fresh egg
     * carries no custom data.
     */
    public static ItemStack withTicks(ItemStack stack, int ticks) {
        // The clamp runs before the zero test, so a value that clamps to zero or below also strips
        // the component. This keeps a reset egg equal to, and stackable with, a fresh one.
        int clamp = Incubation.clamp(ticks);
        if (clamp <= 0) {
            stack.remove(DataComponents.CUSTOM_DATA);
            return stack;
        }
        CompoundTag tag = new CompoundTag();
        tag.putInt(TICKS_KEY, clamp);
        // This replaces the whole custom data, so any other keys on the stack are dropped.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Using the egg on an incubator places it there and reports the outcome to the player.
     *
     * <p>Every other block passes.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        // This test runs on both sides, so any other block passes on the client and the server
        // alike.
        if (!Incubators.isIncubator(context.getLevel().getBlockState(context.getClickedPos()))) {
            return InteractionResult.PASS;
        }
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        // Fake players are refused outright and the egg stays in the hand.
        if (Services.ENTITIES.isFakePlayer(player)) {
            return InteractionResult.FAIL;
        }
        ItemStack held = context.getItemInHand();
        Incubators.Placed placed = Incubators.place(level, context.getClickedPos(), player, held);
        // Report the current progress as a percentage.
        if (placed == Incubators.Placed.PROGRESS) {
            // Progress is shown rounded to a whole percent, e.g. 0.456 gives 46. If no incubator
            // is found at the position, it shows 0.
            int pct = Incubators.at(level, context.getClickedPos())
                    .map(e -> Math.round(e.progress() * 100)).orElse(0);
            player.sendSystemMessage(Component.translatable(placed.key(), pct), true);
        } else if (placed == Incubators.Placed.TOO_MANY) {
            player.sendSystemMessage(Component.translatable(placed.key(), 4), true);
        } else {
            player.sendSystemMessage(Component.translatable(placed.key()), true);
        }
        // The egg is removed only when the placement reports it as consumed and the player is not
        // in creative.
        if (placed.consumed() && !player.getAbilities().instabuild) held.shrink(1);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, builder, flag);
        builder.accept(Component.translatable("item.nerocompanion.scrap_egg.tip").withStyle(ChatFormatting.GRAY));

        int ticks = carriedTicks(stack);
        // A fresh egg, with 0 ticks, shows no progress line. Otherwise the line shows rounded
        // progress, e.g. 0.5 shows 50.
        if (ticks > 0) {
            builder.accept(
                    Component.translatable(
                                    "item.nerocompanion.scrap_egg.progress",
                                    // Taken straight from the carried clock.
                                    Math.round(Incubation.progressOf(ticks) * 100))
                            .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
