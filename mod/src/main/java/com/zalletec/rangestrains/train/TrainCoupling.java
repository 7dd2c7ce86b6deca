/*
 * Couples minecarts into trains and drives running trains on the server. Each cart stores up to
 * two neighbour UUIDs in its persistent data, and the train is rebuilt from those links, over
 * loaded, live carts only, whenever it is needed. Linking goes through canLink for the checks and
 * then link, which writes both sides and evens out the pair's velocities. While an engine runs,
 * pullTrain moves the leading cart and records its recent positions in a static per-engine path;
 * followers are set at fixed distances along that path, and maintainPassiveCoupling puts them back
 * there after their own ticks. When no engine runs, linked pairs only have their horizontal
 * velocities damped toward each other.
 */
package com.zalletec.rangestrains.train;

import com.zalletec.rangestrains.Config;
import com.zalletec.rangestrains.block.StationRailBlock;
import com.zalletec.rangestrains.entity.EngineCartEntity;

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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks couplings between carts.  Each cart stores up to two neighbours (A, B);
 * an engine cart has a single coupling.
 */
public final class TrainCoupling {
    /**
     * addNeighbor fills slot A before B, and removeNeighbor moves B into A when A is cleared, so a
     * cart linked only through these methods with one neighbour keeps it in slot A.
     */
    private static final String LINK_A = "RangesTrainsLinkA";
    private static final String LINK_B = "RangesTrainsLinkB";

    private static final double PASSIVE_DEAD_ZONE = 0.16;

    /**
     * Persistent-data tag stamped with {@code level.getGameTime()} while a
     * loaded train is being driven.
     */
    private static final String RUNNING_TICK = "RangesTrainsRunningTick";

    /**
     * Server-side follow path for running trains, keyed by engine UUID.
     * Followers are placed along the leader's recent centreline.
     */
    private static final Map<UUID, ConsistPath> ACTIVE_PATHS = new HashMap<>();

    /**
     * Holds the leader's recorded trail for one engine. points runs from the leader (index 0) back
     * toward the tail. leaderId and reversed record which cart led and in which direction when the
     * path was built. lastTick is the game tick of the last pullTrain update.
     */
    private static final class ConsistPath {
        UUID leaderId;
        boolean reversed;
        /**
         * Long.MIN_VALUE marks a path that pullTrain has not yet advanced, so the staleness checks
         * skip it.
         */
        long lastTick = Long.MIN_VALUE;
        final List<Vec3> points = new ArrayList<>();
    }

    private TrainCoupling() {}

    // ── neighbour storage ─────────────────────────────────────────

    public static List<UUID> neighborIds(AbstractMinecart cart) {
        // Returns a new list with slot A first, then slot B. IDs of unloaded or removed carts are
        // still included. orderedFromEngine relies on this order because it follows an engine's
        // first neighbour.
        CompoundTag data = cart.getPersistentData();
        List<UUID> out = new ArrayList<>(2);
        if (data.hasUUID(LINK_A)) out.add(data.getUUID(LINK_A));
        if (data.hasUUID(LINK_B)) out.add(data.getUUID(LINK_B));
        return out;
    }

    /**
     * On the client this returns an empty immutable list. On the server, IDs that do not resolve
     * to a live minecart are dropped, so the result can be shorter than neighborIds.
     */
    public static List<AbstractMinecart> neighbors(AbstractMinecart cart) {
        if (!(cart.level() instanceof ServerLevel level)) return List.of();
        List<AbstractMinecart> out = new ArrayList<>(2);
        for (UUID id : neighborIds(cart)) {
            Entity e = level.getEntity(id);
            if (e instanceof AbstractMinecart ac && ac.isAlive()) out.add(ac);
        }
        return out;
    }

    /**
     * Both carts must list each other. A one-sided entry does not count as a link.
     */
    public static boolean areLinked(AbstractMinecart a, AbstractMinecart b) {
        return neighborIds(a).contains(b.getUUID()) && neighborIds(b).contains(a.getUUID());
    }

    // ── link / unlink ─────────────────────────────────────────────

    /** @return error message, or {@code null} if linking is allowed. */
    public static String canLink(AbstractMinecart a, AbstractMinecart b) {
        // The checks run in a fixed order and the first failure decides the message.
        if (a == b) return "Select two different carts.";
        // An already linked pair is accepted before the degree checks. Relinking a pair whose
        // slots are full therefore succeeds, and addNeighbor does not store the ID a second time.
        if (areLinked(a, b)) return null;

        if (neighborIds(a).size() >= maxDegree(a)) return "The first cart has no free coupling.";
        if (neighborIds(b).size() >= maxDegree(b)) return "The second cart has no free coupling.";
        // This compares squared distances, so carts more than 6 blocks apart are refused.
        if (a.distanceToSqr(b) > 36.0) return "Move the carts closer together.";

        // Only loaded carts are collected. The same-train, size and engine checks therefore see
        // only the loaded parts of both trains.
        List<AbstractMinecart> ca = collectLoadedConsist(a);
        List<AbstractMinecart> cb = collectLoadedConsist(b);
        Set<UUID> ids = new HashSet<>();
        ca.forEach(c -> ids.add(c.getUUID()));
        boolean same = cb.stream().anyMatch(c -> ids.contains(c.getUUID()));
        if (same) return "Those carts are already in the same train.";
        // Example: with a limit of 8, joining a loaded train of 5 cars to one of 4 gives 9, which
        // is refused.
        if (ca.size() + cb.size() > Config.maxTrainCars()) {
            return "That would exceed the " + Config.maxTrainCars() + " cart train limit.";
        }
        // Engines are counted across both trains, so two trains that each have an engine can never
        // be joined.
        long engines = ca.stream().filter(EngineCartEntity.class::isInstance).count()
                + cb.stream().filter(EngineCartEntity.class::isInstance).count();
        if (engines > 1) return "Only one engine cart is allowed in a train.";
        return null;
    }

    /**
     * An engine has one coupling and every other cart has two, so a valid train is a chain with
     * the engine at one end.
     */
    private static int maxDegree(AbstractMinecart cart) {
        return cart instanceof EngineCartEntity ? 1 : 2;
    }

