// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData (not the game's code): a few ints a menu syncs.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
