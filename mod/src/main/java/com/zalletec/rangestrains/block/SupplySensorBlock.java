/*
 * Defines a plain block whose only added behaviour is to attach a SupplySensorBlockEntity at its
 * position. It declares no ticker and no interaction of its own.
 */
package com.zalletec.rangestrains.block;

import com.zalletec.rangestrains.block.entity.SupplySensorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class SupplySensorBlock extends Block implements EntityBlock {
    public SupplySensorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Creates a fresh block entity bound to this position and state.
        return new SupplySensorBlockEntity(pos, state);
    }

}