    /**
     * link itself does no checks, so callers run canLink first. Both directions are written before
     * settlePair evens out the velocities.
     */
    public static void link(AbstractMinecart a, AbstractMinecart b) {
        addNeighbor(a, b.getUUID());
        addNeighbor(b, a.getUUID());
        settlePair(a, b);
    }

    public static void unlink(AbstractMinecart a, AbstractMinecart b) {
        removeNeighbor(a, b.getUUID());
        removeNeighbor(b, a.getUUID());
    }

    /**
     * The ID list is copied because removeNeighbor changes the tag while it is read. This cart's
     * slots are always cleared. A neighbour only has its link back removed, and is only counted,
     * when it is found as a minecart entity, so an unloaded neighbour keeps a one-sided link. On
     * the client nothing changes and 0 is returned.
     */
    public static int unlinkAll(AbstractMinecart cart) {
        if (!(cart.level() instanceof ServerLevel level)) return 0;
        List<UUID> ids = new ArrayList<>(neighborIds(cart));
        int n = 0;
        for (UUID id : ids) {
            Entity e = level.getEntity(id);
            if (e instanceof AbstractMinecart ac) {
                removeNeighbor(ac, cart.getUUID());
                n++;
            }
            removeNeighbor(cart, id);
        }
        return n;
    }

    private static void addNeighbor(AbstractMinecart cart, UUID id) {
        CompoundTag d = cart.getPersistentData();
        // When both slots are full the call does nothing, so callers must check the degree first
        // (canLink does). A neighbour already stored is not stored twice, so relinking a linked
        // pair uses no second coupling.
        if (neighborIds(cart).contains(id)) return;
        if (!d.hasUUID(LINK_A)) d.putUUID(LINK_A, id);
        else if (!d.hasUUID(LINK_B)) d.putUUID(LINK_B, id);
    }

    /**
     * Example: with A=x and B=y, removing x leaves A=y and B empty, and removing y leaves A=x. An
     * ID found in neither slot changes nothing.
     */
    private static void removeNeighbor(AbstractMinecart cart, UUID id) {
        CompoundTag d = cart.getPersistentData();
        UUID a = d.hasUUID(LINK_A) ? d.getUUID(LINK_A) : null;
        UUID b = d.hasUUID(LINK_B) ? d.getUUID(LINK_B) : null;
        if (id.equals(a)) {
            d.remove(LINK_A);
            if (b != null) { d.putUUID(LINK_A, b); d.remove(LINK_B); }
        } else if (id.equals(b)) {
            d.remove(LINK_B);
        }
    }

    // ── consist graph ──────────────────────────────────────────────

    /**
     * Walk the chain collecting all loaded carts.  Unloaded neighbours
     * are skipped.  Stops after 64 visits.
     */
    public static List<AbstractMinecart> collectLoadedConsist(AbstractMinecart start) {
        // Depth-first walk with the start cart first. The budget of 64 limits recursion depth
        // rather than total visits. Along one chain from an end cart at most 64 carts are
        // collected, and from a middle cart up to 63 more in each direction.
        List<AbstractMinecart> out = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        walk(start, null, out, seen, 64);
        return out;
    }

    /**
     * seen stops cycles and repeat visits. On the client only the start cart is added, because
     * neighbours are resolved only in a ServerLevel.
     */
    private static void walk(AbstractMinecart cart, UUID from, List<AbstractMinecart> out,
                             Set<UUID> seen, int budget) {
        if (budget <= 0 || !seen.add(cart.getUUID())) return;
        out.add(cart);
        if (!(cart.level() instanceof ServerLevel level)) return;
        for (UUID id : neighborIds(cart)) {
            // Skipping the cart we came from avoids a lookup that seen would reject anyway.
            if (id.equals(from)) continue;
            Entity e = level.getEntity(id);
            if (e instanceof AbstractMinecart ac && ac.isAlive()) {
                walk(ac, cart.getUUID(), out, seen, budget - 1);
            }
        }
    }

    /** Follow the loaded chain starting from an engine going "forward". */
    public static List<AbstractMinecart> orderedFromEngine(EngineCartEntity engine) {
        // Walks a single line from the engine: it takes the engine's first loaded neighbour, then
        // at each cart the first loaded neighbour that is neither the previous cart nor already
        // listed. The walk stops at a missing or dead link, at a loop, or at Config.maxTrainCars()
        // carts. Index 0 is always the engine.
        List<AbstractMinecart> out = new ArrayList<>();
        out.add(engine);
        AbstractMinecart prev = engine;
        AbstractMinecart cur = null;
        List<AbstractMinecart> first = neighbors(engine);
        if (!first.isEmpty()) cur = first.getFirst();
        Set<UUID> seen = new HashSet<>();
        seen.add(engine.getUUID());
        // Example: with a limit of 3 the loop adds the engine's two nearest followers and stops,
        // even when more carts are linked.
        while (cur != null && seen.add(cur.getUUID()) && out.size() < Config.maxTrainCars()) {
            out.add(cur);
            AbstractMinecart next = null;
            for (AbstractMinecart n : neighbors(cur)) {
                if (!n.getUUID().equals(prev.getUUID()) && !seen.contains(n.getUUID())) {
                    next = n;
                    break;
                }
            }
            prev = cur;
            cur = next;
        }
        return out;
    }

    /**
     * True when any linked train member is currently unloaded or dead.
     */
    public static boolean hasMissingLinkedCart(EngineCartEntity engine) {
        // Checks every stored link of every cart that orderedFromEngine reached. One ID that does
        // not resolve to a live minecart, such as a neighbour in an unloaded chunk, makes the
        // result true. On the client it is always false.
        if (!(engine.level() instanceof ServerLevel level)) return false;
        List<AbstractMinecart> loaded = orderedFromEngine(engine);
        Set<UUID> seen = new HashSet<>();
        for (AbstractMinecart cart : loaded) {
            if (!seen.add(cart.getUUID())) continue;
            for (UUID id : neighborIds(cart)) {
                Entity e = level.getEntity(id);
                if (!(e instanceof AbstractMinecart ac && ac.isAlive())) return true;
            }
        }
        return false;
    }

    // ── active drive ──────────────────────────────────────────────

