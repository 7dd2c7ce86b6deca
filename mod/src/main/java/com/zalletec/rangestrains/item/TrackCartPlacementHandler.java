/*
 * Handles right-clicks on the track selection block made with a vanilla or custom minecart in the
 * main hand. It finds a flat-track segment within 0.82 of the hit point, from the server's manager
 * or the client-side lookup, and projects the hit onto it to get a spawn point, tangent and yaw.
 * On the server the item's placeOnCurve or placeVanilla spawns the cart. On success it emits a
 * place event and consumes one item unless the player can instabuild. Once a segment is found the
 * event is cancelled on both sides, so the block's normal interaction does not run.
 */
package com.zalletec.rangestrains.item;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.track.FlatTrackCartHandler;
import com.zalletec.rangestrains.track.FlatTrackSegment;
import com.zalletec.rangestrains.track.TrackCartGeometry;
import com.zalletec.rangestrains.track.TrackSegmentManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Spawns this mod's minecarts and vanilla minecarts on flat-track segments when a track selection
 * block is right-clicked, cancelling the normal interaction.
 */
public final class TrackCartPlacementHandler {

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPlaceCart(PlayerInteractEvent.RightClickBlock event) {
        // Off-hand clicks are ignored, so one click never places twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        Player player = event.getEntity();
        ItemStack held = player.getItemInHand(event.getHand());
        if (!(held.getItem() instanceof MinecartItem) && !(held.getItem() instanceof CustomCartItem)) {
            return;
        }

        Level level = player.level();
        // Returns without cancelling, leaving clicks on other blocks to their normal handling.
        if (!level.getBlockState(event.getPos()).is(RangesTrains.TRACK_SELECTION.get())) {
            return;
        }

        Vec3 hit = event.getHitVec().getLocation();
        FlatTrackSegment segment = level instanceof ServerLevel server
                ? TrackSegmentManager.get(server).segmentNear(hit, 0.82).orElse(null)
                : TrackSegmentManager.clientSegmentNear(hit, 0.82).orElse(null);
        // With no segment nearby the event is not cancelled.
        if (segment == null) {
            return;
        }

        var projection = segment.project(hit);
        // Clamps the position 0.02 inside the segment ends; for length 3.0 a projection of -0.5
        // becomes 0.02 and 3.4 becomes 2.98.
        double along = Math.max(0.02, Math.min(segment.length - 0.02, projection.along()));
        Vec3 origin = TrackCartGeometry.cartOrigin(segment.pointAt(along));
        Vec3 tangent = segment.directionAt(along);

        // The client only cancels the event; spawning, the game event and item use happen on the
        // server.
        if (level instanceof ServerLevel server) {
            boolean placed;
            if (held.getItem() instanceof CustomCartItem) {
                // Custom items spawn their own entity type and handle engine heading and
                // track-layer settings themselves.
                placed = ((CustomCartItem) held.getItem()).placeOnCurve(server, player, held, origin, tangent, segment.yawDegrees(along), segment);
            } else {
                placed = placeVanilla(server, player, held, origin, segment.yawDegrees(along), segment);
            }

            if (placed) {
                server.gameEvent(GameEvent.ENTITY_PLACE, BlockPos.containing(origin),
                        GameEvent.Context.of(player, server.getBlockState(BlockPos.containing(origin))));
                // Creative-style instant-build players keep the item; a failed placement never
                // consumes it.
                if (!player.getAbilities().instabuild) {
                    held.shrink(1);
                }
            }
        }

        // Cancelled even when server placement returned false, so the click is still reported as
        // handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }

    /**
     * Maps each of the six vanilla minecart items to its type; any other MinecartItem returns
     * false, spawning nothing and keeping the stack.
     */
    private static boolean placeVanilla(ServerLevel server,
                                        Player player,
                                        ItemStack stack,
                                        Vec3 origin,
                                        float yaw,
                                        FlatTrackSegment segment) {
        AbstractMinecart.Type type;
        if (stack.is(Items.MINECART)) {
            type = AbstractMinecart.Type.RIDEABLE;
        } else if (stack.is(Items.CHEST_MINECART)) {
            type = AbstractMinecart.Type.CHEST;
        } else if (stack.is(Items.FURNACE_MINECART)) {
            type = AbstractMinecart.Type.FURNACE;
        } else if (stack.is(Items.HOPPER_MINECART)) {
            type = AbstractMinecart.Type.HOPPER;
        } else if (stack.is(Items.TNT_MINECART)) {
            type = AbstractMinecart.Type.TNT;
        } else if (stack.is(Items.COMMAND_BLOCK_MINECART)) {
            type = AbstractMinecart.Type.COMMAND_BLOCK;
        } else {
            return false;
        }

        AbstractMinecart cart = AbstractMinecart.createMinecart(server, origin.x, origin.y, origin.z, type,
                stack, player);
        if (cart == null) {
            return false;
        }

        // Position and yaw are set again after creation, and gravity is disabled, so the cart sits
        // on the curve origin.
        cart.setPos(origin.x, origin.y, origin.z);
        cart.setYRot(yaw);
        cart.yRotO = yaw;
        cart.setNoGravity(true);
        if (!server.addFreshEntity(cart)) {
            return false;
        }
        // Registered with the flat-track handler only after the level accepted the entity.
        FlatTrackCartHandler.markPlaced(cart, segment);
        return true;
    }
}
