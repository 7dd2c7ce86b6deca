/*
 * Defines a station rail that stops engine carts by handing them to its StationRailBlockEntity,
 * which is ticked on the server only. onMinecartPass acts only on engines whose
 * shouldStopForStation accepts this position and ignores every other cart.
 */
package com.zalletec.rangestrains.block;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.entity.StationRailBlockEntity;
import com.zalletec.rangestrains.entity.EngineCartEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class StationRailBlock extends RailBlock implements EntityBlock {
    public StationRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StationRailBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Gives no ticker on the client or for any other block entity type, so the cast in the
        // lambda is reached only for the station rail's type.
        if (level.isClientSide || type != RangesTrains.STATION_RAIL_BLOCK_ENTITY.get()) {
            return null;
        }
        return (lvl, pos, st, be) -> StationRailBlockEntity.serverTick(lvl, pos, st, (StationRailBlockEntity) be);
    }

    @Override
    public void onMinecartPass(BlockState state, Level level, BlockPos pos, AbstractMinecart cart) {
        if (level.isClientSide) {
            return;
        }
        if (!(cart instanceof EngineCartEntity engine) || !engine.shouldStopForStation(pos)) {
            return;
        }
        if (level.getBlockEntity(pos) instanceof StationRailBlockEntity station) {
            // The block entity takes over the engine through capture.
            station.capture(engine);
        } else {
            // Without a station block entity, the engine is simply stopped instead of running on
            // past the station.
            engine.setRunning(false, null);
        }
    }

}
