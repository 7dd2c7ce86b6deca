/*
 * Defines a crossing rail whose stored shape is a flat straight piece, set once at placement and
 * never changed by neighbours. getRailDirection steers each cart on every call. It picks the axis
 * from the cart's horizontal motion, then from an engine's travel direction, then from the stored
 * shape. Each placed crossing carries a TrafficControlBlockEntity.
 */
package com.zalletec.rangestrains.block;

import com.zalletec.rangestrains.block.entity.TrafficControlBlockEntity;
import com.zalletec.rangestrains.entity.EngineCartEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

// A crossing rail with two straight axes (north-south and east-west). A cart follows
// the axis it is moving along; a standing engine uses its travel direction.
public class CrossingRailBlock extends RailBlock implements EntityBlock {
    public CrossingRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrafficControlBlockEntity(pos, state);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction d = context.getHorizontalDirection();
        // Example: a player facing east (axis X) places an EAST_WEST rail, while facing north or
        // south gives NORTH_SOUTH.
        RailShape shape = (d.getAxis() == Direction.Axis.X) ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
        BlockState base = super.getStateForPlacement(context);
        // Falls back to the default state when the parent returns null, so setValue below always
        // has a state to work on.
        if (base == null) base = defaultBlockState();
        // Always a flat straight shape along the placer's facing axis, never a curve or ramp.
        return base.setValue(SHAPE, shape);
    }

    // Never let the rail reshape itself to neighbours; its shape is set and locked on place.
    @Override
    protected BlockState updateState(BlockState state, Level level, BlockPos pos, boolean movedByPiston) {
        return state;
    }

    /**
     * Left empty so neighbour changes never trigger the parent's rail reshaping.
     */
    @Override
    protected void updateState(BlockState state, Level level, BlockPos pos, Block neighborBlock) {
    }

    @Override
    public boolean isValidRailShape(RailShape shape) {
        // Only the two straight shapes are accepted; curves and slopes are rejected.
        return shape == RailShape.NORTH_SOUTH || shape == RailShape.EAST_WEST;
    }

    @Override
    public RailShape getRailDirection(BlockState state, BlockGetter world, BlockPos pos, AbstractMinecart cart) {
        if (cart != null) {
            Vec3 motion = cart.getDeltaMovement();
            // The 1e-4 margin treats near-equal components as a tie. For example, motion (0.3, 0,
            // 0.1) gives EAST_WEST, while (0.1, 0, 0.10005) passes both tests and falls through.
            if (Math.abs(motion.x) > Math.abs(motion.z) + 1e-4) return RailShape.EAST_WEST;
            if (Math.abs(motion.z) > Math.abs(motion.x) + 1e-4) return RailShape.NORTH_SOUTH;
            // A tied or stopped engine follows the axis of its travel direction instead of its
            // motion.
            if (cart instanceof EngineCartEntity engine) {
                return engine.getTravelDirection().getAxis() == Direction.Axis.X
                        ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
            }
        }
        // With no cart, or with a tie on a cart that is not an engine, the stored shape decides,
        // mapped onto one of the two straight axes.
        RailShape stored = state.getValue(SHAPE);
        return stored == RailShape.EAST_WEST ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
    }
}
