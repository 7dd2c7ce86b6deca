// Stand-in for Minecraft's net.minecraft.world.level.LevelReader (not the game's code): block reads plus chunk presence and build height.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);

    int getMinBuildHeight();

    int getMaxBuildHeight();
}
