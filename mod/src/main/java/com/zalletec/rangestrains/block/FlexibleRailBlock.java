/*
 * Defines an invisibly drawn rail block whose state stores a heading in 32 steps and a grade in 17
 * steps, and whose block entity holds the actual segment endpoints. It also holds static
 * minecart-guiding helpers. prepareCartForCustomTrack snaps a cart onto the nearest segment and
 * records the projected point, rail position and travel sign in the cart's persistent data.
 * guideCart consumes that record and moves the cart along the segment chain by its speed. At an
 * endpoint the cart hops to a connected flexible segment, hands over to a neighbouring vanilla
 * rail, or stops. After a handover, a release timestamp makes findFlexibleRail ignore flexible
 * rails for two game ticks.
 */
package com.zalletec.rangestrains.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

public class FlexibleRailBlock extends RailBlock implements EntityBlock {
    /**
     * Heading measured from +X toward +Z (atan2(dz, dx)), each step being 360/32 = 11.25 degrees.
     */
    public static final IntegerProperty ANGLE = IntegerProperty.create("angle", 0, 31);
    /**
     * The slope is (grade - 8) / 8, so grade 16 climbs one block per block travelled horizontally.
     */
    public static final IntegerProperty GRADE = IntegerProperty.create("grade", 0, 16); // 8 = level, 0 = down, 16 = up

