/*
 * Lays track segments between two rail anchors using a pending start point stored on the wand. The
 * first click on an anchor writes that point into the stack's custom data. The second click builds
 * a segment with RailSplineBuilder, charges rails from the inventory, registers the segment with
 * TrackSegmentManager and sends the full segment list to every player in the level. Block clicks,
 * air clicks and TrackWandServerEvents all pass through handleNetworkUse, which drops repeats,
 * validates the target and calls useAt. Sneaking instead clears the pending point, or removes the
 * nearest segment and refunds its rails.
 */
package com.zalletec.rangestrains.item;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.network.SyncTrackSegmentsPayload;
import com.zalletec.rangestrains.network.TrackWandUsePayload;
import com.zalletec.rangestrains.track.FlatTrackSegment;
import com.zalletec.rangestrains.track.RailAimTarget;
import com.zalletec.rangestrains.track.RailSplineBuilder;
import com.zalletec.rangestrains.track.TrackSegmentManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class TrackWandItem extends Item
{
    /**
     * Flag key in the stack's custom data; while it is true, the x, y, z and dimension entries
     * hold the pending start point.
     */
    private static final String SELECTED = "TrackWandHas";

    /**
     * Last accepted click of a player, so an identical click reported again within two game ticks
     * is not applied twice.
     */
    private record RecentClick(long tick, BlockPos target, InteractionHand hand, boolean sneaking)
    {}

    /**
     * Keys are held weakly, so an entry goes away once its ServerPlayer object is no longer
     * referenced elsewhere; the map is read and written only in handleNetworkUse.
     */
    private static final Map<ServerPlayer, RecentClick> RECENT_CLICKS = new WeakHashMap<>();

    public TrackWandItem(Properties properties)
    {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context)
    {
        Level level = context.getLevel();
        Player player = context.getPlayer();

        // With no player there is no inventory to charge and no held stack to keep the point on,
        // so the click is passed on.
        if(player == null) return InteractionResult.PASS;

        // Client-side debug message confirming the block-use event arrived.
        if(level.isClientSide)
        {
            player.displayClientMessage(
                Component.literal("Track Wand 1.2.0: vanilla block-use event received."),
                false
            );
        }

        // Only the server resolves and applies the action; the client only gets the sided success
        // result.
        if(player instanceof ServerPlayer serverPlayer)
        {
            // Snap the click to the exact rail cell nearby so one click is one wand action.
            BlockPos anchor = resolveRailHit(level, context.getClickedPos(), context.getClickLocation());

            // railTarget is recomputed from the snapped position, so when no anchor was found
            // handleNetworkUse falls through to the sneak or need-tie branch.
            handleNetworkUse(serverPlayer, new TrackWandUsePayload(
                anchor,
                true,
                RailSplineBuilder.isAnchor(level.getBlockState(anchor)),
                context.getHand()
            ));
        }

        return InteractionResult.sidedSuccess(level.isClientSide);
    }


    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand)
    {
        ItemStack stack = player.getItemInHand(usedHand);
        if(level.isClientSide)
        {
            player.displayClientMessage(
                Component.literal("Track Wand 1.2.0: vanilla air-use event received."),
                false
            );
        }

        if(player instanceof ServerPlayer serverPlayer)
        {
            // Air use: ray-cast against rail anchors within the player's reach.
            BlockPos target = aimedAtRail(level, player);

            handleNetworkUse(serverPlayer, new TrackWandUsePayload(
                target != null ? target : BlockPos.ZERO,
                target != null,
                target != null,
                usedHand
            ));
        }

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * Returns the first anchor met along the look ray, or null. Reach is 6 blocks in creative and
     * 5 otherwise; a vanilla collider clip finds the first obstruction so anchors behind a wall
     * are never chosen.
     */
    private static BlockPos aimedAtRail(Level level, Player player)
    {
        Vec3 eye = player.getEyePosition();
        Vec3 direction = player.getLookAngle();
        double reach = player.getAbilities().instabuild ? 6.0D : 5.0D;
        Vec3 finish = eye.add(direction.scale(reach));

        BlockHitResult screenHit = level.clip(new ClipContext(
            eye,
            finish,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        ));

        // Sample along the look ray up to just past the first obstruction and return
        // the first rail anchor whose attach point lies close to a sample.
        double obstructionLimit = eye.distanceTo(screenHit.getLocation()) + 0.24D;
        // Sampling runs 0.24 past the hit so an anchor resting on the struck block is still
        // reached; e.g. a floor hit 3.0 away gives a limit of 3.24, which is about 30 samples at
        // 0.1 steps from 0.25.
        double maxDistance = Math.min(reach, obstructionLimit);

        for(double distance = 0.25D; distance <= maxDistance; distance += 0.1D)
        {
            Vec3 sample = eye.add(direction.scale(distance));
            BlockPos center = BlockPos.containing(sample);

            for(int y = -1; y <= 1; y++)
            for(int x = -1; x <= 1; x++)
            for(int z = -1; z <= 1; z++)
            {
                BlockPos candidate = center.offset(x, y, z);
                // The first match in y, x, z loop order wins, not the closest one.
                if(!RailSplineBuilder.isAnchor(level.getBlockState(candidate))) continue;

                Vec3 rail = RailSplineBuilder.attachPoint(level, candidate);
                boolean horizontal = Math.abs(sample.x - rail.x) < 0.52D && Math.abs(sample.z - rail.z) < 0.52D;
                boolean vertical = Math.abs(sample.y - rail.y) < 0.34D;
                // A match needs the sample within 0.52 of the attach point on both horizontal axes
                // and within 0.34 vertically.
                if(horizontal && vertical) return candidate;
            }
        }

        return null;
    }

    /**
     * Shared entry point for every click path; the named hand is checked again because the payload
     * only says which hand to use.
     */
    public static void handleNetworkUse(ServerPlayer player, TrackWandUsePayload packet)
    {
        InteractionHand hand = packet.hand();
        ItemStack stack = player.getItemInHand(hand);
        // A rejected click is not recorded, so it cannot suppress a later valid one.
        if(!(stack.getItem() instanceof TrackWandItem item) || player.isSpectator())
        {
            RangesTrains.LOGGER.warn(
                "[TrackWand 1.2.0] Server received click but hand {} is not the wand or player is spectator",
                hand
            );
            player.displayClientMessage(
                Component.literal("Track Wand 1.2.0: server rejected hand/item."),
                false
            );
            return;
        }
        RangesTrains.LOGGER.info(
            "[TrackWand 1.2.0] Server received click, target={} rail={} hasTarget={}",
            packet.target(),
            packet.railTarget(),
            packet.hasTarget()
        );

        // Ignore a repeat of the same click (same target, hand and sneak state) within two ticks.
        long now = player.serverLevel().getGameTime();
        RecentClick previous = RECENT_CLICKS.get(player);
        // Example: a click at tick 100 repeated at tick 102 is ignored and at tick 103 is
        // accepted; toggling sneak or switching hand counts as a new click. The now >= check keeps
        // a stored tick that lies ahead of the current time from matching.
        if(
            previous != null
            && now >= previous.tick()
            && now - previous.tick() <= 2L
            && previous.target().equals(packet.target())
            && previous.hand() == hand
            && previous.sneaking() == player.isShiftKeyDown()
        ) return;
        // The record is written before validation, so even a click later refused as not a rail
        // blocks an identical repeat.
        RECENT_CLICKS.put(player, new RecentClick(
            now,
            packet.target(),
            hand,
            player.isShiftKeyDown()
        ));
        player.displayClientMessage(Component.literal(
            "Track Wand 1.2.0: server received click."
        ), false);
        // A targeted rail places or deletes a point; without a rail target, sneaking
        // clears the pending point or deletes nearby track.
        if(packet.hasTarget() && packet.railTarget())
        {
            BlockPos clickedRail = packet.target();
            ServerLevel level = player.serverLevel();
            // The chunk check avoids reading an unloaded position, and the block is checked again
            // here rather than trusting the payload's railTarget flag.
            if(!level.hasChunkAt(clickedRail) || !RailSplineBuilder.isAnchor(level.getBlockState(clickedRail)))
            {
                notify(player, "message.rangestrains.track_wand.not_a_rail", ChatFormatting.RED);
                return;
            }
            // RailAimTarget.isVisibleAim decides whether the player may act on this anchor; a
            // refused aim leaves the pending point unchanged.
            if(!RailAimTarget.isVisibleAim(level, player, clickedRail))
            {
                notify(player, "message.rangestrains.track_wand.not_visible", ChatFormatting.RED);
                return;
            }
            item.useAt(level, player, stack, clickedRail, hand);
        }
        else
        {
            if(player.isShiftKeyDown())
            {
                if(getWaypoint(stack) != null)
                {
                    // The player's position is only a placeholder: a sneaking useAt
                    // clears the pending point first.
                    item.useAt(player.serverLevel(), player, stack, player.blockPosition(), hand);
                }
                else if(
                    packet.hasTarget()
                    && player.serverLevel().hasChunkAt(packet.target())
                    && player.distanceToSqr(Vec3.atCenterOf(packet.target())) < 49.0D
                ) // delete track near a target within reach
                {
                    item.useAt(player.serverLevel(), player, stack, packet.target(), hand);
                }
                else notify(player, "message.rangestrains.track_wand.none_to_delete", ChatFormatting.RED);
            }
            else
            {
                notify(player, "message.rangestrains.track_wand.need_tie", ChatFormatting.RED);
            }
        }
    }

    /**
     * Matches when the endpoint lies in the anchor's column and within 0.75 of its attach point
     * (0.5625 is 0.75 squared); the endpoint's own Y cell is not compared.
     */
    private static boolean sameAnchor(Vec3 endpoint, BlockPos anchor, Level world)
    {
        BlockPos endpointCell = BlockPos.containing(endpoint);
        return endpointCell.getX() == anchor.getX()
            && endpointCell.getZ() == anchor.getZ()
            && RailSplineBuilder.attachPoint(world, anchor).distanceToSqr(endpoint) < 0.5625D;
    }

    /**
     * Checks run in order: sneak handling, anchor check, first point, same point, then on the
     * server dimension, path, duplicate and cost checks before building. Every failure after the
     * first point keeps it pending, except the dimension or missing-anchor case.
     */
    private InteractionResult useAt(
        Level level,
        Player player,
        ItemStack stack,
        BlockPos pos,
        InteractionHand hand
    )
    {
        if(player.isShiftKeyDown())
        {
            // Sneaking clears a pending point first; track is deleted only when nothing was
            // pending.
            if(clearWaypoint(stack))
            {
                if(!level.isClientSide)
                    notify(player, "message.rangestrains.track_wand.cleared", ChatFormatting.YELLOW);
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            if(level instanceof ServerLevel serverLevel) return deleteTrack(serverLevel, player, pos);
            // A level that is not a ServerLevel reports success without deleting anything.
            return InteractionResult.SUCCESS;
        }

        if(!RailSplineBuilder.isAnchor(level.getBlockState(pos)))
        {
            if(!level.isClientSide)
                notify(player, "message.rangestrains.track_wand.need_tie", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }

        BlockPos waypoint = getWaypoint(stack);
        if(waypoint == null)
        {
            // The dimension id is stored with the point so the second click can reject a start
            // point from another dimension.
            setWaypoint(stack, pos, level.dimension().location().toString());
            if(level instanceof ServerLevel serverLevel)
            {
                notify(player, "message.rangestrains.track_wand.set_start", ChatFormatting.GREEN, pos.getX(), pos.getY(), pos.getZ());
                marker(serverLevel, pos);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Using the same anchor for both ends would give a segment with no length.
        if(waypoint.equals(pos))
        {
            if(!level.isClientSide) notify(player, "message.rangestrains.track_wand.same_point", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }

        if(level instanceof ServerLevel serverLevel)
        {
            // A start point from another dimension, or one whose anchor has since been removed, is
            // discarded, and the player must pick a new start.
            if(
                !level.dimension().location().toString().equals(getSelectedDimension(stack))
                || !RailSplineBuilder.isAnchor(serverLevel.getBlockState(waypoint))
            )
            {
                clearWaypoint(stack);
                notify(player, "message.rangestrains.track_wand.need_tie", ChatFormatting.RED);
                return InteractionResult.FAIL;
            }

            FlatTrackSegment calculated = RailSplineBuilder.create(serverLevel, waypoint, pos);
            // A null result, or a length outside 1 to 256 blocks, is refused with the grade
            // message.
            if(calculated == null || calculated.length > 256.0D || calculated.length < 1.0D)
            {
                notify(player, "message.rangestrains.track_wand.invalid_grade", ChatFormatting.RED);
                return InteractionResult.FAIL;
            }

            TrackSegmentManager manager = TrackSegmentManager.get(serverLevel);
            // Linear scan over every segment; a match in either direction counts as a duplicate.
            for(FlatTrackSegment existing : manager.all())
            {
                if(
                    (sameAnchor(existing.start, waypoint, serverLevel) && sameAnchor(existing.end, pos, serverLevel))
                    || (sameAnchor(existing.end, waypoint, serverLevel) && sameAnchor(existing.start, pos, serverLevel))
                )
                {
                    notify(player, "message.rangestrains.track_wand.duplicate", ChatFormatting.RED);
                    return InteractionResult.FAIL;
                }
            }

            boolean creative = player.getAbilities().instabuild;
            // In creative the available count is set equal to the cost so the check always passes.
            // Example: a cost of 12 with 9 rails held shows need_rails with 12 and 9.
            int availableRails = creative ? calculated.railsPaid : countRails(player);
            if(availableRails < calculated.railsPaid)
            {
                notify(player, "message.rangestrains.track_wand.need_rails", ChatFormatting.RED, calculated.railsPaid, availableRails);
                return InteractionResult.FAIL;
            }
            if(!creative) consumeRails(player, calculated.railsPaid);

            // Rebuilt with railsPaid 0 in creative so deleting it later refunds nothing; the
            // legacy flag is false for every segment built here.
            FlatTrackSegment segment = new FlatTrackSegment(
                calculated.id, calculated.start, calculated.startTangent, calculated.end, calculated.endTangent,
                creative ? 0 : calculated.railsPaid, false
            );
            manager.add(segment);
            // The sync happens after the add so every client receives the new segment, and the
            // point is cleared only once the segment exists.
            sync(serverLevel, manager);
            clearWaypoint(stack);
            // Each built segment costs one point of durability from the slot of the hand used.
            stack.hurtAndBreak(1, player, hand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND);
            serverLevel.playSound(null, pos, SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 1.0F, 1.15F);
            notify(player, "message.rangestrains.track_wand.built", ChatFormatting.AQUA, String.format(Locale.ROOT, "%.1f", segment.length), calculated.railsPaid);
            marker(serverLevel, pos);
        }
        return InteractionResult.SUCCESS;
    }

    /** Snaps a hit to the nearest rail anchor among the surrounding cells, weighting the
     * vertical offset less than the horizontal one. Returns the hit position itself if it
     * is an anchor or if no neighbouring anchor is close enough. */
    public static BlockPos resolveRailHit(net.minecraft.world.level.Level level, BlockPos hitPos, Vec3 exact)
    {
        if(RailSplineBuilder.isAnchor(level.getBlockState(hitPos))) return hitPos;
        // Example: an anchor with cellX 0.1, cellZ 0 and dy 0.5 scores 0.01 + 0.25 × 0.35 =
        // 0.0975. Candidates more than 0.67 from the cell centre horizontally or 0.83 from the
        // attach point vertically are skipped.
        BlockPos best = hitPos; double bestDistance = Double.POSITIVE_INFINITY;
        for(int y=-1;y<=1;y++)for(int x=-1;x<=1;x++)for(int z=-1;z<=1;z++)
        {
            BlockPos pos = hitPos.offset(x,y,z);
            if(!RailSplineBuilder.isAnchor(level.getBlockState(pos))) continue;
            double cellX = exact.x - (pos.getX()+0.5D), cellZ = exact.z - (pos.getZ()+0.5D);
            if(Math.abs(cellX) > 0.67D || Math.abs(cellZ) > 0.67D) continue;

            Vec3 rail = RailSplineBuilder.attachPoint(level, pos);
            double dy = exact.y - rail.y;
            if(Math.abs(dy) > 0.83D) continue;
            double distance = cellX*cellX + cellZ*cellZ + dy*dy * 0.35D;
            if(distance < bestDistance){ best = pos; bestDistance = distance; }
        }
        return best;
    }

    /**
     * Probes at 0.4 above the block base and removes the one segment that segmentNear returns
     * within 2.0, then refunds and syncs.
     */
    private InteractionResult deleteTrack(ServerLevel level, Player player, BlockPos pos)
    {
        TrackSegmentManager manager = TrackSegmentManager.get(level);
        Vec3 click = new Vec3(pos.getX() + 0.5D, pos.getY() + 0.4D, pos.getZ() + 0.5D);
        Optional<FlatTrackSegment> nearest = manager.segmentNear(click, 2.0D);
        if(nearest.isEmpty())
        {
            notify(player, "message.rangestrains.track_wand.none_to_delete", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }

        FlatTrackSegment segment = nearest.get();
        if(!manager.remove(segment.id)) return InteractionResult.FAIL;

        // Legacy segments refund their length rounded up, at least 1; others refund the recorded
        // railsPaid, which is 0 for creative builds.
        int refund = segment.legacy ? Math.max(1, (int)Math.ceil(segment.length)) : segment.railsPaid;
        // Creative players receive no refund.
        if(refund > 0 && !player.getAbilities().instabuild)
        {
            while(refund > 0)
            {
                // Rails are handed back in stacks of at most 64; e.g. a refund of 130 becomes 64,
                // 64 and 2.
                ItemStack rails = new ItemStack(Items.RAIL, Math.min(64, refund));
                // Anything addItem leaves in the stack is dropped instead.
                if(!player.addItem(rails) && !rails.isEmpty()) player.drop(rails, false);
                else if(!rails.isEmpty()) player.drop(rails, false);
                refund -= Math.min(64, refund);
            }
        }
        sync(level, manager);
        level.playSound(null, pos, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 1.0F, 1.0F);
        notify(player, "message.rangestrains.track_wand.deleted", ChatFormatting.YELLOW, String.format(Locale.ROOT, "%.1f", segment.length));
        return InteractionResult.SUCCESS;
    }

    /**
     * Sends the whole segment list to every player in this level, not only the one who acted.
     */
    private static void sync(ServerLevel level, TrackSegmentManager manager)
    {
        SyncTrackSegmentsPayload payload = SyncTrackSegmentsPayload.fromManager(manager);
        for(ServerPlayer player : level.players()) PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * The args fill the placeholders of the translation key.
     */
    private static void notify(Player player, String key, ChatFormatting color, Object... args)
    {
        player.displayClientMessage(Component.translatable(key, args).withStyle(color), false);
    }

    /**
     * The start line is added only while a point is pending.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag)
    {
        tooltip.add(Component.translatable("item.rangestrains.track_wand.tooltip").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.rangestrains.track_wand.tooltip.delete").withStyle(ChatFormatting.DARK_GRAY));
        BlockPos waypoint = getWaypoint(stack);
        if(waypoint != null)
            tooltip.add(Component.translatable("item.rangestrains.track_wand.tooltip.start", waypoint.getX(), waypoint.getY(), waypoint.getZ()).withStyle(ChatFormatting.GREEN));
    }

    private static void setWaypoint(ItemStack stack, BlockPos pos, String dimension)
    {
        // data returns a copy, so each change is written back with stack.set; editing the tag
        // alone would leave the stack unchanged.
        CompoundTag tag = data(stack);
        tag.putBoolean(SELECTED, true);
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        tag.putString("dimension", dimension);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static BlockPos getWaypoint(ItemStack stack)
    {
        CompoundTag tag = data(stack);
        // getBoolean yields false for a missing key, so a stack with no custom data has no pending
        // point.
        return tag.getBoolean(SELECTED) ? new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")) : null;
    }

    private static String getSelectedDimension(ItemStack stack)
    {
        // Read by useAt to compare with the dimension of the second click.
        return data(stack).getString("dimension");
    }

    /**
     * The return value tells useAt whether a point was pending, which decides between clearing it
     * and deleting track.
     */
    private static boolean clearWaypoint(ItemStack stack)
    {
        CompoundTag tag = data(stack);
        if(!tag.getBoolean(SELECTED)) return false;
        tag.remove(SELECTED); tag.remove("x"); tag.remove("y"); tag.remove("z"); tag.remove("dimension");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }

    private static CompoundTag data(ItemStack stack)
    {
        CustomData current = stack.get(DataComponents.CUSTOM_DATA);
        return current != null ? current.copyTag() : new CompoundTag();
    }

    private static int countRails(Player player)
    {
        int total = 0;
        // Counts rails across every slot the inventory reports.
        for(int i = 0; i < player.getInventory().getContainerSize(); i++) { ItemStack stack = player.getInventory().getItem(i); if(stack.is(Items.RAIL)) total += stack.getCount(); }
        return total;
    }

    /**
     * Takes rails from slots in index order, shrinking stacks in place until the amount is met;
     * useAt calls it only after countRails has confirmed enough rails.
     */
    private static void consumeRails(Player player, int amount)
    {
        for(int i = 0; i < player.getInventory().getContainerSize() && amount > 0; i++)
        {
            ItemStack stack = player.getInventory().getItem(i);
            if(!stack.is(Items.RAIL)) continue;
            int remove = Math.min(amount, stack.getCount());
            stack.shrink(remove); amount -= remove;
        }
        // Marks the inventory as changed after the stacks were altered directly.
        player.getInventory().setChanged();
    }

    private static void marker(ServerLevel level, BlockPos pos)
    {
        // Twelve particles spread around the block centre, 0.35 horizontally and 0.2 vertically.
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, 12, 0.35D, 0.2D, 0.35D, 0.02D);
    }
}
