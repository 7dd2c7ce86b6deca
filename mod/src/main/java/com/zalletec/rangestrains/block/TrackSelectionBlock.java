package com.zalletec.rangestrains.block;

import com.zalletec.rangestrains.track.TrackSegmentManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible click target that TrackSelectionInstaller places in the cells a flat track segment
 * passes through. Its outline is the part of the track inside the cell, so the cursor picks the
 * track; collision, occlusion and breaking are turned off in its properties.
 */
public class TrackSelectionBlock extends Block {
    public TrackSelectionBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shapes come from the client's copy of the segments. A cell with no track in it gives
        // an empty outline, so clicks pass through to the block behind; on a dedicated server the
        // client copy is empty.
        VoxelShape shape = TrackSegmentManager.clientSelectionShape(pos);
        return shape != null ? shape : Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // FlatTrackRenderer draws the track itself; the block has no model of its own.
        return RenderShape.INVISIBLE;
    }

}
