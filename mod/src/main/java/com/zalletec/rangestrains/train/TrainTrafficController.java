/*
 * Decides whether a running engine-led train may move, so that trains neither collide nor deadlock
 * on shared rail. It checks the rail blocks ahead of the consist's front cart. beforeMovement
 * traces that path and reserves crossing and junction blocks for one engine at a time. It also
 * switches auto-routed junctions, retracing once when a route changes, and then looks for foreign
 * carts on the path ahead. When two engines meet head-on, a yield order reverses the one with the
 * greater UUID. Reservations and yield orders live in static in-memory maps shared by all engines
 * and are pruned by expiry time on each call.
 */
package com.zalletec.rangestrains.train;

import com.zalletec.rangestrains.block.CrossingRailBlock;
import com.zalletec.rangestrains.block.JunctionRailBlock;
import com.zalletec.rangestrains.block.entity.TrafficControlBlockEntity;
import com.zalletec.rangestrains.entity.ChunkLoaderCartEntity;
import com.zalletec.rangestrains.entity.EngineCartEntity;
import com.zalletec.rangestrains.entity.MusicCartEntity;
import com.zalletec.rangestrains.entity.SupplyCartEntity;
import com.zalletec.rangestrains.entity.TrackLayerCartEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TrainTrafficController {
    /**
     * Rail blocks traced ahead when looking for crossings and junctions to reserve;
     * maintainOwnedReservations keeps its own reservations over two steps more than this.
     */
    private static final int CONTROL_LOOKAHEAD = 6;
    /**
     * Rail blocks traced ahead when scanning for other carts, and for engines approaching a
     * priority crossing.
     */
    private static final int COLLISION_LOOKAHEAD = 9;
    /**
     * Game ticks a reservation lasts after it is taken or refreshed; a reservation whose expiry
     * equals the current tick is still held.
     */
    private static final long RESERVATION_TIMEOUT = 80;
    /**
     * Distance in blocks from a reserved block's center within which any cart of the holding
     * consist keeps the reservation alive.
     */
    private static final double CONTROL_CLEAR_RADIUS = 4.5;

    /**
     * Stored under the packed block position; the holder keeps it while expiresAt is at or after
     * the level's game time.
     */
    private record Reservation(UUID engineId, long expiresAt) {
    }

    /**
     * enteredFrom holds the horizontal direction the trace moved in to reach pos, so a block
     * reached heading east carries EAST.
     */
    private record RailStep(BlockPos pos, Direction enteredFrom) {
    }

    /**
     * Stored under the loser's UUID; the dimension is kept so an order only counts in the level
     * where it was issued.
     */
    private record YieldOrder(UUID winnerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    /**
     * Per-dimension reservation tables, static and in memory, so every engine in a dimension sees
     * the same holders.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Reservation>> RESERVATIONS = new HashMap<>();
    private static final Map<UUID, YieldOrder> YIELD_ORDERS = new HashMap<>();

    private TrainTrafficController() {
    }

    /**
     * Returns false when the engine must stay put this tick and true when it may move; outside a
     * server level, or when the engine is not running, it always passes. It returns early on the
     * first crossing yield, refused reservation or blocking cart, so later blocks on that path are
     * not reserved.
     */
    public static boolean beforeMovement(EngineCartEntity engine) {
        if (!(engine.level() instanceof ServerLevel level) || !engine.isRunning()) return true;
        // Expired entries are dropped before the checks so a lapsed reservation never blocks.
        prune(level);
        pruneYieldOrders(level);
        maintainOwnedReservations(level, engine);

        // A second pass runs only when a junction was switched, because the new route changes
        // which blocks lie ahead; blocks reserved on the first pass stay held.
        for (int pass = 0; pass < 2; pass++) {
            List<RailStep> steps = traceAhead(engine, CONTROL_LOOKAHEAD);
            boolean changedRoute = false;
            for (int i = 0; i < steps.size(); i++) {
                RailStep step = steps.get(i);
                BlockState state = level.getBlockState(step.pos());
                if (!(state.getBlock() instanceof CrossingRailBlock) && !(state.getBlock() instanceof JunctionRailBlock)) continue;
                if (state.getBlock() instanceof CrossingRailBlock && shouldYieldForCrossingPriority(level, engine, step)) {
                    // The yielding train gives up its own reservation of the crossing first, or the
                    // priority train would stop at it and both would wait for good.
                    RESERVATIONS.getOrDefault(level.dimension(), new HashMap<>()).computeIfPresent(step.pos().asLong(),
                            (key, held) -> held.engineId().equals(engine.getUUID()) ? null : held);
                    return false;
                }
                // A block held by another live engine stops this one; reservations are taken in
                // path order up to that point.
                if (!tryReserve(level, step.pos(), engine)) return false;
                if (state.getBlock() instanceof JunctionRailBlock
                        && level.getBlockEntity(step.pos()) instanceof TrafficControlBlockEntity traffic
                        && traffic.junctionAutoRouting()) {
                    // The wanted route index depends on whether this engine is a track layer.
                    int wanted = engine instanceof TrackLayerCartEntity
                            ? traffic.junctionTrackLayerRoute()
                            : traffic.junctionDefaultRoute();
                    if (state.getValue(JunctionRailBlock.ROUTE) != wanted) {
                        JunctionRailBlock.setRoute(level, step.pos(), wanted);
                        changedRoute = true;
                    }
                }
            }
            if (!changedRoute) break;
        }

        // Blocca il movimento se sul percorso davanti c'è un vagone di un altro convoglio.
        Set<UUID> own = new HashSet<>();
        for (AbstractMinecart cart : TrainCoupling.collectLoadedConsist(engine)) own.add(cart.getUUID());
        for (RailStep step : traceAhead(engine, COLLISION_LOOKAHEAD)) {
            // The box reaches 0.28 blocks past each horizontal side and 0.85 above and below, so a
            // cart straddling the block edge or on a neighbouring slope is still caught.
            AABB box = new AABB(step.pos()).inflate(0.28, 0.85, 0.28);
            List<AbstractMinecart> carts = level.getEntitiesOfClass(AbstractMinecart.class,
                    box, c -> c.isAlive() && !own.contains(c.getUUID()));
            for (AbstractMinecart foreignCart : carts) {
                EngineCartEntity other = TrainCoupling.findRunningEngine(foreignCart);
                // A cart with no running engine, such as a parked train, always blocks; so does a
                // cart driven by this same engine that the loaded consist did not include.
                if (other == null || other.getUUID().equals(engine.getUUID())) return false;
                // An active yield order between these two engines, in either direction, means the
                // conflict is already settled, so this cart does not block while their headings do
                // not oppose. Without this check the pair would re-decide every tick and keep
                // flipping the loser. Once they face each other again (the loser turned round at a
                // dead end), the engine stops as for any cart ahead.
                if (isYieldingTo(level, engine, other) || isYieldingTo(level, other, engine)) {
                    if (headingsOppose(engine, other)) return false;
                    continue;
                }
                // Carts heading the same way or at right angles are being followed, not met, so
                // the engine waits.
                if (!headingsOppose(engine, other)) return false;
                // Head-on meeting: the loser is reversed. If this engine lost, it may move at once
                // in its new direction; if it won, the scan goes on to other carts.
                EngineCartEntity winner = rightOfWayWinner(engine, other);
                EngineCartEntity loser = winner == engine ? other : engine;
                issueYieldOrder(level, loser, winner);
                if (loser == engine) return true;
            }
        }
        return true;
    }


    /**
     * The lower UUID wins; UUID ordering is the same from both sides, so both engines reach the
     * same answer whichever one runs the check. A tie only happens when both are the same engine,
     * and then a is returned.
     */
    private static EngineCartEntity rightOfWayWinner(EngineCartEntity a, EngineCartEntity b) {
        return a.getUUID().compareTo(b.getUUID()) <= 0 ? a : b;
    }

    /**
     * Cardinal dot products are -1 only for opposite headings: NORTH (0,-1) against SOUTH (0,1)
     * gives -1 and opposes, while EAST against NORTH gives 0 and does not.
     */
    private static boolean headingsOppose(EngineCartEntity a, EngineCartEntity b) {
        Direction ah = movementHeading(a);
        Direction bh = movementHeading(b);
        return dot(ah, bh) < 0;
    }

    private static Direction movementHeading(EngineCartEntity engine) {
        List<RailStep> one = traceAhead(engine, 1);
        // The first traced step gives the heading. With no rail ahead, the engine's travel
        // direction (already flipped when reversed) is used.
        if (!one.isEmpty()) return one.getFirst().enteredFrom();
        return engine.getTravelDirection();
    }

    /**
     * Repeating an identical live order returns before the flip, so calling this every tick for
     * the same pair reverses the loser once rather than each tick. A new order lasts 200 ticks.
     */
    private static void issueYieldOrder(ServerLevel level, EngineCartEntity loser, EngineCartEntity winner) {
        YieldOrder existing = YIELD_ORDERS.get(loser.getUUID());
        if (existing != null && existing.winnerId().equals(winner.getUUID())
                && existing.dimension().equals(level.dimension())
                && existing.expiresAt() >= level.getGameTime()) {
            return;
        }
        YIELD_ORDERS.put(loser.getUUID(), new YieldOrder(
                winner.getUUID(), level.dimension(), level.getGameTime() + 200L));
        // Il convoglio perdente inverte la marcia per cedere il passo.
        loser.setReversed(!loser.isReversed());
    }

    /**
     * True only for a live order from this loser to this winner in this dimension; orders are
     * one-way, so callers test both directions.
     */
    private static boolean isYieldingTo(ServerLevel level, EngineCartEntity loser, EngineCartEntity winner) {
        YieldOrder order = YIELD_ORDERS.get(loser.getUUID());
        return order != null
                && order.expiresAt() >= level.getGameTime()
                && order.dimension().equals(level.dimension())
                && order.winnerId().equals(winner.getUUID());
    }

    private static void pruneYieldOrders(ServerLevel level) {
        long now = level.getGameTime();
        YIELD_ORDERS.entrySet().removeIf(e -> e.getValue().expiresAt() < now);
    }

    /**
     * Shoves non-player living entities touching a cart of a running train sideways out of the
     * way, leaving the cart's riders alone. The search box is the cart's own box grown by 0.34
     * horizontally and 0.20 vertically.
     */
    public static void pushLivingObstacles(AbstractMinecart cart) {
        EngineCartEntity engine = TrainCoupling.findRunningEngine(cart);
        if (engine == null || !(cart.level() instanceof ServerLevel level)) return;
        AABB area = cart.getBoundingBox().inflate(0.34, 0.20, 0.34);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e.isAlive() && !(e instanceof Player) && !cart.hasPassenger(e))) {
            // The push points from the cart's center to the entity, horizontally only.
            double dx = living.getX() - cart.getX();
            double dz = living.getZ() - cart.getZ();
            double len2 = dx * dx + dz * dz;
            // With the entity almost exactly on the cart's center there is no usable direction, so
            // the push goes at right angles to the cart's motion, or to the engine's travel
            // direction when the cart is still: motion (0.2, 0) gives (0, 0.2), a push toward
            // positive Z.
            if (len2 < 1.0E-4) {
                Vec3 motion = cart.getDeltaMovement();
                if (motion.x * motion.x + motion.z * motion.z > 1.0E-4) {
                    dx = -motion.z;
                    dz = motion.x;
                } else {
                    Direction d = engine.getTravelDirection();
                    dx = -d.getStepZ();
                    dz = d.getStepX();
                }
                len2 = dx * dx + dz * dz;
            }
            // Normalises to a 0.34 horizontal push plus a small lift, and the max keeps the square
            // root away from zero. For dx 0.3 and dz 0.4 the length is 0.5 and the push is (0.204,
            // 0.04, 0.272).
            double inv = 1.0 / Math.sqrt(Math.max(1.0E-4, len2));
            living.push(dx * inv * 0.34, 0.04, dz * inv * 0.34);
            // Flags the entity so the server sends its changed velocity to clients.
            living.hurtMarked = true;
        }
    }

    /**
     * True for the four listed cart types and any of their subclasses.
     */
    public static boolean isRangeUtilityCart(AbstractMinecart cart) {
        return cart instanceof EngineCartEntity
                || cart instanceof MusicCartEntity
                || cart instanceof ChunkLoaderCartEntity
                || cart instanceof SupplyCartEntity;
    }

    /**
     * Takes or renews the reservation of pos for this engine for RESERVATION_TIMEOUT ticks and
     * reports success. It refuses only when an unexpired reservation belongs to another engine
     * that is loaded in this level and alive; a holder that is missing or dead loses the block to
     * this engine.
     */
    private static boolean tryReserve(ServerLevel level, BlockPos pos, EngineCartEntity engine) {
        Map<Long, Reservation> map = RESERVATIONS.computeIfAbsent(level.dimension(), k -> new HashMap<>());
        long key = pos.asLong();
        long now = level.getGameTime();
        Reservation existing = map.get(key);
        if (existing != null && existing.expiresAt() >= now && !existing.engineId().equals(engine.getUUID())) {
            Entity holder = level.getEntity(existing.engineId());
            if (holder instanceof EngineCartEntity other && other.isAlive()) return false;
            map.remove(key);
        }
        map.put(key, new Reservation(engine.getUUID(), now + RESERVATION_TIMEOUT));
        return true;
    }

    /**
     * Refreshes each reservation this engine holds while a cart of its consist is within
     * CONTROL_CLEAR_RADIUS of the block or the block is within CONTROL_LOOKAHEAD + 2 steps ahead,
     * and releases the rest at once. A passed crossing is therefore freed as soon as no cart of
     * the train is within 4.5 blocks of it, without waiting for the timeout.
     */
    private static void maintainOwnedReservations(ServerLevel level, EngineCartEntity engine) {
        Map<Long, Reservation> map = RESERVATIONS.get(level.dimension());
        if (map == null || map.isEmpty()) return;
        long now = level.getGameTime();
        Set<Long> ahead = new HashSet<>();
        for (RailStep step : traceAhead(engine, CONTROL_LOOKAHEAD + 2)) ahead.add(step.pos().asLong());
        // An explicit iterator lets entries be removed during the scan.
        var it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Reservation> entry = it.next();
            Reservation reservation = entry.getValue();
            if (!reservation.engineId().equals(engine.getUUID())) continue;
            BlockPos control = BlockPos.of(entry.getKey());
            boolean near = consistNear(engine, control, CONTROL_CLEAR_RADIUS);
            if (near || ahead.contains(entry.getKey())) {
                entry.setValue(new Reservation(engine.getUUID(), now + RESERVATION_TIMEOUT));
            } else {
                it.remove();
            }
        }
    }

    /**
     * Compares squared distances against the block center; radius 4.5 gives a limit of 20.25.
     */
    private static boolean consistNear(EngineCartEntity engine, BlockPos control, double radius) {
        double r2 = radius * radius;
        Vec3 center = Vec3.atCenterOf(control);
        for (AbstractMinecart cart : TrainCoupling.collectLoadedConsist(engine)) {
            if (cart.position().distanceToSqr(center) <= r2) return true;
        }
        return false;
    }

    /**
     * An emptied dimension table is removed, and tryReserve recreates it when needed.
     */
    private static void prune(ServerLevel level) {
        Map<Long, Reservation> map = RESERVATIONS.get(level.dimension());
        if (map == null) return;
        long now = level.getGameTime();
        map.entrySet().removeIf(e -> e.getValue().expiresAt() < now);
        if (map.isEmpty()) RESERVATIONS.remove(level.dimension());
    }

    /**
     * Yields only when the crossing has a traffic control entity with a priority other than
     * first-come, this engine enters across the preferred axis, and another running engine within
     * 12 blocks horizontally and 4 vertically will enter the same block along that axis within
     * COLLISION_LOOKAHEAD steps. With north-south priority, an engine heading east yields to one
     * five blocks north heading south through the crossing.
     */
    private static boolean shouldYieldForCrossingPriority(ServerLevel level, EngineCartEntity engine, RailStep currentStep) {
        if (!(level.getBlockEntity(currentStep.pos()) instanceof TrafficControlBlockEntity traffic)) return false;
        int priority = traffic.crossingPriority();
        if (priority == TrafficControlBlockEntity.CROSS_FIRST_COME) return false;
        // Any priority value other than north-south and first-come prefers the X axis.
        Direction.Axis preferred = priority == TrafficControlBlockEntity.CROSS_NORTH_SOUTH ? Direction.Axis.Z : Direction.Axis.X;
        if (currentStep.enteredFrom().getAxis() == preferred) return false;
        AABB search = new AABB(currentStep.pos()).inflate(12.0D, 4.0D, 12.0D);
        for (EngineCartEntity other : level.getEntitiesOfClass(EngineCartEntity.class, search,
                e -> e.isAlive() && e.isRunning() && !e.getUUID().equals(engine.getUUID()))) {
            for (RailStep step : traceAhead(other, COLLISION_LOOKAHEAD)) {
                if (step.pos().equals(currentStep.pos()) && step.enteredFrom().getAxis() == preferred) return true;
            }
        }
        return false;
    }

    /**
     * Follows the rail from the consist's front cart for up to maxSteps blocks and returns each
     * block reached with its entry heading. The list is empty when there is no consist or the
     * front cart is not on rail. It stops early at a dead end, a non-rail block or a block already
     * visited, so a loop of track is never walked twice.
     */
    private static List<RailStep> traceAhead(EngineCartEntity engine, int maxSteps) {
        if (maxSteps <= 0) return List.of();
        List<AbstractMinecart> order = new ArrayList<>(TrainCoupling.orderedFromEngine(engine));
        if (order.isEmpty()) return List.of();
        // A reversed train leads with the far end of the ordered consist, so the list is flipped
        // to put the front cart first.
        if (engine.isReversed()) Collections.reverse(order);
        AbstractMinecart leader = order.getFirst();
        BlockPos current = findRailPosition(leader);
        if (!BaseRailBlock.isRail(engine.level().getBlockState(current))) return List.of();
        Direction travel = movingDirection(engine, order, leader, current);
        List<RailStep> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        seen.add(current.asLong());
        for (int i = 0; i < maxSteps; i++) {
            // Rail one block up or down counts too, so slopes are followed.
            BlockPos next = nextRail(engine.level(), current, travel);
            if (next == null || !seen.add(next.asLong())) break;
            Direction entered = horizontalDirection(current, next, travel);
            out.add(new RailStep(next.immutable(), entered));
            BlockState nextState = engine.level().getBlockState(next);
            if (!(nextState.getBlock() instanceof BaseRailBlock rail)) break;
            // The front cart is passed in, so rails whose shape depends on the cart report the
            // shape that cart would get.
            RailShape shape = rail.getRailDirection(nextState, engine.level(), next, leader);
            List<Direction> connections = EngineCartEntity.railConnections(shape);
            Direction back = entered.getOpposite();
            Direction outgoing = null;
            // On an ordinary two-way rail that connects back to where the trace came from, the
            // other connection is the way out.
            if (connections.size() == 2 && connections.contains(back)) {
                outgoing = connections.get(0) == back ? connections.get(1) : connections.get(0);
            }
            // Otherwise, as on a four-way crossing, the connection most in line with the current
            // heading is taken, with the first listed winning ties. Heading EAST scores EAST 1,
            // NORTH and SOUTH 0 and WEST -1, so the trace goes straight across.
            if (outgoing == null && !connections.isEmpty()) {
                outgoing = connections.getFirst();
                int best = dot(outgoing, travel);
                for (Direction candidate : connections) {
                    int score = dot(candidate, travel);
                    if (score > best) { best = score; outgoing = candidate; }
                }
            }
            if (outgoing == null) break;
            current = next;
            travel = outgoing;
        }
        return out;
    }

    /**
     * Starts from the direction away from the second cart when there is one, since the front cart
     * leads, and otherwise from the engine's travel direction; carts on the same spot fall back to
     * the travel direction too. The result is then snapped to the front rail's best-matching
     * connection.
     */
    private static Direction movingDirection(EngineCartEntity engine, List<AbstractMinecart> order, AbstractMinecart leader, BlockPos railPos) {
        Vec3 desired;
        if (order.size() > 1) {
            Vec3 away = leader.position().subtract(order.get(1).position());
            desired = new Vec3(away.x, 0.0D, away.z);
            if (desired.lengthSqr() > 1.0E-6) desired = desired.normalize();
            else desired = vec(engine.getTravelDirection());
        } else {
            desired = vec(engine.getTravelDirection());
        }
        return railDirectionToward(leader, railPos, desired);
    }

    /**
     * Returns the rail connection with the largest dot product with desired, or the nearest
     * cardinal direction of desired when the block is not a rail or has no connections.
     */
    private static Direction railDirectionToward(AbstractMinecart cart, BlockPos railPos, Vec3 desired) {
        BlockState state = cart.level().getBlockState(railPos);
        if (state.getBlock() instanceof BaseRailBlock rail) {
            RailShape shape = rail.getRailDirection(state, cart.level(), railPos, cart);
            List<Direction> connections = EngineCartEntity.railConnections(shape);
            if (connections.isEmpty()) return cardinal(desired);
            Direction best = connections.getFirst();
            double bestScore = dot(best, desired);
            for (Direction d : connections) {
                double score = dot(d, desired);
                if (score > bestScore) { bestScore = score; best = d; }
            }
            return best;
        }
        return cardinal(desired);
    }

    /**
     * Checks the block beside current first, then the ones above and below it, and returns the
     * first rail, or null when there is none.
     */
    private static BlockPos nextRail(Level level, BlockPos current, Direction direction) {
        BlockPos base = current.relative(direction);
        BlockPos[] candidates = {base, base.above(), base.below()};
        for (BlockPos p : candidates) if (BaseRailBlock.isRail(level.getBlockState(p))) return p;
        return null;
    }

    /**
     * Falls back to the cart's own block when there is no rail there, directly below or directly
     * above; callers then see a non-rail block.
     */
    private static BlockPos findRailPosition(AbstractMinecart cart) {
        BlockPos p = cart.blockPosition();
        if (BaseRailBlock.isRail(cart.level().getBlockState(p))) return p;
        if (BaseRailBlock.isRail(cart.level().getBlockState(p.below()))) return p.below();
        if (BaseRailBlock.isRail(cart.level().getBlockState(p.above()))) return p.above();
        return p;
    }

    /**
     * Works out the horizontal step between two positions: from (0, 64, 0) to (1, 65, 0) gives
     * EAST. Equal nonzero offsets on both axes go to the Z axis, and the fallback is used only
     * when both offsets are zero.
     */
    private static Direction horizontalDirection(BlockPos from, BlockPos to, Direction fallback) {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        if (Math.abs(dx) > Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        if (Math.abs(dz) > 0) return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
        return fallback;
    }

    /**
     * For cardinal directions this is 1 when they are equal, -1 when opposite and 0 at right
     * angles.
     */
    private static int dot(Direction a, Direction b) { return a.getStepX() * b.getStepX() + a.getStepZ() * b.getStepZ(); }
    private static double dot(Direction a, Vec3 b) { return a.getStepX() * b.x + a.getStepZ() * b.z; }
    private static Vec3 vec(Direction d) { return new Vec3(d.getStepX(), 0, d.getStepZ()); }
    /**
     * Ties between the axes go to Z, so (0.5, 0, 0.5) gives SOUTH, and so does a zero vector.
     */
    private static Direction cardinal(Vec3 v) {
        if (Math.abs(v.x) > Math.abs(v.z)) return v.x >= 0 ? Direction.EAST : Direction.WEST;
        return v.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
