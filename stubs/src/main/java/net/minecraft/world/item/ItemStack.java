// Stand-in for Minecraft's ItemStack (net.minecraft.world.item): a count of one item with data components (the
// item's defaults, changed per stack), saved as {id, count, components}. Written from the project's calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps a count of one item and a patch over the item's default components, much as Minecraft's
 * stack does, though some lookups below are simpler than Minecraft's.
 */
public final class ItemStack {

    /** Marks a default component this stack has removed. */
    private static final Object REMOVED = new Object();

    public static final ItemStack EMPTY = new ItemStack(null, 0, new LinkedHashMap<>());

    /** A non-empty stack: {"id": item, "count": n, "components": {"ns:type": value, "!ns:type": {}}}. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> read(ops, fields)).map(stack -> Pair.of(stack, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) {
                return DataResult.error(() -> "Empty ItemStack not allowed");
            }
            return write(stack, ops).flatMap(fields -> ops.mergeToMap(prefix, fields));
        }
    };

    /** Like CODEC, and the empty stack is an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> map = ops.getMap(input);
            if (map.isSuccess() && map.getOrThrow().isEmpty()) {
                return DataResult.success(Pair.of(EMPTY, ops.empty()));
            }
            return CODEC.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            return stack.isEmpty() ? ops.mergeToMap(prefix, Map.of()) : CODEC.encode(stack, ops, prefix);
        }
    };

    private final @Nullable Item item;
    private int count;
    /** Changes against the item's default components: a value, or REMOVED. */
    private final Map<DataComponentType<?>, Object> patch;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, new LinkedHashMap<>());
    }

    private ItemStack(@Nullable Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    private static <T> DataResult<ItemStack> read(DynamicOps<T> ops, Map<String, T> fields) {
        T idValue = fields.get("id");
        if (idValue == null) {
            return DataResult.error(() -> "No item id in " + fields.keySet());
        }
        DataResult<String> idText = ops.getStringValue(idValue);
        if (idText.isError()) {
            return DataResult.error(() -> "Item id is not text");
        }
        Identifier id = Identifier.tryParse(idText.getOrThrow());
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || id.equals(Identifier.withDefaultNamespace("air"))) {
            return DataResult.error(() -> "Unknown item: " + idText.getOrThrow());
        }
        int count = 1;
        if (fields.containsKey("count")) {
            DataResult<Number> read = ops.getNumberValue(fields.get("count"));
            if (read.isError() || read.getOrThrow().intValue() < 1 || read.getOrThrow().intValue() > 99) {
                return DataResult.error(() -> "Bad item count for " + id);
            }
            count = read.getOrThrow().intValue();
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        T componentsValue = fields.get("components");
        if (componentsValue != null) {
            DataResult<Map<String, T>> components = ops.getMap(componentsValue);
            if (components.isError()) {
                return DataResult.error(() -> "Item components are not a map");
            }
            for (Map.Entry<String, T> entry : components.getOrThrow().entrySet()) {
                boolean removal = entry.getKey().startsWith("!");
                Identifier typeId = Identifier.tryParse(removal ? entry.getKey().substring(1) : entry.getKey());
                DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
                if (type == null) {
                    return DataResult.error(() -> "Unknown item component: " + entry.getKey());
                }
                if (removal) {
                    stack.remove(type);
                    continue;
                }
                DataResult<Void> applied = readComponent(stack, type, ops, entry.getValue());
                if (applied.isError()) {
                    return DataResult.error(applied.error().get().messageSupplier());
                }
            }
        }
        return DataResult.success(stack);
    }

    private static <C, T> DataResult<Void> readComponent(ItemStack stack, DataComponentType<C> type, DynamicOps<T> ops, T value) {
        Codec<C> codec = type.codec();
        if (codec == null) {
            return DataResult.error(() -> "Item component " + type + " is not saved");
        }
        return codec.parse(ops, value).mapError(message -> type + ": " + message).map(read -> {
            stack.set(type, read);
            return null;
        });
    }

    private static <T> DataResult<Map<String, T>> write(ItemStack stack, DynamicOps<T> ops) {
        Map<String, T> fields = new LinkedHashMap<>();
        fields.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
        fields.put("count", ops.createNumeric(stack.count));
        Map<String, T> components = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Object> entry : stack.patch.entrySet()) {
            DataComponentType<?> type = entry.getKey();
            if (type.isTransient()) {
                continue;
            }
            Identifier typeId = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (typeId == null) {
                return DataResult.error(() -> "Item component type is not registered: " + type);
            }
            if (entry.getValue() == REMOVED) {
                components.put("!" + typeId, ops.createMap(Map.of()));
                continue;
            }
            DataResult<T> written = writeComponent(type, entry.getValue(), ops);
            if (written.isError()) {
                return DataResult.error(() -> typeId + ": " + written.error().get().message());
            }
            components.put(typeId.toString(), written.getOrThrow());
        }
        if (!components.isEmpty()) {
            fields.put("components", ops.createMap(components));
        }
        return DataResult.success(fields);
    }

    @SuppressWarnings("unchecked")
    private static <C, T> DataResult<T> writeComponent(DataComponentType<C> type, Object value, DynamicOps<T> ops) {
        return type.codec().encodeStart(ops, (C) value);
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(patch));
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    /** Takes up to {@code amount} off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    // ---- data components ----

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        if (patch.containsKey(type)) {
            Object value = patch.get(type);
            return value == REMOVED ? null : (T) value;
        }
        return item == null ? null : item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets a component (null removes it) and returns the previous value. */
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        if (value == null) {
            return remove(type);
        }
        T previous = get(type);
        if (this == EMPTY) {
            return previous;
        }
        if (item != null && value.equals(item.components().get(type))) {
            patch.remove(type);
        } else {
            patch.put(type, value);
        }
        return previous;
    }

    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (this == EMPTY) {
            return previous;
        }
        if (item != null && item.components().has(type)) {
            patch.put(type, REMOVED);
        } else {
            patch.remove(type);
        }
        return previous;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() && b.isEmpty();
        }
        return a.item == b.item && a.patch.equals(b.patch);
    }

    // ---- stacking, damage, names ----

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || getDamageValue() == 0);
    }

    /**
     * Minecraft also treats a stack with the unbreakable component as not damageable, but this
     * stub ignores that component, so such a stack still counts as damageable and, once damaged,
     * as unstackable.
     */
    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getMaxDamage(), getOrDefault(DataComponents.DAMAGE, 0)));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(getMaxDamage(), damage)));
    }

    /**
     * Minecraft returns a stack's custom_name component first when it has one, but this stub
     * always asks the item, so a renamed stack keeps its item name.
     */
    public Component getHoverName() {
        return getItem().getName(this);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    // ---- use, dispatched to the item ----

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /**
     * Minecraft's stack first checks whether a player who may not build is allowed to use it on
     * that block, and awards a use statistic afterwards, but this stub passes straight to the
     * item.
     */
    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, target, hand);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
