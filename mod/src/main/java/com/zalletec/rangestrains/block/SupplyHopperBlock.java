package com.zalletec.rangestrains.block;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.entity.SupplyHopperBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Hopper-shaped block whose sorting and pushing live in SupplyHopperBlockEntity. It has no
 * facing: the block entity pushes into nearby supply carts, not into a spout.
 */
public class SupplyHopperBlock extends Block implements EntityBlock {
    /**
     * A 16x6x16 bowl on top of an 8x6x8 funnel, in pixels.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(0.0D, 10.0D, 0.0D, 16.0D, 16.0D, 16.0D),
            Block.box(4.0D, 4.0D, 4.0D, 12.0D, 10.0D, 12.0D));

    public SupplyHopperBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(HopperBlock.ENABLED, true));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SupplyHopperBlockEntity(pos, state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HopperBlock.ENABLED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server and only for the supply hopper block entity type.
        if (level.isClientSide || type != RangesTrains.SUPPLY_HOPPER_BLOCK_ENTITY.get()) {
            return null;
        }
        return (lvl, pos, st, be) -> SupplyHopperBlockEntity.serverTick(lvl, pos, st, (SupplyHopperBlockEntity) be);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // A hopper placed next to a powered block starts disabled.
        if (!oldState.is(state.getBlock())) {
            checkPoweredState(level, pos, state);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        checkPoweredState(level, pos, state);
    }

    /**
     * HopperBlock.ENABLED, which SupplyHopperBlockEntity.serverTick reads, follows redstone
     * power: any signal into the block turns it off, and losing the signal turns it back on. The
     * state is only rewritten when the value changes.
     */
    private static void checkPoweredState(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide) return;
        boolean enabled = !level.hasNeighborSignal(pos);
        if (enabled != state.getValue(HopperBlock.ENABLED)) {
            level.setBlockAndUpdate(pos, state.setValue(HopperBlock.ENABLED, enabled));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened only on the server. The block position goes along as extra data so
        // the client menu can find the same block entity, as the station rail does.
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof SupplyHopperBlockEntity hopper) {
            sp.openMenu(hopper, buffer -> buffer.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

}
