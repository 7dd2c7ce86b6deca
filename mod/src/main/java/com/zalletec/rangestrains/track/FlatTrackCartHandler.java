/*
 * Drives minecarts along spline track segments on the server, once per entity tick after the
 * cart's own tick. onCartPre only re-disables gravity for carts that already have a ride.
 * onCartPost finds or captures a ride, works out the new signed speed, advances the cart's
 * distance along the segment and repositions it through putOnSpline. At a segment end it tries a
 * joined segment, then a nearby block rail (a short handoff), and otherwise stops the cart at the
 * edge. Ride state lives in serverRides keyed by cart UUID, and persistent-data markers tie a cart
 * to its segment when no in-memory ride exists; release clears both the gravity override and the
 * markers.
 */
package com.zalletec.rangestrains.track;

import com.zalletec.rangestrains.Config;
import com.zalletec.rangestrains.entity.EngineCartEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class FlatTrackCartHandler {
    
    /**
     * Margin for the capture box test. The capture loop's lateral limit is this value squared.
     */
    private static final double CAPTURE_RADIUS = 0.88;
    /**
     * Speed cap in blocks per tick along the spline, applied by clamp and to the configured engine
     * speed.
     */
    private static final double MAX_SPEED = 0.6;
    /**
     * Overshoot allowed past either end before end handling runs; also the minimum directed speed
     * for capturing a cart off a block rail.
     */
    private static final double END_EPS = 0.012;
    /**
     * Persistent-data flag, kept with the entity's saved data, that makes the capture pass ignore
     * the block-rail end test and consider only the stored segment.
     */
    private static final String RIDE_MARKER = "RangesTrainsSplineRide";
    private static final String SEGMENT_MARKER = "RangesTrainsSplineSegment";
    /**
     * One Ride per cart UUID, replaced by a new immutable record on every tick the cart moves on a
     * spline.
     */
    private final Map<UUID, Ride> serverRides = new HashMap<>();
    // Game tick until which a cart that left the spline is left to vanilla rail physics.
    private final Map<UUID, Long> vanillaHandoffUntil = new HashMap<>();
    
    /**
     * Puts the markers on the cart without creating a Ride, so the next onCartPost capture pass
     * looks only at this segment. It does nothing on the client.
     */
    public static void markPlaced(AbstractMinecart cart, FlatTrackSegment segment) {
        if (cart.level().isClientSide) {
            return;
        }
        cart.getPersistentData().putBoolean(RIDE_MARKER, true);
        cart.getPersistentData().putUUID(SEGMENT_MARKER, segment.id);
        cart.setNoGravity(true);
    }
    
    /**
     * Snapshot from the last handled tick: along is distance from the segment start in blocks,
     * speed is signed blocks per tick (negative means toward start), and reversed is the engine's
     * reversed flag seen then.
     */
    private record Ride(UUID segmentId, double along, double speed,
                        String dimension, long lastTick, boolean reversed) {
    }
    
    /**
     * Runs before the cart's own tick so that a riding cart gets no gravity during that tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onCartPre(EntityTickEvent.Pre e) {
        if (!(e.getEntity() instanceof AbstractMinecart cart)) {
            return;
        }
        if (!(cart.level() instanceof ServerLevel)) {
            return;
        }
        if (serverRides.containsKey(cart.getUUID())) {
            cart.setNoGravity(true);
        }
    }
    
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onCartPost(EntityTickEvent.Post e) {
        if (!(e.getEntity() instanceof AbstractMinecart cart)) {
            return;
        }
        if (!(cart.level() instanceof ServerLevel level)) {
            return;
        }
        Collection<FlatTrackSegment> segments = TrackSegmentManager.get(level).all();
        Map<UUID, Ride> rides = serverRides;
        UUID cartId = cart.getUUID();
        
        // With no segments in this level, every piece of state for the cart is dropped, and the
        // cart is released if it had a ride or a marker.
        if (segments.isEmpty()) {
            vanillaHandoffUntil.remove(cartId);
            if (rides.remove(cartId) != null
                    || (!level.isClientSide && cart.getPersistentData().getBoolean(RIDE_MARKER))) {
                release(cart);
            }
            return;
        }
        
        String dimension = level.dimension().location().toString();
        long time = level.getGameTime();
        Long handoffUntil = vanillaHandoffUntil.get(cartId);
        // Before the deadline, a cart still on or above a block rail is left entirely to vanilla
        // movement; after it, or once off rails, capture may happen again.
        if (handoffUntil != null) {
            if (time < handoffUntil && hasBlockRail(level, cart.position())) {
                return;
            }
            vanillaHandoffUntil.remove(cartId);
        }
        // Every 1200 ticks, and only when more than 64 rides are held, rides not updated for over
        // 200 ticks and expired handoffs are pruned.
        if (time % 1200 == 0 && rides.size() > 64) {
            rides.entrySet().removeIf(entry -> entry.getValue().lastTick + 200 < time);
            vanillaHandoffUntil.entrySet().removeIf(entry -> entry.getValue() <= time);
        }
        
        Ride ride = rides.get(cartId);
        // A ride is dropped when the dimension differs or more than 5 ticks have passed, e.g.
        // lastTick 100 at time 106; the cart may still be recaptured below.
        if (ride != null && (!ride.dimension.equals(dimension) || ride.lastTick + 5 < time)) {
            rides.remove(cartId);
            release(cart);
            ride = null;
        }
        
        FlatTrackSegment segment = null;
        if (ride != null) {
            for (FlatTrackSegment s : segments) {
                if (s.id.equals(ride.segmentId)) {
                    segment = s;
                    break;
                }
            }
            // The segment was removed since the last tick, so the cart is released.
            if (segment == null) {
                rides.remove(cartId);
                release(cart);
                ride = null;
            }
        }
        
        if (ride == null) {
            Vec3 velocity = cart.getDeltaMovement();
            // A marked cart skips the block-rail end test and, when it has a stored segment id,
            // can only be captured by that segment.
            boolean persistedRide = !level.isClientSide
                    && cart.getPersistentData().getBoolean(RIDE_MARKER);
            UUID persistedSegment = persistedRide && cart.getPersistentData().hasUUID(SEGMENT_MARKER)
                    ? cart.getPersistentData().getUUID(SEGMENT_MARKER) : null;
            // A cart resting on a block rail is captured only when it is heading onto the segment
            // from one of its ends.
            boolean normalRail = !persistedRide && hasBlockRail(level, cart.position());
            // Squared capture radius.
            double bestDist = CAPTURE_RADIUS * CAPTURE_RADIUS;
            // The segment with the smallest squared lateral distance below the radius wins;
            // couldContain is a cheap bounding-box filter run before the full projection.
            for (FlatTrackSegment s : segments) {
                if (persistedSegment != null && !s.id.equals(persistedSegment)) {
                    continue;
                }
                if (!s.couldContain(cart.position(), CAPTURE_RADIUS)) {
                    continue;
                }
                FlatTrackSegment.Projection hit = s.project(cart.position());
                if (hit.lateralDistSq() < bestDist) {
                    double along = hit.along();
                    Vec3 fwd = s.directionAt(along);
                    // Signed speed along the segment direction at the projected point, limited to
                    // ±0.6.
                    double directedSpeed = clamp(velocity.dot(fwd));
                    if (normalRail) {
                        // For example, along 0.5 with directed speed 0.1 gives endRun, and along
                        // length-0.5 with speed -0.1 gives startRun. Any position further than
                        // 1.05 from both ends is skipped.
                        boolean endRun = along <= 1.05 && directedSpeed > END_EPS;
                        boolean startRun = along >= s.length - 1.05
                                && directedSpeed < -END_EPS;
                        if (!endRun && !startRun) {
                            continue;
                        }
                    }
                    bestDist = hit.lateralDistSq();
                    segment = s;
                    boolean reversed = cart instanceof EngineCartEntity engine
                            && engine.isReversed();
                    ride = new Ride(s.id, along, directedSpeed, dimension, time, reversed);
                }
            }
            // Nothing captured: a cart still carrying a marker loses it and gets gravity back.
            if (ride == null) {
                if (!level.isClientSide && cart.getPersistentData().getBoolean(RIDE_MARKER)) {
                    release(cart);
                }
                return;
            }
        }
        
        double speed = ride.speed;
        boolean reversed = ride.reversed;
        // Engines take their speed magnitude from Config.ENGINE_SPEED, clamped to [0.05, 0.6].
        // From rest, the sign follows whether the engine's horizontal travel direction agrees with
        // the segment direction. Otherwise the sign flips when the reversed flag changed since the
        // last tick, e.g. target 0.3, speed -0.2, flag toggled: 0.2, then 0.3. A stopped engine
        // gets speed 0.
        if (cart instanceof EngineCartEntity engine) {
            if (!engine.isRunning()) {
                speed = 0;
            } else {
                double target = Math.min(MAX_SPEED,
                        Math.max(0.05, Config.ENGINE_SPEED.get()));
                if (speed == 0) {
                    Vec3 fwd = segment.directionAt(ride.along);
                    Vec3 engineFwd = new Vec3(
                            engine.getTravelDirection().getStepX(),
                            0,
                            engine.getTravelDirection().getStepZ());
                    speed = fwd.dot(engineFwd) < 0 ? -target : target;
                } else {
                    if (reversed != engine.isReversed()) {
                        speed = -speed;
                    }
                    speed = Math.copySign(target, speed);
                }
            }
            reversed = engine.isReversed();
        } else {
            Vec3 fwd = segment.directionAt(ride.along);
            // A nearly stopped free cart picks up an outside push if its motion along the track
            // exceeds 0.025.
            if (Math.abs(speed) < 0.0015) {
                double pushedSpeed = cart.getDeltaMovement().dot(fwd);
                if (Math.abs(pushedSpeed) > 0.025) {
                    speed = clamp(pushedSpeed);
                }
            }
            // Friction and slope: speed 0.2 on fwd.y 0.1 becomes 0.199 - 0.0036 = 0.1954, so
            // travel in the direction of rising along slows going uphill.
            speed = clamp(speed * 0.995 - fwd.y * 0.036);
            if (Math.abs(speed) < 0.0015) {
                speed = 0;
            }
        }
        
        double nextAlong = ride.along + speed;
        // Only overshoot beyond END_EPS triggers end handling; smaller overshoot is clamped below.
        if (nextAlong < -END_EPS || nextAlong > segment.length + END_EPS) {
            boolean forward = nextAlong > segment.length;
            Vec3 endPoint = forward ? segment.end : segment.start;
            Vec3 tangent = segment.directionAt(forward ? segment.length : 0);
            // Outward points away from the segment at the end the cart is leaving.
            Vec3 outward = tangent.scale(forward ? 1 : -1);
            Optional<FlatTrackSegment> next = continuation(
                    segments, segment, endPoint, outward);
            if (next.isPresent()) {
                FlatTrackSegment nextSegment = next.get();
                // A joint at the next segment's start means travelling toward increasing along, so
                // the speed is positive. At its end the speed is negative and the cart starts 0.01
                // in from that end. The speed magnitude is kept.
                boolean start = nextSegment.start.distanceToSqr(endPoint) < 0.02;
                double nextSpeed = Math.abs(speed) * (start ? 1 : -1);
                double nextAlongSeg = start ? 0.01 : nextSegment.length - 0.01;
                rides.put(cartId, new Ride(nextSegment.id, nextAlongSeg,
                        nextSpeed, dimension, time, reversed));
                putOnSpline(cart, nextSegment, nextAlongSeg, nextSpeed);
                return;
            }
            Optional<Vec3> realRailAnchor = findRealRailCenter(
                    level, endPoint, outward);
            // Handoff to a block rail: the cart keeps |speed| along outward, and the 4-tick window
            // stops the capture pass from pulling it straight back.
            if (realRailAnchor.isPresent()) {
                rides.remove(cartId);
                release(cart);
                Vec3 origin = TrackCartGeometry.cartOrigin(
                        realRailAnchor.get());
                cart.setPos(origin.x, origin.y, origin.z);
                cart.setOnGround(false);
                cart.setDeltaMovement(outward.scale(Math.abs(speed)));
                vanillaHandoffUntil.put(cartId, time + 4);
                return;
            }
            // Dead end: the cart is parked at the edge with zero speed, still held on the spline.
            double edge = forward ? segment.length : 0;
            rides.put(cartId, new Ride(
                    segment.id, edge, 0, dimension, time, reversed));
            putOnSpline(cart, segment, edge, 0);
            return;
        }
        // Small overshoot within END_EPS is clamped into [0, length].
        nextAlong = Math.max(0, Math.min(segment.length, nextAlong));
        rides.put(cartId, new Ride(
                segment.id, nextAlong, speed, dimension, time, reversed));
        putOnSpline(cart, segment, nextAlong, speed);
    }
    
    /**
     * Counts a rail in the block containing the position or in the block directly below it.
     */
    private static boolean hasBlockRail(Level level, Vec3 position) {
        BlockPos pos = BlockPos.containing(position);
        return BaseRailBlock.isRail(level.getBlockState(pos))
                || BaseRailBlock.isRail(level.getBlockState(pos.below()));
    }
    
    /**
     * Steps a horizontal distance of 0.48 blocks past the end along outward; the vertical part is
     * scaled by the same factor. A rail there is taken if its attach point lies within 0.22
     * (0.0484 squared). Otherwise the 3x3x3 neighbourhood is searched for the nearest attach point
     * within 0.40. A vertical outward direction returns empty.
     */
    private static Optional<Vec3> findRealRailCenter(
            Level level, Vec3 endPoint, Vec3 outward) {
        Vec3 horizontal = new Vec3(outward.x, 0, outward.z);
        if (horizontal.lengthSqr() < 1.0e-8) {
            return Optional.empty();
        }
        Vec3 approximateCart = endPoint.add(
                outward.scale(0.48 / Math.sqrt(horizontal.lengthSqr())));
        BlockPos start = BlockPos.containing(approximateCart);
        if (BaseRailBlock.isRail(level.getBlockState(start))) {
            Vec3 exact = RailSplineBuilder.attachPoint(level, start);
            if (exact.distanceToSqr(approximateCart) < 0.0484) {
                return Optional.of(exact);
            }
        }
        Vec3 best = null;
        double bestDist = 0.40 * 0.40;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = -1; y <= 1; y++) {
                    BlockPos candidate = start.offset(x, y, z);
                    if (!BaseRailBlock.isRail(
                            level.getBlockState(candidate))) {
                        continue;
                    }
                    Vec3 target = RailSplineBuilder.attachPoint(
                            level, candidate);
                    double distance = target.distanceToSqr(approximateCart);
                    if (distance < bestDist) {
                        bestDist = distance;
                        best = target;
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }
    
    /**
     * Candidates must have their start or end within about 0.14 blocks (0.02 squared) of the
     * joint. Each is scored by the dot product of outward with its direction leaving the joint,
     * and the score must exceed 0.25 (turns under roughly 75 degrees). On equal scores the earlier
     * candidate is kept.
     */
    private static Optional<FlatTrackSegment> continuation(
            Collection<FlatTrackSegment> segments,
            FlatTrackSegment current, Vec3 endPoint, Vec3 outward) {
        FlatTrackSegment best = null;
        double bestScore = 0.25;
        for (FlatTrackSegment candidate : segments) {
            if (candidate.id.equals(current.id)) {
                continue;
            }
            boolean atStart = candidate.start.distanceToSqr(endPoint) < 0.02;
            boolean atEnd = candidate.end.distanceToSqr(endPoint) < 0.02;
            if (!atStart && !atEnd) {
                continue;
            }
            Vec3 forward = atStart
                    ? candidate.directionAt(0.01)
                    : candidate.directionAt(candidate.length - 0.01).scale(-1);
            double score = outward.dot(forward);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return Optional.ofNullable(best);
    }
    
    /**
     * Places the cart at its origin over the spline point, with velocity along the tangent scaled
     * by the signed speed. Yaw gains 180 degrees when moving backward so the cart faces its
     * travel, and yRotO is set to the same value so the previous and current rotations match.
     */
    private static void putOnSpline(AbstractMinecart cart, FlatTrackSegment segment,
                                    double along, double speed) {
        Vec3 cartOrigin = TrackCartGeometry.cartOrigin(
                segment.pointAt(along));
        Vec3 forward = segment.directionAt(along);
        cart.setNoGravity(true);
        if (!cart.level().isClientSide) {
            cart.getPersistentData().putBoolean(RIDE_MARKER, true);
            cart.getPersistentData().putUUID(SEGMENT_MARKER, segment.id);
        }
        cart.setPos(cartOrigin.x, cartOrigin.y, cartOrigin.z);
        cart.setDeltaMovement(forward.scale(speed));
        cart.setOnGround(true);
        float yaw = segment.yawDegrees(along) + (speed < 0 ? 180 : 0);
        cart.setYRot(yaw);
        cart.yRotO = yaw;
    }
    
    /**
     * Undoes putOnSpline's gravity override and, on the server, its markers.
     */
    private static void release(AbstractMinecart cart) {
        cart.setNoGravity(false);
        if (!cart.level().isClientSide) {
            cart.getPersistentData().remove(RIDE_MARKER);
            cart.getPersistentData().remove(SEGMENT_MARKER);
        }
    }
    
    private static double clamp(double speed) {
        return Math.max(-MAX_SPEED, Math.min(MAX_SPEED, speed));
    }
}
