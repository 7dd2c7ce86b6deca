// Stand-in for Minecraft's net.minecraft.world.level.block.BaseRailBlock (not the game's code): a rail with a shape property; NeoForge's rail hooks live here too.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BaseRailBlock extends Block {
    protected BaseRailBlock(Properties properties) {
        super(properties);
    }

    public static boolean isRail(BlockState state) {
        return state.getBlock() instanceof BaseRailBlock;
    }

    public static boolean isRail(Level level, BlockPos pos) {
        return isRail(level.getBlockState(pos));
    }

    public abstract Property<RailShape> getShapeProperty();

    /** The shape a cart follows here; the stored shape unless a rail decides otherwise. */
    public RailShape getRailDirection(BlockState state, BlockGetter level, BlockPos pos, AbstractMinecart cart) {
        return state.getValue(getShapeProperty());
    }

    public boolean isValidRailShape(RailShape shape) { return true; }

    private static final VoxelShape FLAT = Block.box(0.0D, 0.0D, 0.0D, 16.0D, 2.0D, 16.0D);
    private static final VoxelShape SLOPE = Block.box(0.0D, 0.0D, 0.0D, 16.0D, 8.0D, 16.0D);

    /** A thin plate, half a block high when the rail ascends. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(getShapeProperty()).isAscending() ? SLOPE : FLAT;
    }

    /** A rail needs a sturdy top face below it. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection();
        RailShape shape = facing.getAxis() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
        return defaultBlockState().setValue(getShapeProperty(), shape);
    }

    /**
     * Settles the rail's shape when placed. The stand-in does not join rails to their neighbours:
     * the placed shape is kept.
     */
    protected BlockState updateState(BlockState state, Level level, BlockPos pos, boolean movedByPiston) {
        return state;
    }

    /** Reacts to a neighbour change (powered rails and the like); plain rails do nothing. */
    protected void updateState(BlockState state, Level level, BlockPos pos, Block neighborBlock) {
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (oldState.is(state.getBlock())) return;
        BlockState settled = updateState(state, level, pos, movedByPiston);
        if (settled != state && level.getBlockState(pos) == state) level.setBlock(pos, settled, 3);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
                                   boolean movedByPiston) {
        if (level.isClientSide) return;
        updateState(state, level, pos, neighborBlock);
    }
}
