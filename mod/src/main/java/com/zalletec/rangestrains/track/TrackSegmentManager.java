/*
 * Stores each level's flat track segments as saved world data, written under a "segments" list and
 * loaded back in the same order. Server code changes the list through add and remove. Both bump a
 * revision counter that TrackSelectionInstaller compares to decide when to rebuild selection
 * cells, while paint changes only mark the data dirty. Every query scans the whole list, using
 * couldContain as a cheap filter before project gives a squared lateral distance to compare. A
 * separate static copy serves the client, along with a per-block selection shape map rebuilt
 * whenever that copy changes.
 */
package com.zalletec.rangestrains.track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TrackSegmentManager extends SavedData {
    private static final String DATA_NAME = "rangestrains_flat_tracks";

    private final List<FlatTrackSegment> segments = new ArrayList<>();
    /**
     * Not saved, so it restarts at 0 on load; the installer also compares the manager instance, so
     * a reloaded manager still triggers a rebuild.
     */
    private long selectionRevision = 0L;

    public static TrackSegmentManager get(ServerLevel level) {
        // With no saved data the empty constructor is used; otherwise load rebuilds the list from
        // the stored tag.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        TrackSegmentManager::new,
                        TrackSegmentManager::load,
                        null),
                DATA_NAME);
    }

    public static TrackSegmentManager load(CompoundTag tag, HolderLookup.Provider registries) {
        TrackSegmentManager mgr = new TrackSegmentManager();
        ListTag list = tag.getList("segments", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            mgr.segments.add(FlatTrackSegment.load(list.getCompound(i)));
        }
        return mgr;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (FlatTrackSegment seg : segments)
            list.add(seg.save());
        tag.put("segments", list);
        return tag;
    }

    public void add(FlatTrackSegment segment) {
        segments.add(segment);
        // The revision bump is what makes the installer recompute occupied cells on its next tick.
        selectionRevision++;
        setDirty();
    }

    public boolean remove(UUID id) {
        // Removes every segment with this id; the revision only moves when something was actually
        // removed.
        boolean removed = segments.removeIf(s -> s.id.equals(id));
        if (removed) {
            selectionRevision++;
            setDirty();
        }
        return removed;
    }

    /**
     * Paint does not change geometry, so the revision is left alone and the data is only marked
     * for saving.
     */
    public void markPaintChanged() {
        setDirty();
    }

    public long selectionRevision() {
        return selectionRevision;
    }

    public Collection<FlatTrackSegment> all() {
        // Callers get an unmodifiable snapshot, so later add or remove calls do not change a
        // collection they are iterating.
        return List.copyOf(segments);
    }

    public Optional<FlatTrackSegment.Projection> nearest(Vec3 pos, double maxLateral) {
        FlatTrackSegment.Projection best = null;
        // Distances are compared squared to avoid square roots; for maxLateral 1.5 the limit is
        // 2.25.
        double maxSq = maxLateral * maxLateral;
        for (FlatTrackSegment seg : segments) {
            if (!seg.couldContain(pos, maxLateral))
                continue;
            FlatTrackSegment.Projection p = seg.project(pos);
            // The strict less-than keeps the earlier segment in list order when two projections
            // tie.
            if (p.lateralDistSq() <= maxSq && (best == null || p.lateralDistSq() < best.lateralDistSq())) {
                best = p;
            }
        }
        return best == null ? Optional.empty() : Optional.of(best);
    }

    /** Segment whose corridor is nearest pos (server-side mirror of the client method). */
    public Optional<FlatTrackSegment> segmentNear(Vec3 pos, double maxLateral) {
        double maxSq = maxLateral * maxLateral;
        FlatTrackSegment best = null;
        double bestD = Double.MAX_VALUE;
        for (FlatTrackSegment seg : segments) {
            if (!seg.couldContain(pos, maxLateral))
                continue;
            FlatTrackSegment.Projection p = seg.project(pos);
            if (p.lateralDistSq() <= maxSq && p.lateralDistSq() < bestD) {
                bestD = p.lateralDistSq();
                best = seg;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Static and shared by every client level, so the whole list is replaced through
     * setClientSegments when the client's view changes.
     */
    private static final List<FlatTrackSegment> CLIENT_SEGMENTS = new ArrayList<>();
    private static Map<BlockPos, VoxelShape> CLIENT_SELECTION = Map.of();

    public static VoxelShape clientSelectionShape(BlockPos pos) {
        // Map.get returns null for a position with no track shape.
        return CLIENT_SELECTION.get(pos);
    }

    public static List<FlatTrackSegment> clientSegments() {
        // Returns the live list itself, which the two setters below mutate in place.
        return CLIENT_SEGMENTS;
    }

    public static void setClientSegments(List<FlatTrackSegment> list) {
        CLIENT_SEGMENTS.clear();
        CLIENT_SEGMENTS.addAll(list);
        CLIENT_SELECTION = TrackSelectionGeometry.shapes(CLIENT_SEGMENTS);
    }

    public static void addClientSegment(FlatTrackSegment seg) {
        // Replacing by id keeps a resent segment from appearing twice.
        CLIENT_SEGMENTS.removeIf(s -> s.id.equals(seg.id));
        CLIENT_SEGMENTS.add(seg);
        // The shape map is rebuilt from all client segments, not just the new one, so its cost
        // grows with the whole list.
        CLIENT_SELECTION = TrackSelectionGeometry.shapes(CLIENT_SEGMENTS);
    }

    public static Optional<FlatTrackSegment> clientSegmentNear(Vec3 pos, double maxLateral) {
        double maxSq = maxLateral * maxLateral;
        FlatTrackSegment best = null;
        double bestD = Double.MAX_VALUE;
        for (FlatTrackSegment seg : CLIENT_SEGMENTS) {
            if (!seg.couldContain(pos, maxLateral))
                continue;
            FlatTrackSegment.Projection p = seg.project(pos);
            if (p.lateralDistSq() <= maxSq && p.lateralDistSq() < bestD) {
                bestD = p.lateralDistSq();
                best = seg;
            }
        }
        return Optional.ofNullable(best);
    }

    public static TrackSegmentManager of(Level level) {
        // Client levels have no saved data, so only a ServerLevel is accepted.
        if (level instanceof ServerLevel s)
            return get(s);
        throw new IllegalStateException("TrackSegmentManager.of only valid on server");
    }

    public Vec3 snapToEndpoint(Vec3 pos, double radius) {
        // Starting at radius squared means only endpoints within radius qualify; with radius 2, an
        // endpoint 1.5 away (2.25 ≤ 4) snaps, and null is returned if none qualify.
        double best = radius * radius;
        Vec3 snapped = null;
        for (FlatTrackSegment seg : segments) {
            double ds = pos.distanceToSqr(seg.start);
            // With <=, a later endpoint at an equal distance replaces an earlier one.
            if (ds <= best) {
                best = ds;
                snapped = seg.start;
            }
            double de = pos.distanceToSqr(seg.end);
            if (de <= best) {
                best = de;
                snapped = seg.end;
            }
        }
        return snapped;
    }

    public Optional<FlatTrackSegment> findNearest(Vec3 pos, double maxLateral) {
        return segmentNear(pos, maxLateral);
    }

    public Optional<FlatTrackSegment> connectedAt(FlatTrackSegment from, Vec3 at, double radius) {
        double r2 = radius * radius;
        for (FlatTrackSegment seg : segments) {
            if (seg.id.equals(from.id))
                continue;
            // Returns the first other segment in list order that has either endpoint within
            // radius, ignoring travel direction.
            if (seg.start.distanceToSqr(at) <= r2 || seg.end.distanceToSqr(at) <= r2)
                return Optional.of(seg);
        }
        return Optional.empty();
    }

    // Like the above, but when several segments share the endpoint (a junction), pick the one whose outgoing
    // direction best matches the train's travel direction instead of an arbitrary one.
    public Optional<FlatTrackSegment> connectedAt(FlatTrackSegment from, Vec3 at, double radius, Vec3 travel) {
        double r2 = radius * radius;
        FlatTrackSegment best = null;
        // Starting at the lowest value means any segment touching the point is chosen, even one
        // pointing back against travel.
        double bestAlignment = -Double.MAX_VALUE;
        for (FlatTrackSegment seg : segments) {
            if (seg.id.equals(from.id))
                continue;
            boolean startsHere = seg.start.distanceToSqr(at) <= r2;
            boolean endsHere = seg.end.distanceToSqr(at) <= r2;
            if (!startsHere && !endsHere)
                continue;
            // The tangent is sampled 0.01 inside the segment and negated at the end, so both cases
            // give the direction from at into the segment; if a segment both starts and ends here,
            // the start is used.
            Vec3 into = startsHere ? seg.directionAt(0.01) : seg.directionAt(seg.length - 0.01).scale(-1);
            // For travel (1,0,0), a branch heading (1,0,0) scores 1 and one heading (0,0,1) scores
            // 0, so the straight branch wins.
            double alignment = travel.dot(into);
            if (alignment > bestAlignment) {
                bestAlignment = alignment;
                best = seg;
            }
        }
        return Optional.ofNullable(best);
    }
}