    /**
     * Stops every cart of a running train except its moving leader.
     */
    public static void prepareRunningCartForTick(AbstractMinecart cart) {
        // Zeroes the velocity of every cart in a running train except the leader, so followers do
        // not drift on their own motion before they are placed on the path. Carts with no running
        // engine in their loaded consist are left alone.
        EngineCartEntity engine = findRunningEngine(cart);
        if (engine == null) return;

        List<AbstractMinecart> order = movementOrder(engine);
        // movementOrder puts the engine first, or the physical tail when the engine is reversed. A
        // consist member that orderedFromEngine did not reach, for example one past the car limit,
        // is also not first and is stopped.
        if (order.isEmpty() || order.getFirst() == cart) {
            // The leader keeps its velocity.
            return;
        }
        // Followers are placed by pullTrain, not by their own velocity.
        cart.setDeltaMovement(0.0, 0.0, 0.0);
    }

    /** @return number of loaded carts reachable from {@code engine}. */
    public static int loadedTrainSize(EngineCartEntity engine) {
        // The size is capped by Config.maxTrainCars(), because orderedFromEngine stops there.
        return orderedFromEngine(engine).size();
    }

    /**
     * Returns the engine's rail position if that rail is a station rail,
     * otherwise {@code null}.
     */
    public static BlockPos findStationRailTouchingTrain(EngineCartEntity engine) {
        // Only the engine's rail is tested. When findRailPosition finds no rail it returns the
        // engine's own block, and that block is then tested instead. The result is an immutable
        // copy.
        BlockPos railPos = findRailPosition(engine);
        return engine.level().getBlockState(railPos).getBlock() instanceof StationRailBlock
                ? railPos.immutable()
                : null;
    }

    /**
     * Whether the engine's rail position is {@code railPos}.
     */
    public static boolean consistTouchesRail(EngineCartEntity engine, BlockPos railPos) {
        // A null rail position never matches.
        if (railPos == null) return false;
        return findRailPosition(engine).equals(railPos);
    }

    /**
     * Places all loaded cars on straight rails in line with the station rail,
     * {@code spacingBlocks} (clamped to 1..2) apart, on the side of the first
     * follower.  Nothing is moved unless every target rail fits.
     *
     * @return {@code true} when every calculated dock rail is compatible.
     */
    public static boolean dockTrainAtStation(EngineCartEntity engine, BlockPos stationPos, int spacingBlocks) {
        // The station rail must be a straight east-west or north-south piece. Slopes and curves
        // return false.
        if (engine.level().isClientSide || stationPos == null) return false;
        BlockState stationState = engine.level().getBlockState(stationPos);
        if (!(stationState.getBlock() instanceof BaseRailBlock rail)) return false;
        RailShape shape = rail.getRailDirection(stationState, engine.level(), stationPos, engine);
        boolean eastWest = shape == RailShape.EAST_WEST;
        boolean northSouth = shape == RailShape.NORTH_SOUTH;
        if (!eastWest && !northSouth) return false;

        List<AbstractMinecart> train = orderedFromEngine(engine);
        if (train.isEmpty()) return false;
        int spacing = Mth.clamp(spacingBlocks, 1, 2);
        int stepX = 0;
        int stepZ = 0;
        // With followers, the step points along the rail axis toward the first follower, and an
        // offset of exactly 0 counts as +1. Example: engine at x=10.5, follower at x=9.2 on an
        // east-west rail gives stepX=-1, and with spacing 2 the cars go to the station, x-2 and
        // x-4.
        if (train.size() > 1) {
            AbstractMinecart neighbor = train.get(1);
            double dx = neighbor.getX() - engine.getX();
            double dz = neighbor.getZ() - engine.getZ();
            if (eastWest) stepX = dx >= 0.0 ? 1 : -1;
            else stepZ = dz >= 0.0 ? 1 : -1;
        } else {
            // A lone engine lines up behind its travel direction. When that direction lies on the
            // other axis, the step for the rail axis falls back to +1.
            Direction behind = engine.getTravelDirection().getOpposite();
            if (eastWest) stepX = behind.getStepX() == 0 ? 1 : behind.getStepX();
            else stepZ = behind.getStepZ() == 0 ? 1 : behind.getStepZ();
        }

        // Every target rail is checked before any cart moves, so a failure leaves the train where
        // it was.
        for (int i = 0; i < train.size(); i++) {
            BlockPos targetRail = stationPos.offset(stepX * spacing * i, 0, stepZ * spacing * i);
            BlockState state = engine.level().getBlockState(targetRail);
            if (!(state.getBlock() instanceof BaseRailBlock target)) return false;
            RailShape targetShape = target.getRailDirection(state, engine.level(), targetRail, train.get(i));
            if (eastWest && targetShape != RailShape.EAST_WEST) return false;
            if (northSouth && targetShape != RailShape.NORTH_SOUTH) return false;
        }

        // The engine's follow path is discarded, or turned round by clearActivePath, before the
        // cars jump to their dock rails.
        clearActivePath(engine);
        for (int i = 0; i < train.size(); i++) {
            AbstractMinecart cart = train.get(i);
            BlockPos targetRail = stationPos.offset(stepX * spacing * i, 0, stepZ * spacing * i);
            // x and z go to the rail block centres while each cart keeps its own height.
            cart.setPos(targetRail.getX() + 0.5, cart.getY(), targetRail.getZ() + 0.5);
            cart.setDeltaMovement(0.0, 0.0, 0.0);
        }
        return true;
    }

    /**
     * While a running engine drives the consist, keeps this follower on the
     * active path; otherwise damps the velocities of linked pairs.
     */
    public static void maintainPassiveCoupling(AbstractMinecart cart) {
        // Does nothing on the client. A follower of a running train is re-placed on the path;
        // otherwise each loose link is damped.
        if (!(cart.level() instanceof ServerLevel level)) return;

        EngineCartEntity runningEngine = findRunningEngine(cart);
        if (runningEngine != null) {
            enforceRunningSpacingAfterTick(runningEngine, cart);
            return;
        }

        double spacing = Config.COUPLING_DISTANCE.get();
        for (AbstractMinecart other : neighbors(cart)) {
            // Process each loose link once from one endpoint.
            if (cart.getUUID().toString().compareTo(other.getUUID().toString()) >= 0) continue;
            dampStoppedPair(cart, other, spacing);
        }
    }

