// Stand-in for Minecraft's EnumProperty (net.minecraft.world.level.block.state.properties): a block state property
// over some constants of an enum. Written from the project's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {

    private final List<T> values;

    private EnumProperty(String name, Class<T> valueClass, List<T> values) {
        super(name, valueClass);
        this.values = List.copyOf(values);
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> valueClass, T... values) {
        return new EnumProperty<>(name, valueClass, List.of(values));
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(T value) {
        // Lower-cased enum name; Minecraft uses the value's getSerializedName.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
