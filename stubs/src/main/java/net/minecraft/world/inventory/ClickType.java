// Stand-in for Minecraft's net.minecraft.world.inventory.ClickType (not the game's code): the kinds of slot click the host hands a menu.
package net.minecraft.world.inventory;

public enum ClickType {
    /** A plain click: take up, put down, merge into or swap with the slot. */
    PICKUP,
    /** A shift-click: the menu's quickMoveStack. */
    QUICK_MOVE
}
