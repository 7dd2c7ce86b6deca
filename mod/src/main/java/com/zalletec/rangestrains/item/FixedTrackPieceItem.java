/*
 * Places a fixed-shape run of flexible rail cells, starting from a rail the player clicks. useOn
 * takes a heading from the clicked rail's connections and the player's facing, picks a start
 * point, and asks buildSpec for a straight line or a cubic curve for this item's Piece. rasterize
 * cuts that path into one segment per block cell, and validate checks every cell before any block
 * changes. Only after that does the placing loop set each new flexible rail's quantized state and
 * its exact segment. The piece bends to the clockwise side of the heading, or counterclockwise
 * while the player sneaks.
 */
package com.zalletec.rangestrains.item;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.FlexibleRailBlock;
import com.zalletec.rangestrains.block.FlexibleRailBlockEntity;
import com.zalletec.rangestrains.entity.EngineCartEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

public class FixedTrackPieceItem extends Item {
    /**
     * Chooses the path that buildSpec makes and the label that displayName reports. It is fixed
     * for each item instance.
     */
    private final Piece piece;

    public FixedTrackPieceItem(Piece piece, Properties properties) {
        super(properties);
        this.piece = piece;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Without a player there is no facing or sneaking state to read, so the use passes.
        if (player == null) {
            return InteractionResult.PASS;
        }
        // The client only reports success, and every check and every placement runs on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }

        BlockPos anchor = context.getClickedPos();
        if (!BaseRailBlock.isRail(level.getBlockState(anchor))) {
            player.displayClientMessage(Component.literal("Place track pieces from an existing rail endpoint.")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        Direction preferred = player.getDirection();
        // Falls back to NORTH so that f and r below are always horizontal unit vectors.
        if (preferred.getAxis().isVertical()) {
            preferred = Direction.NORTH;
        }
        Direction forward = snapForwardToRail(level, anchor, preferred);
        // Sneaking mirrors the piece. For example, when heading north, r points east normally and
        // west while sneaking. Both f and r have zero y, so every path point keeps the origin's
        // height.
        boolean mirror = player.isShiftKeyDown();
        Vec3 f = new Vec3(forward.getStepX(), 0.0, forward.getStepZ());
        Direction sideDir = mirror ? forward.getCounterClockWise() : forward.getClockWise();
        Vec3 r = new Vec3(sideDir.getStepX(), 0.0, sideDir.getStepZ());
        Vec3 origin = anchorPoint(level, anchor, forward);
        PathSpec spec = buildSpec(origin, f, r);
        List<Node> nodes = rasterize(spec);

        // Validation runs before any block is set, so a rejected piece leaves the world unchanged.
        String problem = validate(level, anchor, nodes);
        if (problem != null) {
            player.displayClientMessage(Component.literal(problem).withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        // These are the indices of the first and last nodes that will get a new rail, skipping the
        // anchor and any cell that already holds rail. Both stay at -1 if no node qualifies.
        int firstPlaceable = -1;
        int lastPlaceable = -1;
        // validate allows an existing rail only in the last node, so this is true exactly when the
        // piece joins onto a rail at its end.
        boolean endsOnExistingRail = !nodes.isEmpty() && BaseRailBlock.isRail(level.getBlockState(nodes.getLast().pos));
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (!node.pos.equals(anchor) && !BaseRailBlock.isRail(level.getBlockState(node.pos))) {
                if (firstPlaceable < 0) {
                    firstPlaceable = i;
                }
                lastPlaceable = i;
            }
        }

        int placed = 0;
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node.pos.equals(anchor)) {
                continue;
            }
            BlockState existing = level.getBlockState(node.pos);
            if (BaseRailBlock.isRail(existing)) {
                continue;
            }
            // Snap the outer segments to the exact anchor point and, if joining a rail, the exact path end
            Vec3 segmentStart = i == firstPlaceable ? origin : node.start;
            Vec3 segmentEnd = i == lastPlaceable && endsOnExistingRail ? spec.p3 : node.end;
            Vec3 delta = segmentEnd.subtract(segmentStart);
            // A segment that collapses after snapping is skipped and is not counted as placed.
            if (delta.lengthSqr() < 1.0E-8) {
                continue;
            }
            // The path is flat, so delta.y is zero here and the grade is quantized from a zero
            // rise over the horizontal run.
            int angle = FlexibleRailBlock.quantizeAngle(delta.x, delta.z);
            double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            int grade = FlexibleRailBlock.quantizeGrade(delta.y, horizontal);
            BlockState rail = RangesTrains.FLEXIBLE_RAIL.get().defaultBlockState()
                    .setValue(FlexibleRailBlock.ANGLE, angle)
                    .setValue(FlexibleRailBlock.GRADE, grade)
                    .setValue(RailBlock.SHAPE, FlexibleRailBlock.vanillaShapeFor(delta.normalize(), grade));
            level.setBlockAndUpdate(node.pos, rail);
            // The block entity exists only once the block is set, so the segment is stored
            // afterwards. The block entity keeps the exact endpoints, while ANGLE, GRADE and SHAPE
            // hold only quantized values.
            if (level.getBlockEntity(node.pos) instanceof FlexibleRailBlockEntity flexible) {
                flexible.setSegment(segmentStart, segmentEnd);
            }
            placed++;
        }
        // Creative players keep the item.
        if (!player.getAbilities().instabuild) {
            context.getItemInHand().shrink(1);
        }
        player.displayClientMessage(Component.literal(displayName() + " placed (" + placed + " rail cells)."), true);
        return InteractionResult.SUCCESS;
    }

    private String displayName() {
        return switch (piece) {
            case DIAGONAL_22_5 -> "22.5° angled rail";
            case DIAGONAL_45 -> "45° angled rail";
            case DIAGONAL_67_5 -> "67.5° angled rail";
            case CURVE_45 -> "45° transition rail";
            case CURVE_90 -> "90° gentle curve rail";
        };
    }

    /**
     * Offsets are in blocks, given as (forward along f, sideways along r). The straight pieces end
     * at (5,2), (4,4) and (2,5). CURVE_45 ends at (4,2): p1 keeps the start tangent along f, and
     * p2 sits 2 blocks back from the end along the f+r diagonal, so the curve leaves straight and
     * arrives at 45°. CURVE_90 ends at (4,4) with p2 straight back from the end along r, so it
     * arrives turned a quarter turn. k sets the length of both handles.
     */
    private PathSpec buildSpec(Vec3 origin, Vec3 f, Vec3 r) {
        return switch (piece) {
            case DIAGONAL_22_5 -> line(origin, origin.add(f.scale(5.0)).add(r.scale(2.0)));
            case DIAGONAL_45 -> line(origin, origin.add(f.scale(4.0)).add(r.scale(4.0)));
            case DIAGONAL_67_5 -> line(origin, origin.add(f.scale(2.0)).add(r.scale(5.0)));
            case CURVE_45 -> cubic(origin,
                    origin.add(f.scale(2.4)),
                    origin.add(f.scale(4.0)).add(r.scale(2.0)).subtract(f.add(r).normalize().scale(2.0)),
                    origin.add(f.scale(4.0)).add(r.scale(2.0)));
            case CURVE_90 -> {
                Vec3 end = origin.add(f.scale(4.0)).add(r.scale(4.0));
                double k = 2.2;
                yield cubic(origin, origin.add(f.scale(k)), end.subtract(r.scale(k)), end);
            }
        };
    }

    private static PathSpec line(Vec3 a, Vec3 b) {
        // Control points at the thirds make the cubic form trace the same straight line. point
        // never reads them, because linear is set.
        return new PathSpec(a, a.lerp(b, 1.0 / 3.0), a.lerp(b, 2.0 / 3.0), b, true);
    }

    private static PathSpec cubic(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3) {
        return new PathSpec(p0, p1, p2, p3, false);
    }

    // Samples the path and splits it into one segment per block cell, cutting at the midpoint between samples
    private static List<Node> rasterize(PathSpec spec) {
        // With 192 steps, the 5.66-block 45° line moves about 0.03 blocks per sample, so cell
        // boundaries are found closely.
        int samples = 192;
        // Keyed by packed position and kept in first-visit order, so the node list runs from the
        // path's start to its end. A cell the path comes back to keeps its first start, and only
        // its end moves.
        Map<Long, SegmentAccum> cells = new LinkedHashMap<>();
        Vec3 previous = point(spec, 0.0);
        BlockPos previousPos = BlockPos.containing(previous.x, previous.y, previous.z);
        for (int i = 1; i <= samples; i++) {
            Vec3 current = point(spec, i / (double) samples);
            BlockPos pos = BlockPos.containing(current.x, current.y, current.z);
            if (pos.equals(previousPos)) {
                SegmentAccum acc = cells.get(pos.asLong());
                if (acc == null) {
                    acc = new SegmentAccum(pos, previous);
                    cells.put(pos.asLong(), acc);
                }
                acc.end = current;
            } else {
                // The midpoint of the two samples that straddle the boundary stands in for the
                // crossing point. For example, samples at x=1.98 and x=2.01 cut at 1.995. The old
                // cell ends and the new cell starts at that same point, so neighbouring segments
                // join.
                Vec3 crossing = previous.add(current).scale(0.5);
                SegmentAccum old = cells.get(previousPos.asLong());
                if (old == null) {
                    old = new SegmentAccum(previousPos, previous);
                    cells.put(previousPos.asLong(), old);
                }
                old.end = crossing;
                SegmentAccum next = cells.get(pos.asLong());
                if (next == null) {
                    next = new SegmentAccum(pos, crossing);
                    cells.put(pos.asLong(), next);
                }
                next.end = current;
            }
            previous = current;
            previousPos = pos;
        }
        List<Node> result = new ArrayList<>();
        for (SegmentAccum acc : cells.values()) {
            Vec3 delta = acc.end.subtract(acc.start);
            // Drops cells whose segment has almost no length, with a squared length of 1e-8 or
            // less.
            if (delta.lengthSqr() > 1.0E-8) {
                result.add(new Node(acc.pos, acc.start, acc.end, delta));
            }
        }
        return result;
    }

    private static Vec3 point(PathSpec p, double t) {
        // Straight paths interpolate directly from p0 to p3. Curves use the cubic Bézier weights,
        // which give exactly p0 at t=0 and exactly p3 at t=1, so the last node ends on p3.
        if (p.linear) {
            return p.p0.lerp(p.p3, t);
        }
        double u = 1.0 - t;
        return p.p0.scale(u * u * u).add(p.p1.scale(3.0 * u * u * t)).add(p.p2.scale(3.0 * u * t * t)).add(p.p3.scale(t * t * t));
    }

    /**
     * Returns the first problem as a player message, or null when every cell can take track. The
     * anchor is exempt. An existing rail is accepted only in the final cell, where the piece joins
     * it. Every other cell must be air or replaceable, and the block below it must have a sturdy
     * top face.
     */
    private static String validate(ServerLevel level, BlockPos anchor, List<Node> nodes) {
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node.pos.equals(anchor)) {
                continue;
            }
            BlockState existing = level.getBlockState(node.pos);
            if (BaseRailBlock.isRail(existing)) {
                if (i != nodes.size() - 1) {
                    return "Track piece would overlap an existing rail at " + shortPos(node.pos) + ".";
                }
                continue;
            }
            if (!existing.isAir() && !existing.canBeReplaced()) {
                return "Track piece is blocked at " + shortPos(node.pos) + ".";
            }
            BlockPos support = node.pos.below();
            if (!level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) {
                return "Track piece needs solid support under " + shortPos(node.pos) + ".";
            }
        }
        return null;
    }

    /**
     * Among the rail's connection directions, picks the one with the largest dot product against
     * the player's facing, and a tie keeps the earlier one. For example, a player facing east at a
     * north-south rail scores 0 for both directions, so the first one listed wins. Non-rail blocks
     * and shapes with no connections return the facing unchanged.
     */
    private static Direction snapForwardToRail(ServerLevel level, BlockPos pos, Direction preferred) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BaseRailBlock rail) {
            RailShape shape = rail.getRailDirection(state, level, pos, null);
            List<Direction> directions = EngineCartEntity.railConnections(shape);
            if (directions.isEmpty()) {
                return preferred;
            }
            Direction best = directions.getFirst();
            int bestDot = best.getStepX() * preferred.getStepX() + best.getStepZ() * preferred.getStepZ();
            for (Direction d : directions) {
                int dot = d.getStepX() * preferred.getStepX() + d.getStepZ() * preferred.getStepZ();
                if (dot > bestDot) {
                    best = d;
                    bestDot = dot;
                }
            }
            return best;
        }
        return preferred;
    }

    /**
     * On a flexible rail, the piece starts from whichever stored segment end lies further along
     * forward from the cell centre, and a tie picks the start. Any other rail uses the cell centre
     * raised 1/16 block.
     */
    private static Vec3 anchorPoint(ServerLevel level, BlockPos pos, Direction forward) {
        if (level.getBlockEntity(pos) instanceof FlexibleRailBlockEntity flexible) {
            Vec3 center = new Vec3(pos.getX() + 0.5, pos.getY() + 0.0625, pos.getZ() + 0.5);
            Vec3 desired = new Vec3(forward.getStepX(), 0.0, forward.getStepZ());
            Vec3 a = flexible.worldStart();
            Vec3 b = flexible.worldEnd();
            return a.subtract(center).dot(desired) >= b.subtract(center).dot(desired) ? a : b;
        }
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.0625, pos.getZ() + 0.5);
    }

    private static String shortPos(BlockPos p) {
        return p.getX() + "," + p.getY() + "," + p.getZ();
    }

    /**
     * Each constant selects one path in buildSpec and one label in displayName.
     */
    public enum Piece {
        DIAGONAL_22_5,
        DIAGONAL_45,
        DIAGONAL_67_5,
        CURVE_45,
        CURVE_90
    }

    /**
     * Holds the cubic Bézier control points p0 to p3. linear marks a straight path, which point
     * interpolates directly between p0 and p3.
     */
    private record PathSpec(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, boolean linear) {
    }

    /**
     * One block cell of the rasterized path, with the segment's start and end points inside that
     * cell and delta equal to end minus start.
     */
    private record Node(BlockPos pos, Vec3 start, Vec3 end, Vec3 delta) {
    }

    /**
     * A mutable collector for one cell during sampling. end starts equal to start and moves
     * forward as later samples stay in the cell or leave it.
     */
    private static final class SegmentAccum {
        final BlockPos pos;
        final Vec3 start;
        Vec3 end;

        SegmentAccum(BlockPos pos, Vec3 start) {
            this.pos = pos;
            this.start = start;
            this.end = start;
        }
    }
}
