// Stand-in for Minecraft's EquipmentSlot (net.minecraft.world.entity): where a living entity holds or wears an item.
// Written from the project's calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * Has no BODY or SADDLE slot, unlike Minecraft.
     */
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
