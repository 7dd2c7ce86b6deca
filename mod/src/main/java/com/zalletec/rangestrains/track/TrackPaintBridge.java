/*
 * Applies a paintbrush stroke to the track under a track-selection block. It returns false only
 * when the block is not loaded or is not a selection, and true otherwise, even when nothing gets
 * painted. After the gate checks it finds the segment nearest the aimed point and turns the brush
 * size into a range of paint indices around the projected position. It normalises the colour,
 * charges dye outside creative, writes the paint, marks the manager changed, and sends the new
 * colours of that range to every player in the level.
 */
package com.zalletec.rangestrains.track;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.network.TrackPaintUpdatePayload;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side joint between RangesTrains selection rendering and rangesmisc paintbrush strokes. */
public final class TrackPaintBridge {
    private TrackPaintBridge() {
    }

    /** Returns true when this interaction belongs to rangestrains track selection. */
    public static boolean paintFromMisc(ServerPlayer player, BlockPos selectionCenter, boolean erase) {
        ServerLevel level = player.serverLevel();
        if (!level.hasChunkAt(selectionCenter)) return false;
        if (!level.getBlockState(selectionCenter).is(RangesTrains.TRACK_SELECTION.get())) return false;

        ResourceLocation heldId = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem());
        // From here on the interaction is consumed. A wrong item, being too far away (36 is 6
        // squared) or lacking permission just stops without painting.
        if (!"rangesmisc:paintbrush".equals(heldId.toString())) return true;
        if (player.distanceToSqr(selectionCenter.getCenter()) > 36.0D) return true;
        if (!level.mayInteract(player, selectionCenter)) return true;

        Vec3 point = selectionCenter.getCenter();
        HitResult raw = player.pick(6.0D, 0.0F, false);
        // The exact hit location is used only when the player's own pick lands on this selection
        // block; otherwise the block centre is used.
        if (raw instanceof BlockHitResult hit && hit.getBlockPos().equals(selectionCenter)) point = hit.getLocation();

        TrackSegmentManager manager = TrackSegmentManager.get(level);
        Optional<FlatTrackSegment> best = manager.segmentNear(point, 1.15D);
        if (best.isEmpty()) {
            player.displayClientMessage(Component.literal("No track at that spot."), true);
            return true;
        }

        FlatTrackSegment segment = best.get();
        FlatTrackSegment.Projection projection =
                segment.project(point.add(0.0D, 0.12D, 0.0D));
        int brush = player.getPersistentData().getInt("rm_paint_size");
        // Brush sizes other than 3, 5 or 7, including an unset value of 0, become 1.
        if (brush != 3 && brush != 5 && brush != 7) brush = 1;
        // Example: brush 5 with along = 7.8 gives center 7 and indices 5 to 9. With along = 0.4
        // the range is clipped to 0 to 2.
        int center = Math.max(0, Math.min(segment.paintCount() - 1, (int) Math.floor(projection.along())));
        int first = Math.max(0, center - brush / 2);
        int end = Math.min(segment.paintCount(), center + brush / 2 + 1);

        int color = erase ? -1 : player.getPersistentData().getInt("rm_paint_color");
        if (!erase && color == -1) color = -1; // -1 selects the eraser
        // Stored colours run from 0 to 15, with -1 meaning erase; any other value falls back to 0.
        if (color < -1 || color > 15) color = 0;
        if (color == -1) erase = true;

        int changed = 0;
        // Only cells whose colour would change count, so dye cost and the early return both ignore
        // cells already in the target colour.
        for (int i = first; i < end; i++) if (segment.paintAtIndex(i) != color) changed++;
        if (changed == 0) return true;

        // Erasing and creative mode cost nothing. Dye is counted across the whole inventory first,
        // so none is taken when the total is short.
        if (!erase && !player.isCreative()) {
            var dye = DyeItem.byColor(DyeColor.byId(color));
            int available = 0;
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (stack.is(dye)) available += stack.getCount();
            }
            if (available < changed) {
                player.displayClientMessage(Component.literal("Need " + changed + " dyes to paint " + changed
                        + " blocks of track."), true);
                return true;
            }
            int remaining = changed;
            for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (!stack.is(dye)) continue;
                int consumed = Math.min(stack.getCount(), remaining);
                stack.shrink(consumed);
                remaining -= consumed;
            }
        }

        for (int i = first; i < end; i++) segment.setPaint(i, color);
        manager.markPaintChanged();
        // The update carries the whole brush range as now stored, unchanged cells included,
        // starting at index first.
        int[] changedColors = new int[end - first];
        for (int i = first; i < end; i++) changedColors[i - first] = segment.paintAtIndex(i);
        TrackPaintUpdatePayload payload = new TrackPaintUpdatePayload(segment.id, first, changedColors);
        for (ServerPlayer observer : level.players()) PacketDistributor.sendToPlayer(observer, payload);
        player.displayClientMessage(Component.literal(erase ? "Track paint removed." : "Track painted."), true);
        return true;
    }
}
