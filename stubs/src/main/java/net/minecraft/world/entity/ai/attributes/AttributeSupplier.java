// Stand-in for Minecraft's AttributeSupplier (net.minecraft.world.entity.ai.attributes): the attributes an entity
// type starts with and their base values. Written from the project's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public final class AttributeSupplier {

    private final Map<Holder<Attribute>, Double> values;

    private AttributeSupplier(Map<Holder<Attribute>, Double> values) {
        this.values = Map.copyOf(values);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Fresh instances, one per attribute this supplier lists. */
    public Map<Holder<Attribute>, AttributeInstance> createInstances() {
        Map<Holder<Attribute>, AttributeInstance> out = new LinkedHashMap<>();
        values.forEach((attribute, base) -> out.put(attribute, new AttributeInstance(attribute, base)));
        return out;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double base) {
            values.put(attribute, base);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(values);
        }
    }
}