    public FlexibleRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(ANGLE, 0).setValue(GRADE, 8));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(ANGLE, GRADE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FlexibleRailBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /**
     * Rounds to the nearest of 32 headings. For example, dx=0, dz=1 gives pi/2, so 0.25*32+0.5 =
     * 8.5, which floors to 8. An angle just under 2*pi rounds to 32 and the mask wraps it to 0. A
     * zero vector yields heading 0.
     */
    public static int quantizeAngle(double dx, double dz) {
        if (Math.abs(dx) < 1.0E-8 && Math.abs(dz) < 1.0E-8) return 0;
        double a = Math.atan2(dz, dx);
        if (a < 0) a += Math.PI * 2.0;
        return Mth.floor((a / (Math.PI * 2.0)) * 32.0 + 0.5) & 31;
    }

    /**
     * The slope is clamped to ±1 before scaling. For example, dy=0.5 over 1.0 horizontal gives 8+4
     * = 12. Near-zero horizontal distance counts as level.
     */
    public static int quantizeGrade(double dy, double horizontal) {
        if (horizontal < 1.0E-6) return 8;
        double slope = Mth.clamp(dy / horizontal, -1.0, 1.0);
        return Mth.clamp(8 + (int) Math.round(slope * 8.0), 0, 16);
    }

    /**
     * Unit direction rebuilt from the quantized state. For example, angle 8 with grade 16 gives
     * (0, 1, 1) normalized.
     */
    public static Vec3 tangent(BlockState state) {
        int angle = state.getValue(ANGLE);
        double a = (angle / 32.0) * Math.PI * 2.0;
        double grade = (state.getValue(GRADE) - 8) / 8.0;
        return new Vec3(Math.cos(a), grade, Math.sin(a)).normalize();
    }

    /**
     * Prefers the block entity's exact segment direction and falls back to the state-derived
     * tangent only when the segment is degenerate.
     */
    public static Vec3 trackTangent(AbstractMinecart cart, BlockPos railPos) {
        Vec3[] segment = segment(cart.level(), railPos);
        Vec3 delta = segment[1].subtract(segment[0]);
        if (delta.lengthSqr() > 1.0E-10) return delta.normalize();
        return tangent(cart.level().getBlockState(railPos));
    }

    /**
     * Returns null while the release timestamp set by guideCart is still in the future. The cart's
     * own block, then the one below, then the one above win without any distance test. Otherwise
     * the 3x3x3 neighbourhood is scanned for the segment nearest the cart within 1.05 blocks
     * (1.1025 is 1.05 squared).
     */
    public static BlockPos findFlexibleRail(AbstractMinecart cart) {
        if (cart.getPersistentData().getLong("RangesTrainsFlexReleaseUntil") > cart.level().getGameTime()) {
            return null;
        }
        BlockPos p = cart.blockPosition();
        if (cart.level().getBlockState(p).getBlock() instanceof FlexibleRailBlock) return p;
        if (cart.level().getBlockState(p.below()).getBlock() instanceof FlexibleRailBlock) return p.below();
        if (cart.level().getBlockState(p.above()).getBlock() instanceof FlexibleRailBlock) return p.above();
        Vec3 pos = cart.position();
        BlockPos best = null;
        double bestDist = 1.1025;
        for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos candidate = p.offset(dx, dy, dz);
            if (!(cart.level().getBlockState(candidate).getBlock() instanceof FlexibleRailBlock)) continue;
            Vec3[] segment = segment(cart.level(), candidate);
            double d = distanceToSegmentSqr(pos, segment[0], segment[1]);
            if (d < bestDist) {
                bestDist = d;
                best = candidate.immutable();
            }
        }
        return best;
    }

    /**
     * Without a block entity, a level segment is built through the block centre at height 1/16. It
     * is 1.24 long and follows the state's heading with the grade ignored.
     */
    private static Vec3[] segment(Level level, BlockPos railPos) {
        if (level.getBlockEntity(railPos) instanceof FlexibleRailBlockEntity flexible) {
            return new Vec3[] { flexible.worldStart(), flexible.worldEnd() };
        }
        BlockState state = level.getBlockState(railPos);
        Vec3 t = tangent(state);
        Vec3 h = new Vec3(t.x, 0.0, t.z);
        if (h.lengthSqr() < 1.0E-8) h = new Vec3(1.0, 0.0, 0.0);
        h = h.normalize();
        Vec3 center = new Vec3(railPos.getX() + 0.5, railPos.getY() + 0.0625, railPos.getZ() + 0.5);
        return new Vec3[] { center.subtract(h.scale(0.62)), center.add(h.scale(0.62)) };
    }

    /**
     * Squared distance to the closest point on the segment, using the projection parameter clamped
     * to [0, 1] so points beyond an end measure to that end.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSq = segment.lengthSqr();
        if (lengthSq < 1.0E-10) return point.distanceToSqr(start);
        double t = Mth.clamp(point.subtract(start).dot(segment) / lengthSq, 0.0, 1.0);
        return point.distanceToSqr(start.add(segment.scale(t)));
    }

    /**
     * With no rail found, the stored projection is cleared but the travel sign is kept for later
     * ticks.
     */
    public static void prepareCartForCustomTrack(AbstractMinecart cart) {
        BlockPos railPos = findFlexibleRail(cart);
        if (railPos == null) {
            cart.getPersistentData().remove("RangesTrainsFlexPreRail");
            cart.getPersistentData().remove("RangesTrainsFlexPreX");
            cart.getPersistentData().remove("RangesTrainsFlexPreY");
            cart.getPersistentData().remove("RangesTrainsFlexPreZ");
            return;
        }

        Vec3[] points = segment(cart.level(), railPos);
        Vec3 start = points[0];
        Vec3 end = points[1];
        Vec3 delta = end.subtract(start);
        double lenSq = delta.lengthSqr();
        if (lenSq < 1.0E-8) return;

        Vec3 unit = delta.normalize();
        // Projection parameter along start→end, clamped so the cart is never placed past either
        // end.
        double t = Mth.clamp(cart.position().subtract(start).dot(delta) / lenSq, 0.0, 1.0);
        Vec3 projected = start.add(delta.scale(t));
        Vec3 velocity = cart.getDeltaMovement();
        double dot = velocity.dot(unit);
        // The sign follows the velocity along the segment, and a near-zero component reuses the
        // last stored sign, defaulting to +1. For example, velocity (-0.3, 0, 0) on unit (1, 0, 0)
        // gives sign -1.
        int sign = dot < -0.0001 ? -1 : dot > 0.0001 ? 1 : cart.getPersistentData().getInt("RangesTrainsFlexPreSign");
        if (sign == 0) sign = 1;

        cart.getPersistentData().putDouble("RangesTrainsFlexPreX", projected.x);
        cart.getPersistentData().putDouble("RangesTrainsFlexPreY", projected.y);
        cart.getPersistentData().putDouble("RangesTrainsFlexPreZ", projected.z);
        cart.getPersistentData().putLong("RangesTrainsFlexPreRail", railPos.asLong());
        cart.getPersistentData().putInt("RangesTrainsFlexPreSign", sign);

        cart.setPos(projected.x, projected.y, projected.z);
        double speed = velocity.length();
        // Re-aims the existing speed along the segment, so sideways motion is turned into track
        // motion rather than lost.
        if (speed > 1.0E-5) cart.setDeltaMovement(unit.scale(speed * sign));
    }

    /**
     * Uses the rail and start point recorded by prepareCartForCustomTrack when present, searching
     * again only if that block is no longer a flexible rail.
     */
    public static void guideCart(AbstractMinecart cart) {
        BlockPos railPos;
        Vec3 startPoint;
        if (cart.getPersistentData().contains("RangesTrainsFlexPreRail")) {
            railPos = BlockPos.of(cart.getPersistentData().getLong("RangesTrainsFlexPreRail"));
            if (!(cart.level().getBlockState(railPos).getBlock() instanceof FlexibleRailBlock)) railPos = findFlexibleRail(cart);
            startPoint = new Vec3(
                    cart.getPersistentData().getDouble("RangesTrainsFlexPreX"),
                    cart.getPersistentData().getDouble("RangesTrainsFlexPreY"),
                    cart.getPersistentData().getDouble("RangesTrainsFlexPreZ")
            );
        } else {
            railPos = findFlexibleRail(cart);
            startPoint = cart.position();
        }
        // Removed before the null check so a stale rail position never survives into the next
        // tick.
        cart.getPersistentData().remove("RangesTrainsFlexPreRail");
        if (railPos == null) return;

        Vec3[] currentSegment = segment(cart.level(), railPos);
        Vec3 unit = currentSegment[1].subtract(currentSegment[0]).normalize();
        Vec3 velocity = cart.getDeltaMovement();
        // Speed is capped at 0.8 blocks per call, which is also the distance advance walks.
        double speed = Math.min(0.8, velocity.length());
        double dot = velocity.dot(unit);
        int sign = dot < -0.0001 ? -1 : dot > 0.0001 ? 1 : cart.getPersistentData().getInt("RangesTrainsFlexPreSign");
        if (sign == 0) sign = 1;
        cart.getPersistentData().putInt("RangesTrainsFlexPreSign", sign);

        // Without a recorded projection, the cart is only snapped onto the segment and aimed along
        // it, with no advance.
        if (!cart.getPersistentData().contains("RangesTrainsFlexPreX")) {
            Vec3 projected = project(startPoint, currentSegment[0], currentSegment[1]);
            cart.setPos(projected.x, projected.y, projected.z);
            cart.setDeltaMovement(unit.scale(speed * sign));
            return;
        }

        AdvanceResult result = advance(cart, railPos, startPoint, sign, speed);
        cart.setPos(result.position.x, result.position.y, result.position.z);
        if (result.releasedToVanilla) {
            // Flexible-rail detection is suppressed until two game ticks later, so the vanilla
            // rail logic can take the cart.
            cart.getPersistentData().putLong("RangesTrainsFlexReleaseUntil", cart.level().getGameTime() + 2L);
            cart.setDeltaMovement(result.direction.scale(speed));
        } else if (result.stoppedAtEnd) {
            cart.setDeltaMovement(0.0, 0.0, 0.0);
        } else {
            cart.setDeltaMovement(result.direction.scale(speed));
        }
        // Clearing the projection means the next guideCart needs a fresh prepareCartForCustomTrack
        // call to advance again.
        cart.getPersistentData().remove("RangesTrainsFlexPreX");
        cart.getPersistentData().remove("RangesTrainsFlexPreY");
        cart.getPersistentData().remove("RangesTrainsFlexPreZ");
    }

    /**
     * Walks the given distance along chained segments, at most 8 hops. For example, on a segment
     * 1.24 long with t=0.75 and sign +1, 0.31 is available. With 0.4 remaining, the cart reaches
     * b, 0.09 is carried to the connected segment, and that walk restarts from the shared
     * endpoint.
     */
    private static AdvanceResult advance(AbstractMinecart cart, BlockPos railPos, Vec3 from, int sign, double distance) {
        BlockPos currentPos = railPos;
        Vec3 current = from;
        int currentSign = sign;
        double remaining = distance;
        // This value is only returned if the first segment is degenerate and the loop breaks at
        // once.
        Vec3 direction = trackTangent(cart, currentPos).scale(currentSign);

        for (int hops = 0; hops < 8; hops++) {
            Vec3[] seg = segment(cart.level(), currentPos);
            Vec3 a = seg[0];
            Vec3 b = seg[1];
            Vec3 delta = b.subtract(a);
            double lenSq = delta.lengthSqr();
            if (lenSq < 1.0E-8) break;
            Vec3 unit = delta.normalize();
            Vec3 projected = project(current, a, b);
            double t = Mth.clamp(projected.subtract(a).dot(delta) / lenSq, 0.0, 1.0);
            // Distance left to the end the cart is heading toward: toward b for +1, toward a for
            // -1.
            double available = currentSign > 0 ? (1.0 - t) * Math.sqrt(lenSq) : t * Math.sqrt(lenSq);
            direction = unit.scale(currentSign);
            if (remaining <= available + 1.0E-6) {
                return new AdvanceResult(projected.add(direction.scale(remaining)), direction, false, false);
            }

            Vec3 endpoint = currentSign > 0 ? b : a;
            remaining -= available;
            Connected next = findConnectedFlexible(cart.level(), currentPos, endpoint);
            if (next != null) {
                currentPos = next.pos;
                currentSign = next.sign;
                current = endpoint;
                continue;
            }

            if (hasVanillaRailAtEndpoint(cart.level(), endpoint, currentPos)) {
                // Pushes slightly past the endpoint, by at most 0.12, so the cart ends up over the
                // vanilla rail.
                Vec3 released = endpoint.add(direction.scale(Math.min(0.12, remaining + 0.04)));
                return new AdvanceResult(released, direction, true, false);
            }

            return new AdvanceResult(endpoint, direction, false, true);
        }

        // Hop limit reached, so the cart stays at the last endpoint and is reported as stopped.
        return new AdvanceResult(current, direction, false, true);
    }

    /**
     * Finds a flexible segment, other than the current one, with an end within 0.22 blocks of the
     * endpoint (0.0484 is 0.22 squared). The search covers a 5x5 horizontal area over three
     * layers. Meeting its start gives sign +1 and meeting its end gives -1, so travel continues
     * away from the joint. On equal distances the earlier candidate is kept.
     */
    private static Connected findConnectedFlexible(Level level, BlockPos exclude, Vec3 endpoint) {
        BlockPos center = BlockPos.containing(endpoint.x, endpoint.y, endpoint.z);
        Connected best = null;
        double bestDistance = 0.0484;
        for (int dy = -1; dy <= 1; dy++) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            BlockPos candidate = center.offset(dx, dy, dz);
            if (candidate.equals(exclude)) continue;
            if (!(level.getBlockState(candidate).getBlock() instanceof FlexibleRailBlock)) continue;
            Vec3[] seg = segment(level, candidate);
            double ds = endpoint.distanceToSqr(seg[0]);
            if (ds < bestDistance) {
                bestDistance = ds;
                best = new Connected(candidate.immutable(), 1);
            }
            double de = endpoint.distanceToSqr(seg[1]);
            if (de < bestDistance) {
                bestDistance = de;
                best = new Connected(candidate.immutable(), -1);
            }
        }
        return best;
    }

    /**
     * True for any non-flexible rail block in the 3x3x3 box around the endpoint's block.
     */
    private static boolean hasVanillaRailAtEndpoint(Level level, Vec3 endpoint, BlockPos excludeFlexible) {
        BlockPos p = BlockPos.containing(endpoint.x, endpoint.y, endpoint.z);
        for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos candidate = p.offset(dx, dy, dz);
            if (candidate.equals(excludeFlexible)) continue;
            BlockState state = level.getBlockState(candidate);
            if (BaseRailBlock.isRail(state) && !(state.getBlock() instanceof FlexibleRailBlock)) return true;
        }
        return false;
    }

    private static Vec3 project(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lenSq = segment.lengthSqr();
        if (lenSq < 1.0E-10) return start;
        double t = Mth.clamp(point.subtract(start).dot(segment) / lenSq, 0.0, 1.0);
        return start.add(segment.scale(t));
    }

    /**
     * The dominant horizontal axis picks the shape, with ties going to X. A non-level grade
     * ascends toward the side where the track rises. For example, tangent (-1, 0, 0) with grade 12
     * gives east=false and rising=true, so the result is ASCENDING_WEST.
     */
    public static RailShape vanillaShapeFor(Vec3 tangent, int grade) {
        boolean xMajor = Math.abs(tangent.x) >= Math.abs(tangent.z);
        if (grade == 8) return xMajor ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
        boolean risingPositive = grade > 8;
        if (xMajor) {
            boolean east = tangent.x >= 0.0;
            return east == risingPositive ? RailShape.ASCENDING_EAST : RailShape.ASCENDING_WEST;
        }
        boolean south = tangent.z >= 0.0;
        return south == risingPositive ? RailShape.ASCENDING_SOUTH : RailShape.ASCENDING_NORTH;
    }

    /**
     * pos is the connected rail, and sign is the travel direction along its segment.
     */
    private record Connected(BlockPos pos, int sign) {}
    /**
     * releasedToVanilla and stoppedAtEnd are never both set. When neither is set, the cart keeps
     * moving along the track.
     */
    private record AdvanceResult(Vec3 position, Vec3 direction, boolean releasedToVanilla, boolean stoppedAtEnd) {}
}
