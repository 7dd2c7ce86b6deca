// Stand-in for Minecraft's net.minecraft.world.level.block.entity.Hopper (not the game's code): a container that pulls items from the space above it.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;
import net.minecraft.world.phys.AABB;

public interface Hopper extends Container {
    /** The space above a hopper block, in the hopper's own block coordinates. */
    AABB SUCK_AABB = new AABB(0.0D, 1.0D, 0.0D, 1.0D, 2.0D, 1.0D);

    default AABB getSuckAabb() { return SUCK_AABB; }

    double getLevelX();

    double getLevelY();

    double getLevelZ();

    boolean isGridAligned();
}
