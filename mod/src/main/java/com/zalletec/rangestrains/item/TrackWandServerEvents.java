/*
 * On the server, intercepts right-clicks on blocks made with a wand in hand, at highest priority.
 * It snaps the hit to a nearby rail anchor and passes it to TrackWandItem.handleNetworkUse as a
 * targeted click. It then cancels the event so no normal block interaction follows.
 */
package com.zalletec.rangestrains.item;

import com.zalletec.rangestrains.network.TrackWandUsePayload;
import com.zalletec.rangestrains.track.RailSplineBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Handles wand right-clicks on blocks on the server and cancels the normal block interaction. */
public final class TrackWandServerEvents
{
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event)
    {
        Player rawPlayer = event.getEntity();
        if(!(rawPlayer instanceof ServerPlayer player)) return;

        ItemStack stack = player.getItemInHand(event.getHand());
        if(!(stack.getItem() instanceof TrackWandItem)) return;

        // Uses the same snapping as useOn, so a click on the block beside or below a rail still
        // targets that rail.
        BlockPos target = TrackWandItem.resolveRailHit(player.serverLevel(), event.getPos(), event.getHitVec().getLocation());
        boolean hasRail = RailSplineBuilder.isAnchor(player.serverLevel().getBlockState(target));
        TrackWandItem.handleNetworkUse(player, new TrackWandUsePayload(target, true, hasRail, event.getHand()));

        // Stop other listeners and the block itself from handling the same click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        return;
    }

}
