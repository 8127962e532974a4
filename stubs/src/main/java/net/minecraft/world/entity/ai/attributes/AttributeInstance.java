// Stand-in for Minecraft's AttributeInstance (net.minecraft.world.entity.ai.attributes): one entity's value of one
// attribute. Written from the project's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {

    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public void setBaseValue(double value) {
        this.baseValue = value;
    }

    /**
     * No modifiers in this stub: the value is the clamped base alone.
     */
    public double getValue() {
        return attribute.value().sanitizeValue(baseValue);
    }
}
