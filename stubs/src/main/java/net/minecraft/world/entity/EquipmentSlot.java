// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot (not the game's code): the equipment slots.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
