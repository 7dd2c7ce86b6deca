package com.zalletec.rangestrains.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Placeable wooden tie that a track wand segment can start or end on. It is no rail block; it
 * counts as an anchor only through the minecraft:rails block tag, so RailSplineBuilder gives it
 * no rail shape and uses the flat travel direction.
 */
public class TrackTieBlock extends Block {
    /**
     * A 2 px plate, as low as a rail, so the spline's attach point 0.1 above the floor sits on it.
     */
    private static final VoxelShape SHAPE = Block.box(0.0D, 0.0D, 0.0D, 16.0D, 2.0D, 16.0D);

    public TrackTieBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

}
