/*
 * Turns a pair of rail anchor blocks into a FlatTrackSegment, a cubic Hermite curve given by start
 * and end points plus tangent vectors. create takes attach points from attachPoint and tangent
 * directions from outward and cornerExit, which read each rail's shape. It then moves each end to
 * the rail's exit edge with exitPort and sizes the tangents with tangentLength. It measures a
 * provisional segment to pick the final sample count. Any geometry it rejects returns null, so
 * callers must handle null.
 */
package com.zalletec.rangestrains.track;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

/** Converts world rail anchors into a flat cubic Hermite spline description. */
public final class RailSplineBuilder {
    private RailSplineBuilder() {
    }

    public static boolean isAnchor(BlockState state) {
        return state.getBlock() instanceof BaseRailBlock || state.is(BlockTags.RAILS);
    }

    /** The point on an anchor rail where a spline attaches; raised half a block on ascending rails. */
    public static Vec3 attachPoint(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Ascending rails give 0.6.
        double y = TrackCartGeometry.RAIL_SURFACE_IN_BLOCK;
        if (state.getBlock() instanceof BaseRailBlock rail
                && rail.getRailDirection(state, level, pos, null).isAscending()) y += 0.5D;
        return new Vec3(pos.getX() + 0.5D, pos.getY() + y, pos.getZ() + 0.5D);
    }

    /**
     * Returns null when the anchors are less than 1 block apart horizontally, more than 256 apart,
     * or too steep, or when the tangents point backwards. Example: anchors 3 apart horizontally
     * and 2 up pass, since the height limit is horizontal plus 1, which is 4.
     */
    public static FlatTrackSegment create(Level level, BlockPos a, BlockPos b) {
        Vec3 originalStart = attachPoint(level, a);
        Vec3 originalEnd = attachPoint(level, b);
        Vec3 original = originalEnd.subtract(originalStart);
        double originalHorizontal = Math.hypot(original.x, original.z);
        if (originalHorizontal < 1.0D || original.length() > 256.0D
                || Math.abs(original.y) > originalHorizontal + 1.0D) return null;
        Vec3 travel = original.normalize();
        Vec3 rawStartTangent = outward(level, a, travel, false);
        Vec3 rawEndTangent = outward(level, b, travel, true);
        // A zero tangent would make the later normalisation and dot tests meaningless, so it is
        // rejected here.
        if (rawStartTangent.lengthSqr() < 1.0E-8D || rawEndTangent.lengthSqr() < 1.0E-8D) return null;

        // Anchor origins are rail-shape centres. Begin the curve at the rendered exit aperture rather
        // than forcing the physical route to turn at the shape centre.
        Vec3 start = exitPort(originalStart, rawStartTangent, 0.48D);
        // The start moves forward along its tangent and the end moves backward along its own,
        // which points into b, so both ports sit on the side facing the other anchor.
        Vec3 end = exitPort(originalEnd, rawEndTangent, -0.48D);
        Vec3 chord = end.subtract(start);
        double horizontal = Math.hypot(chord.x, chord.z);
        // The limits are checked again because the 0.48 insets can shorten the chord below what
        // the first check accepted.
        if (horizontal < 0.65D || chord.length() > 256.0D
                || Math.abs(chord.y) > horizontal + 1.0D) return null;
        Vec3 startTangent = new Vec3(rawStartTangent.x, 0.0D, rawStartTangent.z).normalize();
        Vec3 endTangent = new Vec3(rawEndTangent.x, 0.0D, rawEndTangent.z).normalize();

        // Reject endpoints whose tangents point back against the chord.
        if (chord.dot(startTangent) < -0.025D || chord.dot(endTangent) < -0.025D) return null;

        double startLength = tangentLength(rawStartTangent, rawEndTangent, chord, horizontal);
        double endLength = tangentLength(rawEndTangent, rawStartTangent, chord, horizontal);
        Vec3 startVec = rawStartTangent.scale(startLength);
        Vec3 endVec = rawEndTangent.scale(endLength);

        // This first segment uses a count of 0 and exists only to measure the curve length. Its id
        // is reused so the returned segment keeps the same UUID.
        FlatTrackSegment provisional = new FlatTrackSegment(UUID.randomUUID(), start, startVec, end, endVec, 0, false);
        if (!Double.isFinite(provisional.length) || provisional.length < 0.65D
                || provisional.length > 256.0D) return null;
        // Roughly one sample per block of curve length, with at least 1. For example, a length of
        // 7.2 gives 8.
        int count = Math.max(1, (int) Math.ceil(provisional.length));
        return new FlatTrackSegment(provisional.id, start, startVec, end, endVec, count, false);
    }

