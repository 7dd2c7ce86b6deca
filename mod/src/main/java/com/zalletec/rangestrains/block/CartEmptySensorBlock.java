/*
 * Places a sensor block whose settings live in a CartEmptySensorBlockEntity and lets a player read
 * or adjust them by right-clicking. On the server, a plain click shows the sensor's status and its
 * empty-timer length on the action bar. A sneaking click advances the timer through cycleDwell and
 * reports the new length.
 */
package com.zalletec.rangestrains.block;

import com.zalletec.rangestrains.block.entity.CartEmptySensorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class CartEmptySensorBlock extends Block implements EntityBlock {
    public CartEmptySensorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CartEmptySensorBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // If there is no block entity here, or it is another type, the click is passed on and
        // nothing is shown.
        if (!(level.getBlockEntity(pos) instanceof CartEmptySensorBlockEntity sensor)) {
            return InteractionResult.PASS;
        }
        // Messages and timer changes happen only on the server, because status needs the
        // ServerLevel; the client just returns the result below.
        if (!level.isClientSide && level instanceof ServerLevel server) {
            if (player.isShiftKeyDown()) {
                sensor.cycleDwell(1);
                player.displayClientMessage(Component.literal(
                        "Cart Empty Sensor: empty timer set to " + sensor.dwellSeconds() + "s"), true);
            } else {
                player.displayClientMessage(Component.literal(
                        sensor.status(server).getString() + " | timer " + sensor.dwellSeconds()
                                + "s (sneak-right-click to change)"), true);
            }
        }
        // sidedSuccess gives SUCCESS on the client, so the arm swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

}
