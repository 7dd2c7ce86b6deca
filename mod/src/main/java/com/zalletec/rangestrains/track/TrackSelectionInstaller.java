/*
 * Keeps a per-level work state and runs once per server level tick. When the segment manager or
 * its revision changes, the state rebuilds the set of cells that should hold selection blocks and
 * groups the cells to check by chunk. Each tick, loaded chunks within two chunks of any player
 * that still have work are moved into a queue once each, and up to 32 queued positions are then
 * reconciled. A chunk's cells are not queued again until the next rebuild, unless its chunk was
 * found unloaded while draining.
 */
package com.zalletec.rangestrains.track;

import com.zalletec.rangestrains.RangesTrains;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Server-side invisible selection grid. Reconciles chunks around players, a bounded
 * number of edits per tick: air without fluid in a cell covered by a track becomes a
 * selection block; selection blocks in cells no longer covered are removed.
 */
public final class TrackSelectionInstaller {
    /**
     * Caps block updates per tick; positions left over stay queued for later ticks.
     */
    private static final int MAX_EDITS_PER_TICK = 32;

    /**
     * Weak keys let an unloaded level's state be dropped once nothing else references the level.
     */
    private final Map<ServerLevel, State> states = new WeakHashMap<>();

    private static final class State {
        TrackSegmentManager manager;
        /**
         * -1 never matches a real revision, which starts at 0 and only increases, so the first
         * tick always rebuilds.
         */
        long revision = -1L;
        Set<BlockPos> desired = Set.of();
        /**
         * Cells still to be checked, keyed by chunk, while enqueuedChunks records which chunks
         * have already been moved into pending.
         */
        Map<Long, ArrayList<BlockPos>> byChunk = Map.of();
        Set<Long> enqueuedChunks = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            TrackSegmentManager mgr = TrackSegmentManager.get(level);
            State state = states.computeIfAbsent(level, ignored -> new State());
            // Recomputes when the manager instance or revision changes. Old and new cells, and the
            // cells of the last work set not yet reconciled, are merged so cells no longer covered
            // are revisited and cleared.
            if (state.manager != mgr || state.revision != mgr.selectionRevision()) {
                Set<BlockPos> updated = TrackSelectionGeometry.occupiedCells(mgr.all());
                Set<BlockPos> changedOrExisting = new HashSet<>(state.desired);
                // Cells of already enqueued chunks are skipped here because the ones not yet
                // handled are still in pending, which is added next.
                state.byChunk.forEach((chunk, cells) -> { if (!state.enqueuedChunks.contains(chunk)) changedOrExisting.addAll(cells); });
                changedOrExisting.addAll(state.pending);
                changedOrExisting.addAll(updated);
                Map<Long, ArrayList<BlockPos>> grouped = new HashMap<>();
                for (BlockPos pos : changedOrExisting) {
                    // The arithmetic shift floors negative coordinates, so block x -17 falls in
                    // chunk -2.
                    long chunk = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
                    grouped.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(pos);
                }
                state.manager = mgr;
                state.revision = mgr.selectionRevision();
                state.desired = updated;
                state.byChunk = grouped;
                // Clearing lets every chunk of the new work set be enqueued again.
                state.enqueuedChunks.clear();
                state.pending.clear();
            }

            if (state.byChunk.isEmpty())
                return;
            for (ServerPlayer player : level.players()) {
                int cx = player.blockPosition().getX() >> 4, cz = player.blockPosition().getZ() >> 4;
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++) {
                        long key = chunkKey(cx + dx, cz + dz);
                        if (!state.enqueuedChunks.contains(key) && state.byChunk.containsKey(key)
                                && level.hasChunk(cx + dx, cz + dz)) {
                            state.enqueuedChunks.add(key);
                            state.pending.addAll(state.byChunk.get(key));
                        }
                    }
            }
            for (int edits = 0; edits < MAX_EDITS_PER_TICK && !state.pending.isEmpty(); edits++) {
                BlockPos pos = state.pending.poll();
                // The chunk has unloaded since it was queued; this position is dropped, and
                // forgetting the chunk lets a nearby player queue all its cells again later.
                // Skipped positions still count toward the cap.
                if (!level.hasChunkAt(pos)) {
                    state.enqueuedChunks.remove(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
                    continue;
                }
                BlockState current = level.getBlockState(pos);
                boolean required = state.desired.contains(pos);
                if (required) {
                    // Only fluid-free air is filled, so player blocks and water stay as they are;
                    // flag 2 sends the change to clients without neighbour updates.
                    if (current.isAir() && level.getFluidState(pos).isEmpty())
                        level.setBlock(pos, RangesTrains.TRACK_SELECTION.get().defaultBlockState(), 2);
                } else if (current.is(RangesTrains.TRACK_SELECTION.get())) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    private static long chunkKey(int x, int z) {
        // x fills the high 32 bits and z is masked to the low 32, so a negative z cannot overwrite
        // x; x=1, z=-1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xffffffffL);
    }
}
