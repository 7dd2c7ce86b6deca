// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer (not the game's code): light lookup only; there is no light engine, so everything is fully lit.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** Packed light with sky and block light both at 15: the stand-in world has no lighting. */
    public static final int FULL_BRIGHT = 15 << 20 | 15 << 4;

    public static int getLightColor(BlockGetter level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