    /**
     * Re-places a follower at its slot on the active path after its own tick
     * and stops it.
     */
    private static void enforceRunningSpacingAfterTick(
            EngineCartEntity engine,
            AbstractMinecart cart
    ) {
        // Does nothing without a path, for the leader (index 0), and for a cart outside the
        // movement order. Example: with a coupling distance of 1.5, the cart at index 2 goes to
        // the point 3.0 blocks back along the path.
        ConsistPath path = ACTIVE_PATHS.get(engine.getUUID());
        if (path == null || path.points.isEmpty()) return;
        List<AbstractMinecart> order = movementOrder(engine);
        int index = order.indexOf(cart);
        if (index <= 0) return;
        Vec3 target = samplePath(
                path.points,
                Config.COUPLING_DISTANCE.get() * index
        );
        if (target == null) return;

        Vec3 railTarget = projectToNearbyRail(cart, target);
        if (railTarget == null) return;
        // The cart is only moved when it is more than about 0.003 blocks off target. Its velocity
        // is zeroed whenever a rail target was found.
        if (cart.position().distanceToSqr(railTarget) > 1.0e-5) {
            cart.setPos(railTarget.x, railTarget.y, railTarget.z);
        }
        cart.setDeltaMovement(0.0, 0.0, 0.0);
    }

    /**
     * Blends the horizontal velocities of two linked carts toward their
     * average.  Pairs more than 64 blocks apart are stopped horizontally.
     */
    private static void dampStoppedPair(AbstractMinecart a, AbstractMinecart b, double spacing) {
        // dist is a true distance, unlike the squared distances used elsewhere.
        double dist = Math.sqrt(a.distanceToSqr(b));
        if (dist > 64.0) {
            a.setDeltaMovement(0.0, a.getDeltaMovement().y, 0.0);
            b.setDeltaMovement(0.0, b.getDeltaMovement().y, 0.0);
            return;
        }

        Vec3 av = a.getDeltaMovement();
        Vec3 bv = b.getDeltaMovement();
        Vec3 aFlat = new Vec3(av.x, 0.0, av.z);
        Vec3 bFlat = new Vec3(bv.x, 0.0, bv.z);

        // Both carts at rest: leave them untouched.
        if (aFlat.lengthSqr() < 1.0e-5 && bFlat.lengthSqr() < 1.0e-5) return;

        // Pull each velocity toward the shared average; tiny results become zero.
        Vec3 average = aFlat.add(bFlat).scale(0.5);
        // The weights 0.35 and 0.55 add up to 0.9, so the pair's combined horizontal velocity
        // loses 10% per call. Example: a=(0.4,0) and b=(0,0) give an average of 0.2,
        // newA=0.14+0.11=0.25 and newB=0.11.
        Vec3 newA = aFlat.scale(0.35).add(average.scale(0.55));
        Vec3 newB = bFlat.scale(0.35).add(average.scale(0.55));
        // A squared length below 0.0001 is a speed under 0.01 blocks per tick, and it is snapped
        // to zero so the pair comes to rest.
        if (newA.lengthSqr() < 0.0001) newA = Vec3.ZERO;
        if (newB.lengthSqr() < 0.0001) newB = Vec3.ZERO;
        a.setDeltaMovement(newA.x, av.y, newA.z);
        b.setDeltaMovement(newB.x, bv.y, newB.z);
    }

    /** Gives both newly linked carts their average horizontal velocity. */
    private static void settlePair(AbstractMinecart a, AbstractMinecart b) {
        // Example: a moving at 0.4 east and b at rest both leave with 0.2 east.
        Vec3 av = a.getDeltaMovement();
        Vec3 bv = b.getDeltaMovement();
        // Opposite velocities cancel out; vertical velocity is kept per cart.
        Vec3 avg = new Vec3((av.x + bv.x) * 0.5, 0.0, (av.z + bv.z) * 0.5);
        a.setDeltaMovement(avg.x, av.y, avg.z);
        b.setDeltaMovement(avg.x, bv.y, avg.z);
    }

    // ── active drive ──────────────────────────────────────────────

    public static EngineCartEntity findRunningEngine(AbstractMinecart cart) {
        // Returns the first running engine in depth-first order from this cart. On the client only
        // the cart itself is checked, because the walk does not leave it there.
        for (AbstractMinecart member : collectLoadedConsist(cart)) {
            if (member instanceof EngineCartEntity engine && engine.isRunning()) return engine;
        }
        return null;
    }

    /**
     * With a follower, forward points away from the first follower, mapped onto one of the engine
     * rail's connections; isReversed is not used in that case. A lone engine uses its travel
     * direction, flipped when reversed.
     */
    public static Direction forwardDirectionForEngine(EngineCartEntity engine) {
        List<AbstractMinecart> train = orderedFromEngine(engine);
        if (train.size() > 1) {
            Vec3 away = engine.position().subtract(train.get(1).position());
            Vec3 flat = new Vec3(away.x, 0.0, away.z);
            if (flat.lengthSqr() > 1.0e-6) {
                return railDirectionToward(engine, flat.normalize());
            }
        }

        Direction travel = engine.getTravelDirection();
        Direction physicalForward = engine.isReversed()
                ? travel.getOpposite()
                : travel;
        return railDirectionToward(engine, directionVector(physicalForward));
    }

    public static boolean snapCartToRailCenterline(AbstractMinecart cart) {
        // Returns false and leaves the cart where it is when no rail is within reach. The cart is
        // only moved when the snapped point differs by more than 0.0001 blocks.
        Vec3 snapped = projectToNearbyRail(cart, cart.position());
        if (snapped == null) return false;
        if (cart.position().distanceToSqr(snapped) > 1.0e-8) {
            cart.setPos(snapped.x, snapped.y, snapped.z);
        }
        return true;
    }

