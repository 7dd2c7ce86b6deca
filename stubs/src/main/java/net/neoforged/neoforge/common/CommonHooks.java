// Stand-in for NeoForge's net.neoforged.neoforge.common.CommonHooks (not the loader's code): posts the block break permission event.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class CommonHooks {
    private CommonHooks() {}

    /** Posts a BreakEvent on NeoForge.EVENT_BUS and returns it; cancelled means the break is denied. A spectator may not break blocks. */
    public static BlockEvent.BreakEvent fireBlockBreak(Level level, GameType gameType, ServerPlayer player, BlockPos pos, BlockState state) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        if (gameType == GameType.SPECTATOR) event.setCanceled(true);
        return NeoForge.EVENT_BUS.post(event);
    }
}
