/*
 * Implements a three-way switch rail whose shape depends only on its FACING and ROUTE state and is
 * recomputed by shapeFor whenever either changes. A route changes by a plain right-click, by a
 * rising redstone edge tracked through the POWERED flag, or by the static setRoute. The click and
 * redstone paths also pass the new route to the TrafficControlBlockEntity through
 * setJunctionDefaultRoute. A sneaking click rotates the branch side and keeps the route.
 * getRailDirection ignores the cart, so every cart follows whatever route is currently set.
 */
package com.zalletec.rangestrains.block;

import com.zalletec.rangestrains.block.entity.TrafficControlBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.BlockHitResult;

// A three-way switch rail: FACING is the branch side, and the route state picks which
// two sides are joined. The route is cycled by right-clicking or by a rising redstone edge.
public class JunctionRailBlock extends RailBlock implements EntityBlock {
    /**
     * FACING names the branch side; ROUTE is 0 (left to right), 1 (left to branch) or 2 (right to
     * branch), counted from that branch.
     */
    public static final DirectionProperty FACING =
            DirectionProperty.create("facing", Direction.Plane.HORIZONTAL);
    public static final IntegerProperty ROUTE = IntegerProperty.create("route", 0, 2);
    /**
     * Holds the last seen redstone level so neighborChanged can tell a rising edge from a steady
     * signal.
     */
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    public JunctionRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default EAST_WEST shape matches route 0 for the default NORTH branch, which joins
        // left WEST to right EAST.
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ROUTE, 0)
                .setValue(POWERED, false)
                .setValue(SHAPE, RailShape.EAST_WEST));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrafficControlBlockEntity(pos, state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The three properties are added on top of the parent's rail properties, which include
        // SHAPE.
        builder.add(FACING, ROUTE, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The branch points back toward the placer. For example, a player looking north places a
        // junction that branches south, and its route 0 runs east to west.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockState base = super.getStateForPlacement(context);
        if (base == null) base = defaultBlockState();
        // POWERED starts at the current signal, so a junction placed beside an active source does
        // not switch on its first neighbour update.
        return base
                .setValue(FACING, facing)
                .setValue(ROUTE, 0)
                .setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()))
                .setValue(SHAPE, shapeFor(facing, 0));
    }

    @Override
    protected BlockState updateState(BlockState state, Level level, BlockPos pos, boolean movedByPiston) {
        // Whatever the parent computes, the shape is forced back to the one for the current facing
        // and route.
        return state.setValue(SHAPE, shapeFor(state.getValue(FACING), state.getValue(ROUTE)));
    }

    /**
     * Left empty so neighbouring rails never reshape the junction.
     */
    @Override
    protected void updateState(BlockState state, Level level, BlockPos pos, Block neighborBlock) {
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        // Only the server changes the route.
        if (level.isClientSide) return;
        // A rising redstone edge throws the switch to its next position (0 -> 1 -> 2 -> 0).
        // Holding the signal level does not re-trigger; only a change in power state does.
        boolean poweredNow = level.hasNeighborSignal(pos);
        boolean poweredBefore = state.getValue(POWERED);
        // With no change in power there is no edge, so repeated neighbour updates under a steady
        // signal do nothing.
        if (poweredNow == poweredBefore) return;
        if (poweredNow) {
            // Example: route 2 with a rising edge wraps to (2 + 1) % 3 = 0.
            int nextRoute = (state.getValue(ROUTE) + 1) % 3;
            Direction facing = state.getValue(FACING);
            level.setBlockAndUpdate(pos, state
                    .setValue(POWERED, true)
                    .setValue(ROUTE, nextRoute)
                    .setValue(SHAPE, shapeFor(facing, nextRoute)));
            // The block entity records the new route as its default; if it is missing or of
            // another type, this step is skipped.
            if (level.getBlockEntity(pos) instanceof TrafficControlBlockEntity traffic) {
                traffic.setJunctionDefaultRoute(nextRoute);
            }
        } else {
            // A falling edge only clears POWERED, so the next rising edge can switch again; the
            // route stays as it is.
            level.setBlockAndUpdate(pos, state.setValue(POWERED, false));
        }
    }

    @Override
    public RailShape getRailDirection(BlockState state, BlockGetter world, BlockPos pos, AbstractMinecart cart) {
        // The cart is not consulted, so the direction of approach has no effect on the shape used.
        return shapeFor(state.getValue(FACING), state.getValue(ROUTE));
    }

    @Override
    public boolean isValidRailShape(RailShape shape) {
        return switch (shape) {
            // Straight and flat curved shapes are accepted; any ascending shape is rejected.
            case NORTH_SOUTH, EAST_WEST, NORTH_EAST, NORTH_WEST, SOUTH_EAST, SOUTH_WEST -> true;
            default -> false;
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports SUCCESS without changing anything, and the server does the work.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) {
            // Shift-right-click rotates the branch side clockwise, keeping the current route.
            Direction nextFacing = state.getValue(FACING).getClockWise();
            int route = state.getValue(ROUTE);
            BlockState next = state.setValue(FACING, nextFacing).setValue(SHAPE, shapeFor(nextFacing, route));
            level.setBlockAndUpdate(pos, next);
            player.displayClientMessage(Component.literal("Junction rotated: branch " + nextFacing.getName()), true);
            return InteractionResult.SUCCESS;
        }
        int nextRoute = (state.getValue(ROUTE) + 1) % 3;
        Direction facing = state.getValue(FACING);
        BlockState next = state.setValue(ROUTE, nextRoute).setValue(SHAPE, shapeFor(facing, nextRoute));
        level.setBlockAndUpdate(pos, next);
        if (level.getBlockEntity(pos) instanceof TrafficControlBlockEntity traffic) {
            traffic.setJunctionDefaultRoute(nextRoute);
        }
        player.displayClientMessage(Component.literal(routeName(facing, nextRoute)), true);
        return InteractionResult.SUCCESS;
    }

    /**
     * Builds the action-bar text with the same left/right mapping as shapeFor; for example, branch
     * NORTH with route 1 reads "Junction: west <-> north", and any route other than 1 or 2 reads
     * as the straight route.
     */
    public static String routeName(Direction branch, int route) {
        Direction left = branch.getCounterClockWise();
        Direction right = branch.getClockWise();
        return switch (route) {
            case 1 -> "Junction: " + left.getName() + " <-> " + branch.getName();
            case 2 -> "Junction: " + right.getName() + " <-> " + branch.getName();
            default -> "Junction: " + left.getName() + " <-> " + right.getName();
        };
    }

    // Routes 1 and 2 join the left or right side with the branch; route 0 runs straight
    // from left to right.
    public static RailShape shapeFor(Direction branch, int route) {
        // Left and right are taken as seen looking out toward the branch. Branch NORTH gives left
        // WEST and right EAST, so route 2 is pairShape(EAST, NORTH) = NORTH_EAST.
        Direction left = branch.getCounterClockWise();
        Direction right = branch.getClockWise();
        return switch (route) {
            case 1 -> pairShape(left, branch);
            case 2 -> pairShape(right, branch);
            // Any route other than 1 or 2, including out-of-range values, gives the straight
            // left-to-right shape.
            default -> pairShape(left, right);
        };
    }

    /**
     * Sets a route from code without a player or redstone; blocks that are not junctions are
     * ignored, and the block entity's default route is not touched here.
     */
    public static void setRoute(Level level, BlockPos pos, int route) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof JunctionRailBlock)) return;
        // floorMod keeps any input in range: -1 becomes 2 and 4 becomes 1.
        int wrapped = Math.floorMod(route, 3);
        Direction facing = state.getValue(FACING);
        BlockState next = state.setValue(ROUTE, wrapped).setValue(SHAPE, shapeFor(facing, wrapped));
        // Block states are shared instances, so a reference comparison detects an unchanged state
        // and skips the block update.
        if (next != state) {
            level.setBlockAndUpdate(pos, next);
        }
    }

    /**
     * Maps an unordered pair of horizontal sides to the rail shape that joins them.
     */
    private static RailShape pairShape(Direction first, Direction second) {
        if ((first == Direction.NORTH && second == Direction.SOUTH)
                || (first == Direction.SOUTH && second == Direction.NORTH)) {
            return RailShape.NORTH_SOUTH;
        }
        if ((first == Direction.EAST && second == Direction.WEST)
                || (first == Direction.WEST && second == Direction.EAST)) {
            return RailShape.EAST_WEST;
        }
        if ((first == Direction.NORTH && second == Direction.EAST)
                || (first == Direction.EAST && second == Direction.NORTH)) {
            return RailShape.NORTH_EAST;
        }
        if ((first == Direction.NORTH && second == Direction.WEST)
                || (first == Direction.WEST && second == Direction.NORTH)) {
            return RailShape.NORTH_WEST;
        }
        if ((first == Direction.SOUTH && second == Direction.EAST)
                || (first == Direction.EAST && second == Direction.SOUTH)) {
            return RailShape.SOUTH_EAST;
        }
        // Among the pairs shapeFor passes in, only south with west reaches this fallback; any
        // other pair not matched above would also end here.
        return RailShape.SOUTH_WEST;
    }
}
