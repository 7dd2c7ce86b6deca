/*
 * A self-driving, fuel-burning minecart that pulls its coupled train along rails on the server.
 * Each server tick, tick() checks in turn for a lost rider, a station to stop at, traffic control,
 * a dead end and rear clearance. Only then does it burn one fuel tick, set a constant-speed
 * velocity along the rail and call TrainCoupling.pullTrain for the rest of the consist. Direction
 * is stored as a heading that faces the non-reversed way, and the reversed flag flips travel
 * without rotating it. After departure, the station the train started from is ignored until the
 * train clears it or a timeout passes, so it is not captured again at once.
 */
package com.zalletec.rangestrains.entity;

import com.zalletec.rangestrains.Config;
import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.entity.StationRailBlockEntity;
import com.zalletec.rangestrains.menu.EngineCartMenu;
import com.zalletec.rangestrains.train.TrainCoupling;
import com.zalletec.rangestrains.train.TrainInventory;
import com.zalletec.rangestrains.train.TrainTrafficController;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

public class EngineCartEntity extends AbstractMinecartContainer {
    private static final EntityDataAccessor<Boolean> RUNNING = SynchedEntityData.defineId(EngineCartEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> FUEL = SynchedEntityData.defineId(EngineCartEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> REVERSED = SynchedEntityData.defineId(EngineCartEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Unit step of a horizontal Direction; the defaults (0, 1) face south.
     */
    protected double headingX;
    protected double headingZ = 1;
    /**
     * Lets tick() spot the single tick on which a rider leaves.
     */
    private boolean hadPassengerLastTick;

    /** A station rail is ignored until the train no longer touches it or the timeout runs out. */
    private long stationIgnoreUntilTick;
    /**
     * Null when no station is ignored; otherwise an immutable copy of the station position.
     */
    private BlockPos ignoredStationPos;

    public EngineCartEntity(EntityType<? extends EngineCartEntity> type, Level level) {
        super(type, level);
        clearItemStacks();
        // Matches the 0.6 limit in getMaxCartSpeedOnRail and the top of the range in
        // driveAtConstantSpeed.
        setCurrentCartSpeedCapOnRail(0.6f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(RUNNING, false);
        builder.define(FUEL, 0);
        builder.define(REVERSED, false);
    }

    @Override
    public int getContainerSize() {
        // loadFuel scans only these three slots.
        return 3;
    }

    public boolean isRunning() {
        return entityData.get(RUNNING);
    }

    public int getFuelTicks() {
        return entityData.get(FUEL);
    }

    public boolean isReversed() {
        return entityData.get(REVERSED);
    }

    public void setReversed(boolean reversed) {
        // Returning early means the path and motion are cleared only on a real flip.
        if (isReversed() == reversed) {
            return;
        }
        entityData.set(REVERSED, reversed);
        TrainCoupling.clearActivePath(this);
        stopTrainMotion();
    }

    public void setRunning(boolean value, Player actor) {
        entityData.set(RUNNING, value);
        if (value) {
            // Clearing the path on start forces the route to be worked out again from the current
            // state.
            TrainCoupling.clearActivePath(this);
            if (!level().isClientSide) {
                var station = TrainCoupling.findStationRailTouchingTrain(this);
                if (station != null) {
                    // Without this, the station the train is standing on would capture it again on
                    // the next tick.
                    ignoreStationUntilClear(station);
                }
            }
        } else {
            TrainCoupling.clearActivePath(this);
            stopTrainMotion();
        }
    }

    public void initializeHeading(Direction preferred) {
        // A null or vertical direction leaves the stored heading unchanged.
        if (preferred != null && !preferred.getAxis().isVertical()) {
            setHeadingDirection(preferred);
            return;
        }
    }

    public boolean toggleRunning(Player actor) {
        setRunning(!isRunning(), actor);
        return isRunning();
    }

    public boolean shouldStopForStation(BlockPos stationPos) {
        // While the timeout runs, no station stops the train, not only the ignored one. Example:
        // ignored at game time 1000 means nothing stops it before 1600.
        if (!isRunning() || level().getGameTime() < stationIgnoreUntilTick) {
            return false;
        }
        return ignoredStationPos == null || !ignoredStationPos.equals(stationPos);
    }

    public boolean shouldStopForStation() {
        return shouldStopForStation(railPosition());
    }

    public void ignoreStationUntilClear(BlockPos stationPos) {
        if (stationPos == null) return;
        this.ignoredStationPos = stationPos.immutable();
        this.stationIgnoreUntilTick = level().getGameTime() + 600L;
    }

    private void updateStationIgnore() {
        if (ignoredStationPos == null || level().isClientSide) return;
        // A departing train spreads from dock spacing to couplingDistance, which can move the
        // engine off the station for a moment, so it must also be a train's length away.
        if (!TrainCoupling.consistTouchesRail(this, ignoredStationPos)
                && position().distanceTo(Vec3.atBottomCenterOf(ignoredStationPos))
                        > Config.COUPLING_DISTANCE.get() * TrainCoupling.loadedTrainSize(this)
                || level().getGameTime() >= stationIgnoreUntilTick) {
            // Clearing both fields lets this station stop the train again.
            ignoredStationPos = null;
            stationIgnoreUntilTick = 0L;
        }
    }

    @Override
    public void tick() {
        // Zeroing velocity before super.tick keeps vanilla minecart movement from carrying the
        // engine on leftover velocity; later steps in this tick set motion again.
        if (!level().isClientSide && isRunning() && isReversed() && !TrainCoupling.neighborIds(this).isEmpty()) {
            setDeltaMovement(Vec3.ZERO);
        }
        super.tick();
        // Everything below runs only on the server.
        if (level().isClientSide) return;
        updateStationIgnore();

        boolean hasPassenger = !getPassengers().isEmpty();
        // Stops only when a rider is present one tick and gone the next, so an engine started
        // without a rider keeps running.
        if (hadPassengerLastTick && !hasPassenger && isRunning()) {
            setRunning(false, null);
        }
        hadPassengerLastTick = hasPassenger;

        if (!isRunning()) return;

        BlockPos station = TrainCoupling.findStationRailTouchingTrain(this);
        // Either branch returns, so no fuel is burned and no motion is set on this tick.
        if (station != null && shouldStopForStation(station)) {
            if (level().getBlockEntity(station) instanceof StationRailBlockEntity stationBlock) {
                stationBlock.capture(this);
            } else {
                setRunning(false, null);
            }
            return;
        }

        // The engine stays running while held here, so it moves again once the controller allows
        // it.
        if (!TrainTrafficController.beforeMovement(this)) {
            stopTrainMotion();
            return;
        }

        if (!prepareForMovement()) {
            stopTrainMotion();
            return;
        }

        // At a dead end the engine tries reversing once. If neither direction has rail, it stops.
        // A reversal also clears the path and zeroes motion through setReversed. On a flat track
        // segment (FlatTrackCartHandler's ride marker) there is no block rail and the handler
        // moves the engine, so no dead end applies.
        if (!getPersistentData().getBoolean("RangesTrainsSplineRide") && !TrainCoupling.movingLeadHasRailAhead(this)) {
            setReversed(!isReversed());
            if (!TrainCoupling.movingLeadHasRailAhead(this)) {
                setRunning(false, null);
                return;
            }
        }
        // In reverse the rear end leads, so it needs clearance of its own.
        if (isReversed() && !TrainCoupling.reverseLeadHasClearance(this)) {
            setRunning(false, null);
            return;
        }

        int fuel = getFuelTicks();
        // Fuel ticks down one per running tick and is refilled only when it reaches zero. Example:
        // an item with burn time 1600 leaves 1599 after this tick.
        if (fuel <= 0) fuel = loadFuel();
        if (fuel <= 0) {
            setRunning(false, null);
            return;
        }
        entityData.set(FUEL, fuel - 1);

        driveAtConstantSpeed();
        TrainCoupling.pullTrain(this);
    }

    /**
     * Takes the first slot item with a positive smelting burn time, skipping items TrainInventory
     * marks as non-fuel supplies. One item is consumed, and a crafting remainder such as an empty
     * bucket is put back only when the stack is emptied. If no slot gives fuel, it falls back to
     * the train's chests.
     */
    protected int loadFuel() {
        for (int i = 0; i < Math.min(3, getContainerSize()); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty() && !TrainInventory.isNonFuelOperationalSupply(this, stack)) {
                int burn = stack.getBurnTime(RecipeType.SMELTING);
                if (burn > 0) {
                    ItemStack remainder = stack.hasCraftingRemainingItem()
                            ? stack.getCraftingRemainingItem()
                            : ItemStack.EMPTY;
                    stack.shrink(1);
                    if (stack.isEmpty() && !remainder.isEmpty()) {
                        setItem(i, remainder);
                    }
                    return burn;
                }
            }
        }
        return TrainInventory.consumeFuelFromChests(this);
    }

    protected boolean prepareForMovement() {
        return true;
    }

    /**
     * On the server, every cart that orderedFromEngine returns is zeroed too, so the whole train
     * halts together.
     */
    protected void stopTrainMotion() {
        setDeltaMovement(Vec3.ZERO);
        if (!level().isClientSide) {
            for (var cart : TrainCoupling.orderedFromEngine(this)) {
                cart.setDeltaMovement(Vec3.ZERO);
            }
        }
    }

    /**
     * The larger axis wins and ties go to Z. Example: (0, -1) gives NORTH.
     */
    protected Direction getHeadingDirection() {
        if (Math.abs(headingX) > Math.abs(headingZ)) return headingX >= 0 ? Direction.EAST : Direction.WEST;
        return headingZ >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * The consist's direction of travel.  The stored heading faces the
     * non-reversed driving direction, so reverse mode is the opposite side of
     * that same train rather than an independently rotating vector.
     */
    public Direction getTravelDirection() {
        Direction forward = getHeadingDirection();
        return isReversed() ? forward.getOpposite() : forward;
    }

    protected void setHeadingDirection(Direction direction) {
        if (direction.getAxis().isVertical()) return;
        headingX = direction.getStepX();
        headingZ = direction.getStepZ();
    }

    /**
     * Stores the opposite direction when reversed, so getTravelDirection returns the same travel.
     * Example: reversed with travel EAST stores WEST, and the opposite of WEST is EAST.
     */
    protected void setTravelDirection(Direction travel) {
        setHeadingDirection(isReversed() ? travel.getOpposite() : travel);
    }

    /**
     * Checks the cart's own block, then the block below, then above; it falls back to the own
     * block when none is rail.
     */
    protected BlockPos railPosition() {
        BlockPos pos = blockPosition();
        if (BaseRailBlock.isRail(level().getBlockState(pos))) return pos;
        BlockPos below = pos.below();
        if (BaseRailBlock.isRail(level().getBlockState(below))) return below;
        BlockPos above = pos.above();
        if (BaseRailBlock.isRail(level().getBlockState(above))) return above;
        return pos;
    }

    /**
     * A non-rail block or no connections gives back desired. On a two-way rail that links behind,
     * the other link is taken, which follows curves: heading EAST onto a NORTH_WEST rail, behind
     * is WEST, so NORTH is returned. Otherwise desired is kept if connected, or else the
     * connection with the highest dot product, with the earliest one winning ties.
     */
    protected Direction railAlignedTravelDirection(BlockPos railPos, Direction desired) {
        var state = level().getBlockState(railPos);
        if (!BaseRailBlock.isRail(state)) return desired;
        var rail = (BaseRailBlock) state.getBlock();
        var shape = rail.getRailDirection(state, level(), railPos, this);
        List<Direction> connections = railConnections(shape);
        if (connections.isEmpty()) return desired;

        Direction behind = desired.getOpposite();
        if (connections.contains(behind) && connections.size() == 2) {
            return connections.get(0) == behind ? connections.get(1) : connections.get(0);
        }
        if (connections.contains(desired)) return desired;
        Direction best = connections.getFirst();
        int bestDot = dot(best, desired);
        for (int i = 1; i < connections.size(); i++) {
            int d = dot(connections.get(i), desired);
            if (d > bestDot) {
                best = connections.get(i);
                bestDot = d;
            }
        }
        return best;
    }

    /** Finds an existing rail connected ahead of the given rail, or null if there is none. */
    protected BlockPos existingConnectedRailAhead(BlockPos currentRail, Direction desired) {
        Direction exit = railAlignedTravelDirection(currentRail, desired);
        BlockPos forward = currentRail.relative(exit);
        // Checking one block up and down finds rail that continues onto a slope.
        for (BlockPos candidate : new BlockPos[]{forward, forward.above(), forward.below()}) {
            if (BaseRailBlock.isRail(level().getBlockState(candidate))) return candidate;
        }
        return null;
    }

    private void driveAtConstantSpeed() {
        // If the cart cannot be snapped to the rail centreline, no motion is set this tick.
        if (!TrainCoupling.snapCartToRailCenterline(this)) return;
        BlockPos railPos = railPosition();
        // Clamped to 0.05..0.6. Example: a config value of 1.0 gives 0.6 and 0.01 gives 0.05.
        double speed = Math.min(0.6, Math.max(0.05, Config.ENGINE_SPEED.get()));
        setCurrentCartSpeedCapOnRail((float) speed);
        Direction travel = poweredTravelDirection(railPos);
        setTravelDirection(travel);
        Vec3 old = getDeltaMovement();
        double y = railVerticalAssist(railPos, travel, speed, old.y);
        setDeltaMovement(travel.getStepX() * speed, y, travel.getStepZ() * speed);
    }

    /**
     * Direction the engine drives on the given rail: the current travel
     * direction aligned to the rail's connections.
     */
    protected Direction poweredTravelDirection(BlockPos railPos) {
        return railAlignedTravelDirection(railPos, getTravelDirection());
    }

    /**
     * On an ascending rail, moving toward the high side gives an upward speed of at least assist,
     * and moving away gives at most -assist. Example: speed 0.4 gives assist 0.2. Flat rails and
     * crosswise travel keep the old y.
     */
    private double railVerticalAssist(BlockPos railPos, Direction travel, double speed, double fallbackY) {
        var state = level().getBlockState(railPos);
        if (!BaseRailBlock.isRail(state)) return fallbackY;
        var shape = ((BaseRailBlock) state.getBlock()).getRailDirection(state, level(), railPos, this);
        Direction high = highSide(shape);
        if (high == null) return fallbackY;
        double assist = Math.min(0.3, speed * 0.5);
        if (travel == high) return Math.max(fallbackY, assist);
        if (travel == high.getOpposite()) return Math.min(fallbackY, -assist);
        return fallbackY;
    }

    /** Returns the horizontal side an ascending rail sends the train toward. */
    public static Direction highSide(RailShape shape) {
        return switch (shape) {
            case ASCENDING_NORTH -> Direction.NORTH;
            case ASCENDING_SOUTH -> Direction.SOUTH;
            case ASCENDING_EAST -> Direction.EAST;
            case ASCENDING_WEST -> Direction.WEST;
            default -> null;
        };
    }

    /** Horizontal connections of a rail shape. */
    public static List<Direction> railConnections(RailShape shape) {
        // The switch has no default, so it must name every RailShape, and each case yields exactly
        // two directions.
        return switch (shape) {
            case NORTH_SOUTH, ASCENDING_NORTH, ASCENDING_SOUTH -> List.of(Direction.NORTH, Direction.SOUTH);
            case EAST_WEST, ASCENDING_EAST, ASCENDING_WEST -> List.of(Direction.EAST, Direction.WEST);
            case NORTH_EAST -> List.of(Direction.NORTH, Direction.EAST);
            case NORTH_WEST -> List.of(Direction.NORTH, Direction.WEST);
            case SOUTH_EAST -> List.of(Direction.SOUTH, Direction.EAST);
            case SOUTH_WEST -> List.of(Direction.SOUTH, Direction.WEST);
        };
    }

    private static int dot(Direction a, Direction b) {
        return a.getStepX() * b.getStepX() + a.getStepZ() * b.getStepZ();
    }

    private static Direction cardinalFromVector(Vec3 vector) {
        if (Math.abs(vector.x) > Math.abs(vector.z)) {
            return vector.x >= 0 ? Direction.EAST : Direction.WEST;
        }
        return vector.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    @Override
    public float getMaxCartSpeedOnRail() {
        return 0.6f;
    }

    @Override
    protected Item getDropItem() {
        return RangesTrains.ENGINE_CART_ITEM.get();
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only players can ride.
        return passenger instanceof Player && super.canAddPassenger(passenger);
    }

    @Override
    protected boolean couldAcceptPassenger() {
        return true;
    }

    @Override
    public Type getMinecartType() {
        return Type.RIDEABLE;
    }

    @Override
    public BlockState getDefaultDisplayBlockState() {
        // Shows lit only while running with fuel left.
        return Blocks.FURNACE.defaultBlockState()
                .setValue(FurnaceBlock.FACING, Direction.NORTH)
                .setValue(FurnaceBlock.LIT, isRunning() && getFuelTicks() > 0);
    }

    @Override
    public int getDefaultDisplayOffset() {
        return 8;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Returns PASS rather than opening the menu when a wrench is held.
        if (player.getItemInHand(hand).is(RangesTrains.WRENCH.get())) return InteractionResult.PASS;
        if (!level().isClientSide && player instanceof ServerPlayer sp) sp.openMenu(this);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.rangestrains.engine_cart");
    }

    @Override
    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
        // Writes the entity id for building the menu on the client side.
        buffer.writeVarInt(getId());
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory playerInventory) {
        return new EngineCartMenu(containerId, playerInventory, this);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Running", isRunning());
        tag.putBoolean("Reversed", isReversed());
        tag.putInt("FuelTicks", getFuelTicks());
        tag.putDouble("HeadingX", headingX);
        tag.putDouble("HeadingZ", headingZ);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Sets the synced data directly instead of calling setRunning, so loading does not clear
        // the path, stop motion or start a station ignore.
        entityData.set(RUNNING, tag.getBoolean("Running"));
        entityData.set(REVERSED, tag.getBoolean("Reversed"));
        entityData.set(FUEL, tag.getInt("FuelTicks"));
        headingX = tag.getDouble("HeadingX");
        // A missing HeadingZ gives 1, matching the field default; a missing HeadingX reads as 0.
        headingZ = tag.contains("HeadingZ") ? tag.getDouble("HeadingZ") : 1;
    }
}
