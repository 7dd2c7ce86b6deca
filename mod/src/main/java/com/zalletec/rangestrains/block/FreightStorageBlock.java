package com.zalletec.rangestrains.block;

import com.zalletec.rangestrains.block.entity.FreightStorageBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Barrel-like storage block; the 9 pages of slots live in FreightStorageBlockEntity. Right-clicks
 * are handled by CouplingHandler, which opens the storage menu with the block position as extra
 * data.
 */
public class FreightStorageBlock extends Block implements EntityBlock {
    public FreightStorageBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FreightStorageBlockEntity(pos, state);
    }

}