    /**
     * Projects a point onto a rail in its own column (up to 2 blocks up or
     * down) or, failing that, in an adjacent column within 1.5 blocks.
     * Returns {@code null} when no rail is close enough.
     */
    private static Vec3 projectToNearbyRail(AbstractMinecart cart, Vec3 point) {
        // Rails in the point's own column win if their projection is within 2 blocks (squared
        // score 4.0). Only then are the four neighbouring columns searched, with a 1.5-block
        // limit. Scores compare strictly, so on a tie the first rail in the search order wins:
        // same level, then -1, +1, -2, +2.
        BlockPos base = BlockPos.containing(point.x, point.y, point.z);
        int[] dyOrder = {0, -1, 1, -2, 2};
        Vec3 sameColumn = null;
        double sameScore = Double.MAX_VALUE;
        for (int dy : dyOrder) {
            BlockPos railPos = base.offset(0, dy, 0);
            if (!hasRail(cart, railPos)) continue;
            Vec3 candidate = projectToRailBlock(cart, point, railPos);
            if (candidate == null) continue;
            double score = candidate.distanceToSqr(point);
            if (score < sameScore) {
                sameScore = score;
                sameColumn = candidate;
            }
        }
        if (sameColumn != null && sameScore <= 4.0) return sameColumn;

        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        for (Direction horizontal : Direction.Plane.HORIZONTAL) {
            BlockPos column = base.relative(horizontal);
            for (int dy : dyOrder) {
                BlockPos railPos = column.offset(0, dy, 0);
                if (!hasRail(cart, railPos)) continue;
                Vec3 candidate = projectToRailBlock(cart, point, railPos);
                if (candidate == null) continue;
                double score = candidate.distanceToSqr(point);
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        return bestScore <= 1.5 * 1.5 ? best : null;
    }

    private static Vec3 projectToRailBlock(
            AbstractMinecart cart,
            Vec3 point,
            BlockPos railPos
    ) {
        // The point is clamped just inside the rail block so the projection is made for that
        // block. Example: x=12.3 against a rail at x=11 becomes 11.999.
        double qx = Mth.clamp(
                point.x,
                railPos.getX() + 0.001,
                railPos.getX() + 0.999
        );
        double qz = Mth.clamp(
                point.z,
                railPos.getZ() + 0.001,
                railPos.getZ() + 0.999
        );
        // AbstractMinecart.getPos is given a height one block above the rail; a null result makes
        // the callers skip this rail.
        return cart.getPos(qx, railPos.getY() + 1.0, qz);
    }

    /**
     * Drives the leader along its rail at the configured engine speed and
     * places each follower at its spacing slot along the leader's recent
     * path, so followers also track curves.
     */
    public static void pullTrain(EngineCartEntity engine) {
        // Runs in this order: stamp the tick on each cart, rebuild or extend the path, steer the
        // leader, make the path long enough, place the followers, then trim the path.
        List<AbstractMinecart> order = movementOrder(engine);
        if (order.isEmpty()) return;
        long tick = engine.level().getGameTime();
        for (AbstractMinecart stamped : order) {
            stamped.getPersistentData().putLong(RUNNING_TICK, tick);
        }
        // Configured engine speed is clamped to 0.05..0.6 blocks per tick.
        double speed  = Math.min(0.6, Math.max(0.05, Config.ENGINE_SPEED.get()));
        double spacing = Config.COUPLING_DISTANCE.get();

        AbstractMinecart leader = order.getFirst();
        snapCartToRailCenterline(leader);
        ConsistPath path = ACTIVE_PATHS.computeIfAbsent(
                engine.getUUID(), id -> new ConsistPath()
        );
        // The path is rebuilt from the cars' current positions when the leader or direction
        // changed, when it is empty, or when it went more than 5 ticks without an update. The
        // Long.MIN_VALUE case is excluded so the subtraction is never made against the sentinel,
        // where it would overflow.
        boolean reset = path.leaderId == null
                || !path.leaderId.equals(leader.getUUID())
                || path.reversed != engine.isReversed()
                || path.points.isEmpty()
                || (path.lastTick != Long.MIN_VALUE
                        && tick - path.lastTick > 5L);
        if (reset) rebuildPath(path, order, engine.isReversed());

        // The leader's current position becomes the new head of the path, before followers are
        // sampled from it.
        advancePath(path, leader.position());
        path.lastTick = tick;

        Direction leadDirection;
        if (!engine.isReversed()) {
            leadDirection = forwardDirectionForEngine(engine);
        } else if (order.size() > 1) {
            Vec3 away = leader.position().subtract(order.get(1).position());
            Vec3 flat = new Vec3(away.x, 0.0, away.z);
            if (flat.lengthSqr() < 1.0e-6) {
                flat = directionVector(engine.getTravelDirection());
            }
            leadDirection = railDirectionToward(leader, flat.normalize());
        } else {
            leadDirection = railDirectionToward(
                    leader, directionVector(engine.getTravelDirection())
            );
        }

        applyTrainVelocity(leader, leadDirection, speed, speed);
        // The tail is extended so a sample exists for every follower. Example: spacing 1.5 and 4
        // cars need 1.5*3+1.0=5.5 blocks. A one-point path grows opposite to the lead direction.
        ensurePathLength(
                path.points,
                spacing * Math.max(0, order.size() - 1) + 1.0,
                directionVector(leadDirection).scale(-1.0)
        );

        for (int i = 1; i < order.size(); i++) {
            AbstractMinecart follower = order.get(i);
            Vec3 target = samplePath(path.points, spacing * i);
            if (target == null) {
                // A missing sample stops the engine entirely.
                engine.setRunning(false, null);
                return;
            }
            Vec3 railTarget = projectToNearbyRail(follower, target);
            // No rail near one follower's target halts every car for this tick, but the engine
            // stays running and followers placed earlier in the loop keep their new positions.
            if (railTarget == null) {
                for (AbstractMinecart member : order) {
                    member.setDeltaMovement(0.0, 0.0, 0.0);
                }
                return;
            }
            follower.setPos(railTarget.x, railTarget.y, railTarget.z);
            follower.setDeltaMovement(0.0, 0.0, 0.0);
        }
        // The path is cut to a length that depends on train size, leaving a margin behind the
        // tail. Example: spacing 1.5 and 4 cars keep about 1.5*7+4=14.5 blocks.
        trimPath(
                path.points,
                spacing * (order.size() + 3) + 4.0
        );
    }

    /**
     * Leader first, followers after it.  In reverse the leader is the
     * physical tail of the train.
     */
    private static List<AbstractMinecart> movementOrder(EngineCartEntity engine) {
        // In reverse, the list is flipped so the physical tail leads.
        List<AbstractMinecart> order = new ArrayList<>(orderedFromEngine(engine));
        if (engine.isReversed()) Collections.reverse(order);
        return order;
    }

    /**
     * Discards the engine's server-side path, unless a direction change can
     * reuse it.
     */
    public static void clearActivePath(EngineCartEntity engine) {
        // The path survives only when its recorded direction differs from the engine's current one
        // and preserveDirectionChange manages to turn it round. In every other case it is dropped.
        ConsistPath path = ACTIVE_PATHS.get(engine.getUUID());
        if (path != null && path.reversed != engine.isReversed()
                && preserveDirectionChange(engine, path)) {
            return;
        }
        ACTIVE_PATHS.remove(engine.getUUID());
    }

    /**
     * Reverses the part of the path occupied by the train when the train
     * starts moving the other way, so the new leader keeps following the same
     * centreline.  Returns {@code false} when the path is stale or does not
     * match the train.
     */
    private static boolean preserveDirectionChange(
            EngineCartEntity engine,
            ConsistPath path
    ) {
        // oldOrder is built with the path's recorded direction, so its first cart is the old
        // leader and its last cart leads after the change. A path idle for more than 5 ticks, or
        // one whose leader does not match, is refused.
        if (engine == null || engine.level().isClientSide || path == null
                || path.points.size() < 2) return false;
        long tick = engine.level().getGameTime();
        if (path.lastTick != Long.MIN_VALUE && tick - path.lastTick > 5L) {
            return false;
        }
        List<AbstractMinecart> oldOrder = new ArrayList<>(orderedFromEngine(engine));
        if (path.reversed) Collections.reverse(oldOrder);
        if (oldOrder.size() < 2) return false;
        AbstractMinecart oldLeader = oldOrder.getFirst();
        AbstractMinecart newLeader = oldOrder.getLast();
        if (path.leaderId == null || !path.leaderId.equals(oldLeader.getUUID())) {
            return false;
        }

        // Only the stretch the train covers is kept and reversed. Example: coupling 1.5 and 3 cars
        // keep 3.0 blocks, which then start at the new leader's end. The new leader must be within
        // 1.5 blocks of that end, and its real position replaces the first point.
        double occupiedLength =
                Config.COUPLING_DISTANCE.get() * (oldOrder.size() - 1);
        List<Vec3> occupied = pathPrefix(path.points, occupiedLength);
        if (occupied.size() < 2) return false;
        Collections.reverse(occupied);
        Vec3 actualLeader = newLeader.position();
        if (actualLeader.distanceToSqr(occupied.getFirst()) > 1.5 * 1.5) {
            return false;
        }
        occupied.set(0, actualLeader);
        path.points.clear();
        path.points.addAll(occupied);
        path.leaderId = newLeader.getUUID();
        path.reversed = engine.isReversed();
        path.lastTick = tick;
        return true;
    }

    /**
     * Returns an interpolated copy of the first {@code wantedLength}, or an
     * empty list when the path is shorter than that.
     */
    private static List<Vec3> pathPrefix(List<Vec3> points, double wantedLength) {
        // Example: points at x=0, 1 and 3 with wantedLength 2 give x=0, 1, 2. Zero or negative
        // length gives only the first point. A path that is too short gives an immutable empty
        // list, which callers treat as failure.
        List<Vec3> out = new ArrayList<>();
        if (points.isEmpty()) return out;
        out.add(points.getFirst());
        if (wantedLength <= 0.0) return out;
        double remaining = wantedLength;
        for (int i = 1; i < points.size(); i++) {
            Vec3 a = points.get(i - 1);
            Vec3 b = points.get(i);
            double segment = a.distanceTo(b);
            if (segment < 1.0e-8) continue;
            if (remaining <= segment) {
                out.add(a.lerp(b, remaining / segment));
                return out;
            }
            out.add(b);
            remaining -= segment;
        }
        return List.of();
    }

    private static void rebuildPath(
            ConsistPath path,
            List<AbstractMinecart> order,
            boolean reversed
    ) {
        // Snaps each car to its rail, which moves the cars, and then joins their centres with
        // points about 0.2 blocks apart, leader first.
        path.points.clear();
        path.leaderId = order.getFirst().getUUID();
        path.reversed = reversed;
        path.lastTick = Long.MIN_VALUE;
        Vec3 previous = null;
        for (AbstractMinecart cart : order) {
            snapCartToRailCenterline(cart);
            Vec3 point = cart.position();
            if (previous == null) {
                path.points.add(point);
            } else {
                appendSegment(path.points, previous, point);
            }
            previous = point;
        }
    }

    private static void appendSegment(List<Vec3> points, Vec3 from, Vec3 to) {
        // The start point is not added, because the caller has already added it. Example: a
        // 0.5-block gap gives ceil(2.5)=3 steps of about 0.167 blocks.
        double distance = from.distanceTo(to);
        if (distance < 1.0e-5) return;
        int steps = Math.max(1, (int) Math.ceil(distance / 0.2));
        for (int i = 1; i <= steps; i++) {
            points.add(from.lerp(to, i / (double) steps));
        }
    }

    /**
     * Movements under 0.01 blocks only replace the head point. Otherwise the new position and
     * points spaced at most 0.16 blocks apart are put in front of the old head, which stays in the
     * list. Example: a move of 0.5 gives 4 steps, so the new point plus points at 0.25, 0.5 and
     * 0.75 toward the old head. The path grows until trimPath cuts it.
     */
    private static void advancePath(ConsistPath path, Vec3 newLeader) {
        if (path.points.isEmpty()) {
            path.points.add(newLeader);
            return;
        }
        Vec3 oldLeader = path.points.getFirst();
        double distance = newLeader.distanceTo(oldLeader);
        if (distance < 0.01) {
            path.points.set(0, newLeader);
            return;
        }
        List<Vec3> head = new ArrayList<>();
        head.add(newLeader);
        int steps = Math.max(1, (int) Math.ceil(distance / 0.16));
        for (int i = 1; i < steps; i++) {
            head.add(newLeader.lerp(oldLeader, i / (double) steps));
        }
        head.addAll(path.points);
        path.points.clear();
        path.points.addAll(head);
    }

    /**
     * Walks the segments summing their lengths and interpolates inside the segment where the
     * distance ends. Zero-length segments are skipped. Returns null when the distance is longer
     * than the path. Example: points at x=0, 1 and 3 sampled at 2.5 give x=2.5.
     */
    private static Vec3 samplePath(List<Vec3> points, double distance) {
        if (points.isEmpty()) return null;
        if (distance <= 0.0) return points.getFirst();
        double remaining = distance;
        for (int i = 1; i < points.size(); i++) {
            Vec3 a = points.get(i - 1);
            Vec3 b = points.get(i);
            double segment = a.distanceTo(b);
            if (segment < 1.0e-8) continue;
            if (remaining <= segment) return a.lerp(b, remaining / segment);
            remaining -= segment;
        }
        return null;
    }

    /**
     * Extends a short path from its tail, along its last segment or else
     * {@code fallbackBehind}, until it is at least {@code required} long.
     */
    private static void ensurePathLength(
            List<Vec3> points,
            double required,
            Vec3 fallbackBehind
    ) {
        // An empty path is left as it is. The direction comes from the last segment when it has
        // length, otherwise from the fallback.
        if (points.isEmpty()) return;
        double length = 0.0;
        for (int i = 1; i < points.size(); i++) {
            length += points.get(i - 1).distanceTo(points.get(i));
        }
        if (length >= required) return;

        Vec3 direction = fallbackBehind;
        if (points.size() >= 2) {
            Vec3 tail = points.getLast();
            Vec3 before = points.get(points.size() - 2);
            Vec3 natural = tail.subtract(before);
            if (natural.lengthSqr() > 1.0e-6) direction = natural.normalize();
        }
        // A zero fallback on a one-point path extends along +z.
        if (direction.lengthSqr() < 1.0e-6) direction = new Vec3(0, 0, 1);
        else direction = direction.normalize();

        Vec3 tail = points.getLast();
        // Points are added in steps of 0.2, with the last step shortened. Example: length 4.9 and
        // required 5.5 add three points.
        while (length < required) {
            double step = Math.min(0.2, required - length);
            tail = tail.add(direction.scale(step));
            points.add(tail);
            length += step;
        }
    }

    private static void trimPath(List<Vec3> points, double maxLength) {
        // Paths under 3 points are left as they are. The first point past the limit is kept, so
        // the path still reaches maxLength. Example: segment ends at 1, 2 and 3 with a limit of
        // 1.5 keep points 0 to 2 and drop point 3.
        if (points.size() < 3) return;
        // Drop the points past maxLength along the path.
        double length = 0.0;
        for (int i = 1; i < points.size(); i++) {
            length += points.get(i - 1).distanceTo(points.get(i));
            if (length > maxLength) {
                points.subList(i + 1, points.size()).clear();
                return;
            }
        }
    }

    /** Same as {@link #pullTrain}. */
    public static void driveTrain(EngineCartEntity engine) {
        pullTrain(engine);
    }

    private static void applyTrainVelocity(
            AbstractMinecart cart,
            Direction moveDir,
            double speed,
            double speedCap
    ) {
        // Off rail, or with no rail in the cart's block or the blocks above and below, only the
        // horizontal motion is stopped and the vertical motion is kept.
        if (!snapCartToRailCenterline(cart) || !hasAnyRail(cart)) {
            cart.setDeltaMovement(0.0, cart.getDeltaMovement().y, 0.0);
            return;
        }

        Vec3 railVector = directionVector(moveDir);
        Vec3 old = cart.getDeltaMovement();
        // A near-zero speed gives no vertical motion. Otherwise slopes add a small climb or
        // descent through railVerticalAssist.
        double y = speed <= 1.0e-6
                ? 0.0
                : railVerticalAssist(cart, moveDir, speed, old.y);
        cart.setCurrentCartSpeedCapOnRail((float) speedCap);
        cart.setDeltaMovement(
                railVector.x * speed,
                y,
                railVector.z * speed
        );
    }

    /**
     * Checks the cart's block and the blocks directly above and below it.
     */
    private static boolean hasAnyRail(AbstractMinecart cart) {
        BlockPos pos = cart.blockPosition();
        return hasRail(cart, pos)
                || hasRail(cart, pos.below())
                || hasRail(cart, pos.above());
    }

    /**
     * Picks the connection of the cart's rail that best matches
     * {@code desired}, slightly favouring the current velocity.  Without a
     * rail, returns the cardinal direction nearest to {@code desired}.
     */
    private static Direction railDirectionToward(
            AbstractMinecart cart,
            Vec3 desired
    ) {
        // Each connection scores its dot product with desired, plus 0.12 times its dot product
        // with the cart's horizontal heading. Example: desired (0.7,0,0.71) over connections EAST
        // and SOUTH scores EAST 0.7 and SOUTH 0.71, but a cart already heading east adds 0.12, so
        // EAST wins with 0.82.
        BlockPos railPos = findRailPosition(cart);
        BlockState state = cart.level().getBlockState(railPos);
        if (!BaseRailBlock.isRail(state)) return cardinalFromVector(desired);
        BaseRailBlock rail = (BaseRailBlock) state.getBlock();
        RailShape shape = rail.getRailDirection(
                state, cart.level(), railPos, cart
        );
        List<Direction> connections = EngineCartEntity.railConnections(shape);
        if (connections.isEmpty()) return cardinalFromVector(desired);

        Vec3 velocity = cart.getDeltaMovement();
        Vec3 flatVelocity = new Vec3(velocity.x, 0.0, velocity.z);
        if (flatVelocity.lengthSqr() > 1.0e-6) {
            flatVelocity = flatVelocity.normalize();
        }
        Direction best = connections.getFirst();
        double bestScore = -Double.MAX_VALUE;
        for (Direction direction : connections) {
            double score =
                    direction.getStepX() * desired.x
                    + direction.getStepZ() * desired.z;
            if (flatVelocity.lengthSqr() > 1.0e-6) {
                score += 0.12 * (
                        direction.getStepX() * flatVelocity.x
                        + direction.getStepZ() * flatVelocity.z
                );
            }
            if (score > bestScore) {
                bestScore = score;
                best = direction;
            }
        }
        return best;
    }

    /**
     * Whether the moving leader stands on rail and there is rail one block
     * ahead of it (same level, one up or one down).
     */
    public static boolean movingLeadHasRailAhead(EngineCartEntity engine) {
        // An empty order counts as clear. The heading is away from the next car, or the engine's
        // travel direction when the leader is alone or level with it. The leader itself must be on
        // rail, and the check one block ahead allows one step up or down for slopes.
        List<AbstractMinecart> order = movementOrder(engine);
        if (order.isEmpty()) return true;
        AbstractMinecart leader = order.getFirst();
        Vec3 desired;
        if (order.size() > 1) {
            Vec3 away = leader.position().subtract(order.get(1).position());
            desired = new Vec3(away.x, 0.0, away.z);
            if (desired.lengthSqr() < 1.0e-6) {
                desired = directionVector(engine.getTravelDirection());
            } else {
                desired = desired.normalize();
            }
        } else {
            desired = directionVector(engine.getTravelDirection());
        }
        Direction direction = railDirectionToward(leader, desired);
        BlockPos railPos = findRailPosition(leader);
        if (!hasRail(leader, railPos)) return false;
        BlockPos forward = railPos.relative(direction);
        return hasRail(leader, forward)
                || hasRail(leader, forward.above())
                || hasRail(leader, forward.below());
    }

    /**
     * Whether the last cart can move on away from the engine: true when rail
     * continues ahead of it, otherwise checks its slightly shrunk box 0.42
     * blocks ahead for collisions.
     */
    public static boolean reverseLeadHasClearance(EngineCartEntity engine) {
        // Checks the physical tail whatever the engine's direction. Its heading comes from its own
        // velocity when faster than 0.05, else from the direction away from the car before it,
        // else from the opposite of the engine's travel direction.
        List<AbstractMinecart> train = orderedFromEngine(engine);
        if (train.isEmpty()) return true;
        AbstractMinecart last = train.getLast();
        Vec3 velocity = last.getDeltaMovement();
        Vec3 flat;
        if (velocity.x * velocity.x + velocity.z * velocity.z > 0.05 * 0.05) {
            flat = new Vec3(velocity.x, 0.0, velocity.z).normalize();
        } else if (train.size() > 1) {
            AbstractMinecart previous = train.get(train.size() - 2);
            Vec3 away = last.position().subtract(previous.position());
            flat = new Vec3(away.x, 0.0, away.z);
            if (flat.lengthSqr() < 1.0e-6) {
                flat = directionVector(engine.getTravelDirection().getOpposite());
            } else {
                flat = flat.normalize();
            }
        } else {
            flat = directionVector(engine.getTravelDirection().getOpposite());
        }
        Direction direction = cardinalFromVector(flat);
        BlockPos railPos = findRailPosition(last);
        BlockPos forward = railPos.relative(direction);
        if (hasRail(last, forward)
                || hasRail(last, forward.above())
                || hasRail(last, forward.below())) return true;

        // With no rail ahead, the tail's box is shrunk by 0.06 and shifted 0.42 blocks along the
        // heading, and the move is allowed only when that box collides with nothing.
        AABB projected = last.getBoundingBox()
                .deflate(0.06)
                .move(flat.x * 0.42, flat.y * 0.42, flat.z * 0.42);
        return last.level().noCollision(last, projected);
    }

    private static boolean hasRail(AbstractMinecart cart, BlockPos pos) {
        return BaseRailBlock.isRail(cart.level().getBlockState(pos));
    }

    /**
     * Uses the same search order as projectToNearbyRail, but returns the first rail found and not
     * the nearest. With no rail in any of the 25 positions, it returns the cart's own block.
     */
    private static BlockPos findRailPosition(AbstractMinecart cart) {
        BlockPos pos = cart.blockPosition();
        int[] dyOrder = {0, -1, 1, -2, 2};
        for (int dy : dyOrder) {
            BlockPos candidate = pos.offset(0, dy, 0);
            if (hasRail(cart, candidate)) return candidate;
        }
        // Then try the four adjacent columns.
        for (Direction horizontal : Direction.Plane.HORIZONTAL) {
            BlockPos column = pos.relative(horizontal);
            for (int dy : dyOrder) {
                BlockPos candidate = column.offset(0, dy, 0);
                if (hasRail(cart, candidate)) return candidate;
            }
        }
        return pos;
    }

    /**
     * When highSide gives no direction, or the movement is sideways to the slope, the cart keeps
     * its old vertical velocity. assist is half the speed, at most 0.3. Example: speed 0.4 gives
     * 0.2, so climbing keeps max(oldY, 0.2) and descending keeps min(oldY, -0.2).
     */
    private static double railVerticalAssist(
            AbstractMinecart cart,
            Direction moveDir,
            double speed,
            double fallbackY
    ) {
        BlockPos railPos = findRailPosition(cart);
        BlockState state = cart.level().getBlockState(railPos);
        if (!BaseRailBlock.isRail(state)) return fallbackY;
        BaseRailBlock rail = (BaseRailBlock) state.getBlock();
        RailShape shape = rail.getRailDirection(
                state, cart.level(), railPos, cart
        );
        Direction high = EngineCartEntity.highSide(shape);
        if (high == null) return fallbackY;

        double assist = Math.min(0.3, speed * 0.5);
        if (moveDir == high) return Math.max(fallbackY, assist);
        if (moveDir == high.getOpposite()) return Math.min(fallbackY, -assist);
        return fallbackY;
    }

    /**
     * Ties between |x| and |z| go to the z axis, and a zero vector gives SOUTH.
     */
    private static Direction cardinalFromVector(Vec3 vector) {
        if (Math.abs(vector.x) > Math.abs(vector.z)) {
            return vector.x >= 0.0 ? Direction.EAST : Direction.WEST;
        }
        return vector.z >= 0.0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Only the horizontal steps are used, so UP and DOWN give a zero vector.
     */
    private static Vec3 directionVector(Direction direction) {
        return new Vec3(direction.getStepX(), 0.0, direction.getStepZ());
    }
}