    /**
     * Dividing by the horizontal length h makes the horizontal shift exactly the inset even on
     * sloped tangents. Example: a tangent of (0.707, 0.707, 0) shifts by 0.48 in x and 0.48 in y.
     */
    private static Vec3 exitPort(Vec3 center, Vec3 tangent, double horizontalInset) {
        double h = Math.hypot(tangent.x, tangent.z);
        return h < 1.0E-8D ? center : center.add(tangent.scale(horizontalInset / h));
    }

    /**
     * Picks a Hermite handle length from the turn angle: near-straight runs use the horizontal span,
     * near-right-angle turns a quarter-circle estimate, and other turns an equal-length arc factor.
     */
    private static double tangentLength(Vec3 outgoing, Vec3 incoming, Vec3 chord, double h) {
        Vec3 out = new Vec3(outgoing.x, 0.0D, outgoing.z).normalize();
        Vec3 in = new Vec3(incoming.x, 0.0D, incoming.z).normalize();
        double cos = Math.max(-1.0D, Math.min(1.0D, out.dot(in)));
        double total = Math.acos(cos);
        // equal is 2·tan(θ/4)/sin(θ/2); for θ = π/3 this is 2·0.268/0.5 ≈ 1.07. Below 0.0001 it is
        // set to 1, which avoids 0/0.
        double equal = total < 0.0001D ? 1.0D
                : (2.0D * Math.tan(total / 4.0D)) / Math.sin(total / 2.0D);
        double chordProjection = Math.max(0.0D, chord.dot(out));
        double length;
        if (total < 0.20D) {
            length = h;
        } else if (total > 1.20D && total < 1.95D) {
            // 4·tan(π/8) ≈ 1.657 times the chord's projection onto the outgoing direction.
            length = chordProjection * (4.0D * Math.tan(Math.PI / 8.0D));
        } else {
            length = h * equal;
        }
        // The result is clamped to between max(min(1, h/2), 0.45h) and 2h. For example, h = 4
        // allows 1.8 to 8.
        return Math.max(Math.min(1.0D, h * 0.50D),
                Math.min(h * 2.0D, Math.max(h * 0.45D, length)));
    }

    /**
     * Returns the unit tangent at an anchor, oriented along travel from a to b. For the end anchor
     * it is worked out facing back toward a and then negated, so it points into b.
     */
    private static Vec3 outward(Level level, BlockPos pos, Vec3 aToB, boolean end) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BaseRailBlock rail) {
            RailShape shape = rail.getRailDirection(state, level, pos, null);
            Vec3 corner = cornerExit(shape, end ? aToB.scale(-1.0D) : aToB);
            if (corner != null) return end ? corner.scale(-1.0D) : corner;
            Vec3 axis = switch (shape) {
                case EAST_WEST, ASCENDING_EAST, ASCENDING_WEST -> new Vec3(1.0D, 0.0D, 0.0D);
                case NORTH_SOUTH, ASCENDING_NORTH, ASCENDING_SOUTH -> new Vec3(0.0D, 0.0D, 1.0D);
                default -> new Vec3(aToB.x, 0.0D, aToB.z).normalize();
            };
            // A straight rail's axis is flipped to agree with the travel direction.
            if (axis.dot(aToB) < 0.0D) axis = axis.scale(-1.0D);
            // On ascending rails a y of ±1 before normalising gives a 45° slope, positive when
            // travel runs toward the raised side.
            double y = switch (shape) {
                case ASCENDING_EAST -> axis.x;
                case ASCENDING_WEST -> -axis.x;
                case ASCENDING_NORTH -> -axis.z;
                case ASCENDING_SOUTH -> axis.z;
                default -> 0.0D;
            };
            return new Vec3(axis.x, y, axis.z).normalize();
        }
        // Anchors that are not BaseRailBlock instances, and so matched only by the rails tag, take
        // the flat travel direction.
        return new Vec3(aToB.x, 0.0D, aToB.z).normalize();
    }

    private static Vec3 cornerExit(RailShape shape, Vec3 directionToTarget) {
        Vec3 n = new Vec3(0.0D, 0.0D, -1.0D), s = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 e = new Vec3(1.0D, 0.0D, 0.0D), w = new Vec3(-1.0D, 0.0D, 0.0D);
        Vec3 first, second;
        switch (shape) {
            case NORTH_EAST -> { first = n; second = e; }
            case NORTH_WEST -> { first = n; second = w; }
            case SOUTH_EAST -> { first = s; second = e; }
            case SOUTH_WEST -> { first = s; second = w; }
            default -> { return null; }
        }
        // Of a corner's two exits, the one more aligned with the target is chosen; on a tie the
        // north or south exit wins.
        return first.dot(directionToTarget) >= second.dot(directionToTarget) ? first : second;
    }
}
