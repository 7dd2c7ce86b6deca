// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext (not the game's code): who is asking for a block's shape; the stand-in only has the "nobody in particular" context.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() { return EMPTY; }
}
