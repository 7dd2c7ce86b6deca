/*
 * Runs a track-laying cart on the server. Each time the cart reaches a rail it has not yet
 * prepared, prepareForMovement readies the next rail ahead along a locked horizontal heading. It
 * either follows and reshapes an existing connected rail, carries out a queued left or right turn,
 * or drills a square tunnel, fills gaps below with bridge blocks, lays a rail from the attached
 * carts and sometimes a torch. Below or above the target Y it slopes one block after every
 * forwardPerDrop flat rails, or it follows the terrain instead. Protected claims make the cart
 * reverse, and denied break or place checks pause it. Settings and status are synched entity data
 * and are saved to and loaded from NBT.
 */
package com.zalletec.rangestrains.entity;

import com.mojang.authlib.GameProfile;
import com.zalletec.rangestrains.Config;
import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.menu.TrackLayerCartMenu;
import com.zalletec.rangestrains.train.EconomyClaimBridge;
import com.zalletec.rangestrains.train.SettlementClaimBridge;
import com.zalletec.rangestrains.train.TrainCoupling;
import com.zalletec.rangestrains.train.TrainInventory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

public class TrackLayerCartEntity extends EngineCartEntity {
    /**
     * Settings, work status, the drill-upgrade flag and the queued turn are synched entity data,
     * so clients receive them. Their defaults are defined in defineSynchedData and repeated in
     * readAdditionalSaveData for tags that lack a key.
     */
    private static final EntityDataAccessor<Integer> TARGET_Y =
            SynchedEntityData.defineId(TrackLayerCartEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FORWARD_PER_DROP =
            SynchedEntityData.defineId(TrackLayerCartEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TORCH_SPACING =
            SynchedEntityData.defineId(TrackLayerCartEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BRIDGE_WIDTH =
            SynchedEntityData.defineId(TrackLayerCartEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DRILL_DELAY_TICKS =
            SynchedEntityData.defineId(TrackLayerCartEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FOLLOW_TERRAIN =
            SynchedEntityData.defineId(TrackLayerCartEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> STATUS =
            SynchedEntityData.defineId(TrackLayerCartEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DRILL_5X5 =
            SynchedEntityData.defineId(TrackLayerCartEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The queued turn is cleared only after a corner rail has actually been placed in
     * prepareForMovement. A failed or paused turn stays queued.
     */
    private static final EntityDataAccessor<Integer> PENDING_TURN =
            SynchedEntityData.defineId(TrackLayerCartEntity.class, EntityDataSerializers.INT);

    /**
     * Packed BlockPos of the rail whose next step has already been prepared, so prepareForMovement
     * skips repeat work while the cart stays on that rail. Long.MIN_VALUE means nothing is
     * prepared. It is reset on start, on reversal and on target or grade changes so the current
     * rail is planned again.
     */
    private long lastPreparedRail = Long.MIN_VALUE;
    /**
     * Flat rails laid since the last slope while off the target Y. Once it reaches forwardPerDrop,
     * planForwardStep slopes the next rail. For example, with forwardPerDrop 3 and the cart at Y
     * 30 with target 18, three flat steps bring it to 3 and the fourth step descends, resetting it
     * to 0.
     */
    private int forwardSinceDrop;
    /**
     * Rails placed since the last torch. maybePlaceTorch compares it with the torch spacing and
     * zeroes it only when a torch is actually placed.
     */
    private int railsSinceTorch;
    /**
     * Game time before which drilling is refused. drillReady reads it and armDrillDelay sets it
     * after any block was mined.
     */
    private long nextDrillAllowedTick;
    /**
     * Last rail position and exact coordinates where the cart snapped onto a rail centreline. tick
     * uses them to put a stopped cart that fell off the rails back in place.
     */
    private long lastSafeRail = Long.MIN_VALUE;
    private double lastSafeX;
    private double lastSafeY;
    private double lastSafeZ;
    /**
     * Horizontal heading the route is locked to. It stays fixed while building, so the cart does
     * not follow curves formed by neighbouring rails. It changes only on a queued turn, inside
     * protected claims, or when it is null or vertical.
     */
    private Direction constructionHeading;
    /**
     * Player whose UUID is used for claim checks. When it is null, UNOWNED_MACHINE_UUID acts
     * instead. The name feeds the fake player profile used when the owner is offline.
     */
    private UUID claimOwner;
    private String claimOwnerName = "RangesTrains";

    /**
     * Name-based UUID derived from a fixed string, so every unowned track layer uses the same
     * identity across restarts.
     */
    private static final UUID UNOWNED_MACHINE_UUID =
            UUID.nameUUIDFromBytes("rangestrains:unowned_track_layer".getBytes(StandardCharsets.UTF_8));

    public TrackLayerCartEntity(EntityType<? extends TrackLayerCartEntity> entityType, Level level) {
        super(entityType, level);
        this.setCurrentCartSpeedCapOnRail(0.32F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_Y, 18);
        builder.define(FORWARD_PER_DROP, 3);
        builder.define(TORCH_SPACING, 8);
        builder.define(BRIDGE_WIDTH, 3);
        builder.define(DRILL_DELAY_TICKS, 0);
        builder.define(FOLLOW_TERRAIN, false);
        builder.define(STATUS, "Ready");
        builder.define(DRILL_5X5, false);
        builder.define(PENDING_TURN, 0);
    }

    @Override
    public int getContainerSize() {
        // This class reads only slot 3, the drill upgrade, and slot 4, the bridge template, of the
        // five slots.
        return 5;
    }

    @Override
    public void tick() {
        // Server-side rail recovery. A successful snap records the current rail and coordinates as
        // the safe point. A cart that is not snapped and not running is moved back to the safe
        // point only if a rail still exists there, and its motion is zeroed.
        if (!this.level().isClientSide) {
            if (TrainCoupling.snapCartToRailCenterline(this)) {
                BlockPos safe = railPosition();
                this.lastSafeRail = safe.asLong();
                this.lastSafeX = this.getX();
                this.lastSafeY = this.getY();
                this.lastSafeZ = this.getZ();
            } else if (!this.isRunning() && this.lastSafeRail != Long.MIN_VALUE) {
                BlockPos safe = BlockPos.of(this.lastSafeRail);
                if (BaseRailBlock.isRail(this.level().getBlockState(safe))) {
                    this.setPos(this.lastSafeX, this.lastSafeY, this.lastSafeZ);
                    this.setDeltaMovement(0.0D, 0.0D, 0.0D);
                }
            }
        }

        // Preparation happens before super.tick, so the next rail exists before the cart moves
        // this tick. Reverse running skips it, and a false result halts the train.
        if (!this.level().isClientSide && this.isRunning() && !this.isReversed() && !this.prepareForMovement()) {
            this.stopTrainMotion();
        }
        super.tick();
        if (!this.level().isClientSide) {
            // Copies the slot-3 upgrade state into DRILL_5X5 only when it differs, so clients can
            // answer has5x5Drill without the server inventory.
            boolean upgraded = this.getItem(3).is(RangesTrains.DRILL_5X5_UPGRADE.get());
            if (this.entityData.get(DRILL_5X5) != upgraded) this.entityData.set(DRILL_5X5, upgraded);
        }
    }

    public int getTargetY() { return this.entityData.get(TARGET_Y); }
    public int getForwardPerDrop() { return this.entityData.get(FORWARD_PER_DROP); }
    public int getTorchSpacing() { return this.entityData.get(TORCH_SPACING); }
    public int getBridgeWidth() { return this.entityData.get(BRIDGE_WIDTH); }
    /**
     * The delay always comes from config. On the server the synched copy is refreshed as a side
     * effect whenever it is out of date.
     */
    public int getDrillDelayTicks() {
        int configured = Config.trackLayerDrillDelayTicks();
        if (!this.level().isClientSide && this.entityData.get(DRILL_DELAY_TICKS) != configured) {
            this.entityData.set(DRILL_DELAY_TICKS, configured);
        }
        return configured;
    }
    /**
     * Twenty ticks per second. For example, 30 ticks gives 1.5 seconds.
     */
    public double getDrillDelaySeconds() { return getDrillDelayTicks() / 20.0D; }
    public boolean isFollowTerrain() { return this.entityData.get(FOLLOW_TERRAIN); }
    public ItemStack getBridgeTemplate() { return this.getItem(4); }

    /**
     * An empty template or an empty stack never matches. Otherwise the item and its data
     * components must both match.
     */
    public boolean isBridgeTemplate(ItemStack stack) {
        ItemStack template = getBridgeTemplate();
        return !template.isEmpty() && !stack.isEmpty() && ItemStack.isSameItemSameComponents(template, stack);
    }

    public String getWorkStatus() { return this.entityData.get(STATUS); }

    /**
     * The server reads the upgrade slot directly. The client relies on the flag that tick mirrors.
     */
    public boolean has5x5Drill() {
        if (!this.level().isClientSide) return this.getItem(3).is(RangesTrains.DRILL_5X5_UPGRADE.get());
        return this.entityData.get(DRILL_5X5);
    }

    /**
     * Tunnel width and height. prepareSegment halves it with integer division to get the side
     * radius, 1 for 3 and 2 for 5.
     */
    public int getDrillDiameter() { return has5x5Drill() ? 5 : 3; }

    /** -1 = left, 0 = none, 1 = right */
    public int getPendingTurn() { return this.entityData.get(PENDING_TURN); }
    /**
     * A later call overwrites an earlier queued turn. The turn is used only when no existing rail
     * continues the locked route ahead.
     */
    public void queueTurnLeft() { this.entityData.set(PENDING_TURN, -1); setStatus("Left turn queued"); }
    public void queueTurnRight() { this.entityData.set(PENDING_TURN, 1); setStatus("Right turn queued"); }

    /**
     * These shorter overloads keep the current values for every setting they do not take.
     */
    public void setTrackSettings(int targetY, int forwardPerDrop) {
        setTrackSettings(targetY, forwardPerDrop, getTorchSpacing(), getBridgeWidth(), getDrillDelayTicks(), isFollowTerrain());
    }

    public void setTrackSettings(int targetY, int forwardPerDrop, int torchSpacing) {
        setTrackSettings(targetY, forwardPerDrop, torchSpacing, getBridgeWidth(), getDrillDelayTicks(), isFollowTerrain());
    }

    public void setTrackSettings(int targetY, int forwardPerDrop, int torchSpacing, int bridgeWidth) {
        setTrackSettings(targetY, forwardPerDrop, torchSpacing, bridgeWidth, getDrillDelayTicks(), isFollowTerrain());
    }

    /**
     * Clamps each input before storing it. Target Y is kept inside the build range, so 500 with a
     * max build height of 320 becomes 319. Grade spacing is kept to 1..64, torch spacing to 0..128
     * (0 disables torches) and bridge width to 1..5. The drill delay is always the config value,
     * whatever argument is passed.
     */
    public void setTrackSettings(int targetY, int forwardPerDrop, int torchSpacing, int bridgeWidth,
                                 int drillDelayTicks, boolean followTerrain) {
        int minY = this.level().getMinBuildHeight();
        int maxY = this.level().getMaxBuildHeight() - 1;
        int clampedY = Math.max(minY, Math.min(maxY, targetY));
        int clampedSpacing = Math.max(1, Math.min(64, forwardPerDrop));
        int clampedTorchSpacing = Math.max(0, Math.min(128, torchSpacing));
        int clampedBridgeWidth = Math.max(1, Math.min(5, bridgeWidth));
        int clampedDrillDelay = Config.trackLayerDrillDelayTicks();
        boolean targetChanged = clampedY != getTargetY();
        boolean gradeSpacingChanged = clampedSpacing != getForwardPerDrop();
        boolean changed = targetChanged || gradeSpacingChanged
                || clampedTorchSpacing != getTorchSpacing()
                || clampedBridgeWidth != getBridgeWidth()
                || clampedDrillDelay != getDrillDelayTicks()
                || followTerrain != isFollowTerrain();
        this.entityData.set(TARGET_Y, clampedY);
        this.entityData.set(FORWARD_PER_DROP, clampedSpacing);
        this.entityData.set(TORCH_SPACING, clampedTorchSpacing);
        this.entityData.set(BRIDGE_WIDTH, clampedBridgeWidth);
        this.entityData.set(DRILL_DELAY_TICKS, clampedDrillDelay);
        this.entityData.set(FOLLOW_TERRAIN, followTerrain);
        // Status is updated only when some value really changed. Changing the target or the grade
        // sets forwardSinceDrop to the full spacing, so the next planned step may slope at once.
        // It also clears lastPreparedRail so the current rail is planned again under the new
        // settings.
        if (changed) {
            if (targetChanged || gradeSpacingChanged) {
                this.forwardSinceDrop = clampedSpacing;
                this.lastPreparedRail = Long.MIN_VALUE;
            }
            setStatus(followTerrain ? "Settings applied: terrain follow" : "Settings applied");
        }
    }

    @Override
    public void setRunning(boolean running, Player player) {
        // The first player who starts or stops an unowned cart becomes its claim owner.
        if (player != null && this.claimOwner == null) setClaimOwner(player);
        super.setRunning(running, player);
        if (running) {
            // super.setRunning may refuse to start, so the reset and the forward heading lock run
            // only if the cart really is running.
            if (this.isRunning()) {
                this.lastPreparedRail = Long.MIN_VALUE;
                if (!this.isReversed()) this.constructionHeading = TrainCoupling.forwardDirectionForEngine(this);
                setStatus("Running");
            }
        } else {
            setStatus("Stopped");
        }
    }

    /**
     * Returns false to hold the train. It returns true when motion may proceed, including right
     * after switching to reverse. The checks run in a fixed order: rail contact, reverse, existing
     * rail through a protected claim, protected current rail, already prepared, existing route
     * ahead, queued turn, then a new slope or flat segment.
     */
    @Override
    protected boolean prepareForMovement() {
        if (!(this.level() instanceof ServerLevel level)) return true;
        if (!TrainCoupling.snapCartToRailCenterline(this)) {
            setStatus("Paused: track layer must be on rails");
            return false;
        }
        if (this.isReversed()) { setStatus("Running: reverse"); return true; }

        BlockPos currentRail = this.railPosition();
        // Inside or next to a protected claim the cart may only ride an existing connected rail.
        // It marks the rail prepared without changing any blocks.
        BlockPos protectedRailAhead = protectedExistingRailAhead(level, currentRail);
        if (protectedRailAhead != null) {
            this.lastPreparedRail = currentRail.asLong();
            setStatus("Running: existing rail through protected claim");
            return true;
        }
        // A protected current rail with no connected rail ahead cannot be extended, so the cart
        // turns back.
        if (isAutomationClaim(level, currentRail)) return reverseFromProtectedBoundary(currentRail);
        if (currentRail.asLong() == this.lastPreparedRail) return true;

        Direction fallback = TrainCoupling.forwardDirectionForEngine(this);
        Direction travel = lockedConstructionHeading(fallback);
        this.setTravelDirection(travel);
        // An existing rail that continues the locked route sets the slope from its height. One
        // block lower means a descent and one block higher an ascent. Otherwise a fresh step is
        // planned, and its target cell may already hold an unconnected rail.
        BlockPos existingAhead = existingLockedRouteRailAhead(level, currentRail, travel);
        PlannedStep planned;
        if (existingAhead != null) {
            planned = new PlannedStep(existingAhead,
                    existingAhead.getY() < currentRail.getY(),
                    existingAhead.getY() > currentRail.getY());
        } else {
            planned = planForwardStep(level, currentRail, travel);
            existingAhead = planned.nextRail();
        }
        // Any rail already at the target cell is reshaped to fit the route instead of being
        // rebuilt.
        if (BaseRailBlock.isRail(level.getBlockState(existingAhead))) {
            if (!ensureExistingRouteShape(level, currentRail, existingAhead, travel, planned.descend(), planned.ascend())) {
                // A reshape refused at a protected claim reverses the cart. Other failures have
                // already set a pause status or paused for a claim.
                if (isAutomationClaim(level, currentRail) || isAutomationClaim(level, existingAhead))
                    return reverseFromProtectedBoundary(existingAhead);
                return false;
            }
            if (has5x5Drill() && !isAutomationClaim(level, existingAhead)
                    && !widenExistingTunnel(level, existingAhead, travel)) return false;
            this.lastPreparedRail = currentRail.asLong();
            // After a flat step off the target Y the counter is set to the full spacing, so the
            // next newly planned step can slope immediately. A flat step at target Y or any slope
            // resets it to 0.
            this.forwardSinceDrop = !planned.descend() && !planned.ascend()
                    ? (currentRail.getY() == getTargetY() ? 0 : getForwardPerDrop()) : 0;
            setStatus("Running: following locked route");
            return true;
        }

        // A queued turn is reached only when no rail already continues the route ahead.
        int turn = getPendingTurn();
        if (turn != 0) {
            Direction newTravel = turn < 0
                    ? travel.getCounterClockWise()
                    : travel.getClockWise();
            BlockState currentState = level.getBlockState(currentRail);
            if (!BaseRailBlock.isRail(currentState)) {
                setStatus("Paused: cannot turn without rail under track layer");
                return false;
            }
            BaseRailBlock currentRailBlock = (BaseRailBlock) currentState.getBlock();
            // The corner joins the side the cart came from with the new heading. For example,
            // travelling NORTH with a left turn gives newTravel WEST, and cornerFor(SOUTH, WEST)
            // returns SOUTH_WEST.
            RailShape corner = cornerFor(travel.getOpposite(), newTravel);
            BlockState turnedState;
            // setValue throws when the rail's shape property does not include the corner value, so
            // such rails pause instead.
            try {
                turnedState = currentState.setValue(currentRailBlock.getShapeProperty(), corner);
            } catch (IllegalArgumentException ignored) {
                setStatus("Paused: this rail type cannot make a corner");
                return false;
            }
            BlockPos nextRail = currentRail.relative(newTravel);
            // Claims are checked and the next rail is built first. The current rail becomes a
            // corner only after prepareSegment succeeds without reversing, so a failure leaves the
            // existing rail unchanged.
            if (isAutomationClaim(level, currentRail) || isAutomationClaim(level, nextRail))
                return reverseFromProtectedBoundary(currentRail);
            if (!claimAllowsReplace(level, currentRail)) return false;
            if (!prepareSegment(level, nextRail, newTravel, false)) return false;
            if (this.isReversed()) return true;
            level.setBlockAndUpdate(currentRail, turnedState);
            this.entityData.set(PENDING_TURN, 0);
            this.constructionHeading = newTravel;
            this.setTravelDirection(newTravel);
            this.lastPreparedRail = currentRail.asLong();
            this.forwardSinceDrop = 0;
            setStatus(turn < 0 ? "Running: turning left" : "Running: turning right");
            return true;
        }

        boolean descend = planned.descend();
        boolean ascend = planned.ascend();
        BlockPos nextRail = planned.nextRail();

        // For a climb, the rail under the cart is tilted up toward travel and the next rail is
        // laid flat one block higher. As with turns, the next rail is prepared before the current
        // one is reshaped.
        if (ascend) {
            BlockState currentState = level.getBlockState(currentRail);
            if (!BaseRailBlock.isRail(currentState)) {
                setStatus("Paused: cannot climb without rail under track layer");
                return false;
            }
            BaseRailBlock currentRailBlock = (BaseRailBlock) currentState.getBlock();
            BlockState ascendingCurrent;
            try {
                ascendingCurrent = currentState.setValue(currentRailBlock.getShapeProperty(), ascendingToward(travel));
            } catch (IllegalArgumentException ignored) {
                setStatus("Paused: this rail type cannot climb");
                return false;
            }
            if (isAutomationClaim(level, currentRail) || isAutomationClaim(level, nextRail))
                return reverseFromProtectedBoundary(nextRail);
            if (!claimAllowsReplace(level, currentRail)) return false;
            if (!prepareSegment(level, nextRail, travel, false)) return false;
            if (this.isReversed()) return true;
            level.setBlockAndUpdate(currentRail, ascendingCurrent);
        } else if (!prepareSegment(level, nextRail, travel, descend)) {
            return false;
        }
        // prepareSegment can return true after switching to reverse at a claim boundary. In that
        // case the rail is not marked prepared and the counters are not advanced.
        if (this.isReversed()) return true;

        this.lastPreparedRail = currentRail.asLong();
        if (!descend && !ascend) {
            if (currentRail.getY() != getTargetY()) {
                this.forwardSinceDrop++;
            } else {
                this.forwardSinceDrop = 0;
            }
        } else {
            this.forwardSinceDrop = 0;
        }
        // The status shows the mode: terrain following, heading down or up toward the target, or
        // laying at target depth.
        if (isFollowTerrain()) {
            setStatus("Running: following terrain at Y " + nextRail.getY());
        } else if (currentRail.getY() > getTargetY()) {
            setStatus("Running: descending toward Y " + getTargetY());
        } else if (currentRail.getY() < getTargetY()) {
            setStatus("Running: ascending toward Y " + getTargetY());
        } else {
            setStatus("Running: laying " + getDrillDiameter() + "x" + getDrillDiameter() + " at Y " + nextRail.getY());
        }
        return true;
    }

    /**
     * Near protected claims the cart follows the direction the rail itself gives and adopts it as
     * the new heading. Elsewhere, forward travel uses the locked heading whenever one is set.
     */
    @Override
    protected Direction poweredTravelDirection(BlockPos railPos) {
        if (!this.isReversed() && this.level() instanceof ServerLevel level) {
            BlockPos connected = existingConnectedRailAhead(railPos, this.getTravelDirection());
            if (isAutomationClaim(level, railPos) || connected != null && isAutomationClaim(level, connected)) {
                Direction actual = super.poweredTravelDirection(railPos);
                this.constructionHeading = actual;
                return actual;
            }
        }
        if (!this.isReversed() && this.constructionHeading != null) {
            return this.constructionHeading;
        }
        return super.poweredTravelDirection(railPos);
    }

    /**
     * Returns the connected rail ahead only when it or the current rail lies in an automation
     * claim. In all other cases it returns null.
     */
    private BlockPos protectedExistingRailAhead(ServerLevel level, BlockPos currentRail) {
        BlockPos connected = existingConnectedRailAhead(currentRail, this.getTravelDirection());
        if (connected == null) return null;
        if (!isAutomationClaim(level, currentRail) && !isAutomationClaim(level, connected)) return null;
        return connected;
    }

    /**
     * Sets the heading from the fallback when there is none or when it is vertical. Otherwise the
     * existing heading is kept.
     */
    private Direction lockedConstructionHeading(Direction fallback) {
        if (this.constructionHeading == null || this.constructionHeading.getAxis().isVertical())
            this.constructionHeading = fallback;
        return this.constructionHeading;
    }

    /**
     * Target cell for the next rail, with at most one of descend and ascend set.
     */
    private record PlannedStep(BlockPos nextRail, boolean descend, boolean ascend) {}

    /**
     * With terrain following, the slope comes from terrainStep. Otherwise the cart slopes toward
     * the target Y only after enough flat rails. For example, at Y 25 with target 18, spacing 3
     * and forwardSinceDrop 3, the step descends and nextRail is one block lower.
     */
    private PlannedStep planForwardStep(ServerLevel level, BlockPos currentRail, Direction travel) {
        BlockPos nextRail = currentRail.relative(travel);
        boolean descend;
        boolean ascend;
        if (isFollowTerrain()) {
            int terrainStep = terrainStep(level, currentRail, travel);
            descend = terrainStep < 0; ascend = terrainStep > 0;
        } else {
            descend = currentRail.getY() > getTargetY() && this.forwardSinceDrop >= getForwardPerDrop();
            ascend = currentRail.getY() < getTargetY() && this.forwardSinceDrop >= getForwardPerDrop();
        }
        if (descend) nextRail = nextRail.below();
        else if (ascend) nextRail = nextRail.above();
        return new PlannedStep(nextRail, descend, ascend);
    }

    /**
     * The current rail must open toward the travel direction. Candidates directly ahead, one block
     * up and one block down are tried in that order. The first rail whose shape opens back toward
     * the cart is returned, otherwise null.
     */
    private BlockPos existingLockedRouteRailAhead(ServerLevel level, BlockPos currentRail, Direction travel) {
        BlockState currentState = level.getBlockState(currentRail);
        if (!(currentState.getBlock() instanceof BaseRailBlock currentBlock)) return null;
        RailShape currentShape = currentBlock.getRailDirection(currentState, level, currentRail, this);
        if (!railConnections(currentShape).contains(travel)) return null;
        BlockPos forward = currentRail.relative(travel);
        for (BlockPos candidate : new BlockPos[]{forward, forward.above(), forward.below()}) {
            BlockState state = level.getBlockState(candidate);
            if (!(state.getBlock() instanceof BaseRailBlock rail)) continue;
            RailShape shape = rail.getRailDirection(state, level, candidate, this);
            if (railConnections(shape).contains(travel.getOpposite())) return candidate;
        }
        return null;
    }

    /**
     * Collects the current rail, the route rail ahead and the connected rail behind.
     * prepareSegment never mines these when they fall inside the drill box.
     */
    private Set<BlockPos> protectedRouteRails(ServerLevel level, Direction travel) {
        Set<BlockPos> protectedRails = new HashSet<>();
        BlockPos current = railPosition();
        if (BaseRailBlock.isRail(level.getBlockState(current))) protectedRails.add(current.immutable());
        BlockPos ahead = existingLockedRouteRailAhead(level, current, travel);
        if (ahead != null) protectedRails.add(ahead.immutable());
        BlockPos behind = existingConnectedRailAhead(current, travel.getOpposite());
        if (behind != null && BaseRailBlock.isRail(level.getBlockState(behind))) protectedRails.add(behind.immutable());
        return protectedRails;
    }

    /**
     * A climb tilts the current rail up toward travel. A current rail already sloping up behind
     * the cart keeps that slope. Anything else becomes straight. The next rail is straight, or
     * sloped back toward the cart on a descent. The current rail is checked again at the end
     * because updating the next rail's block can change its neighbour's shape.
     */
    private boolean ensureExistingRouteShape(ServerLevel level, BlockPos currentRail, BlockPos nextRail,
                                             Direction travel, boolean descend, boolean ascend) {
        BlockState currentState = level.getBlockState(currentRail);
        RailShape currentShape = currentState.getBlock() instanceof BaseRailBlock currentBlock
                ? currentBlock.getRailDirection(currentState, level, currentRail, this) : null;
        // The lower rail of a descent keeps its slope up to the higher rail behind it.
        RailShape wantedCurrent = ascend ? ascendingToward(travel)
                : currentShape == ascendingToward(travel.getOpposite()) ? currentShape : straightFor(travel);
        RailShape wantedNext = descend ? ascendingToward(travel.getOpposite()) : straightFor(travel);
        if (!ensureRailShape(level, currentRail, wantedCurrent)) return false;
        if (!ensureRailShape(level, nextRail, wantedNext)) return false;
        return ensureRailShape(level, currentRail, wantedCurrent);
    }

    /**
     * Compares the shape the rail reports for this position, not just the raw state property.
     * Returns false when the cell is not a rail, is in an automation claim, cannot take the shape,
     * or the claim denies replacing it.
     */
    private boolean ensureRailShape(ServerLevel level, BlockPos pos, RailShape wanted) {
        BlockState state = level.getBlockState(pos);
        if (!BaseRailBlock.isRail(state)) return false;
        BaseRailBlock rail = (BaseRailBlock) state.getBlock();
        RailShape actual = rail.getRailDirection(state, level, pos, this);
        if (actual == wanted) return true;
        if (isAutomationClaim(level, pos)) return false;
        if (!rail.isValidRailShape(wanted)) {
            setStatus("Paused: existing rail conflicts with locked route at " + shortPos(pos));
            return false;
        }
        BlockState reshaped;
        try {
            reshaped = state.setValue(rail.getShapeProperty(), wanted);
        } catch (IllegalArgumentException ignored) {
            setStatus("Paused: existing rail cannot match locked route at " + shortPos(pos));
            return false;
        }
        if (!claimAllowsReplace(level, pos)) return false;
        level.setBlockAndUpdate(pos, reshaped);
        return true;
    }

    /**
     * Returns 1 to climb, -1 to descend and 0 to stay level. It climbs when the cell ahead is a
     * sturdy non-rail solid with open space or a rail above it. It stays level on a sturdy floor
     * or when liquid is at or below the cell ahead. It descends when the cell below the cell ahead
     * is open and free of liquid and has sturdy ground under it. lowerRail is the same cell as
     * support.
     */
    private int terrainStep(ServerLevel level, BlockPos currentRail, Direction travel) {
        BlockPos forward = currentRail.relative(travel);
        BlockState atLevel = level.getBlockState(forward);
        BlockState above = level.getBlockState(forward.above());
        if (!atLevel.isAir() && !atLevel.canBeReplaced() && !BaseRailBlock.isRail(atLevel)
                && (above.isAir() || above.canBeReplaced() || BaseRailBlock.isRail(above))
                && level.getBlockState(forward).isFaceSturdy(level, forward, Direction.UP)) return 1;
        BlockPos support = forward.below();
        if (level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) return 0;
        if (!level.getFluidState(support).isEmpty() || !level.getFluidState(forward).isEmpty()) return 0;
        BlockPos lowerRail = forward.below();
        BlockPos lowerSupport = lowerRail.below();
        BlockState lowerSpace = level.getBlockState(lowerRail);
        if (level.getFluidState(lowerRail).isEmpty()
                && (lowerSpace.isAir() || lowerSpace.canBeReplaced() || BaseRailBlock.isRail(lowerSpace))
                && level.getBlockState(lowerSupport).isFaceSturdy(level, lowerSupport, Direction.UP)) return -1;
        return 0;
    }

    /**
     * Picks the dominant horizontal axis between two positions, and Z wins ties. For example, dx 2
     * and dz -2 gives NORTH, and equal positions give the fallback.
     */
    private static Direction horizontalDirection(BlockPos from, BlockPos to, Direction fallback) {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        if (Math.abs(dx) > Math.abs(dz) && dx != 0) return dx > 0 ? Direction.EAST : Direction.WEST;
        if (dz != 0) return dz > 0 ? Direction.SOUTH : Direction.NORTH;
        return fallback;
    }

    /**
     * Order of the two directions does not matter. Every pair not matched above, including
     * non-perpendicular ones, yields SOUTH_WEST.
     */
    private static RailShape cornerFor(Direction a, Direction b) {
        if ((a == Direction.NORTH && b == Direction.EAST) || (a == Direction.EAST && b == Direction.NORTH)) return RailShape.NORTH_EAST;
        if ((a == Direction.NORTH && b == Direction.WEST) || (a == Direction.WEST && b == Direction.NORTH)) return RailShape.NORTH_WEST;
        if ((a == Direction.SOUTH && b == Direction.EAST) || (a == Direction.EAST && b == Direction.SOUTH)) return RailShape.SOUTH_EAST;
        return RailShape.SOUTH_WEST;
    }

    /**
     * Widens an already built tunnel to 5 wide and 5 tall around the rail. Only the outer ring is
     * mined: the two outer columns and the top two rows. A scan pass checks every cell and the
     * liquid path, then the drill delay and chest space, before any block is broken. Drops are
     * estimated and produced with an iron pickaxe.
     */
    private boolean widenExistingTunnel(ServerLevel level, BlockPos railPos, Direction travel) {
        Direction side = travel.getClockWise();
        Set<BlockPos> full = new HashSet<>(); Set<BlockPos> outerRing = new HashSet<>();
        for (int width = -2; width <= 2; width++) { BlockPos column = railPos.relative(side, width);
            for (int height = 0; height < 5; height++) { BlockPos pos = column.above(height); full.add(pos);
                if (Math.abs(width) >= 2 || height >= 3) outerRing.add(pos); } }
        Set<BlockPos> protectedFromLiquid = new HashSet<>(); Set<BlockPos> willBeOpen = new HashSet<>();
        Set<BlockPos> liquidCells = new HashSet<>(); List<net.minecraft.world.item.ItemStack> expectedDrops = new ArrayList<>();
        boolean requiresMining = false;
        for (BlockPos pos : full) { BlockState state = level.getBlockState(pos);
            if (!level.getFluidState(pos).isEmpty()) { liquidCells.add(pos); willBeOpen.add(pos); continue; }
            if (state.isAir() || BaseRailBlock.isRail(state)) { willBeOpen.add(pos); continue; }
            if (!outerRing.contains(pos)) continue;
            // Solid ring blocks that touch liquid, or hold up a falling-block column next to
            // liquid, are left standing as walls.
            if (wouldExposeLiquid(level, pos) || wouldDestabilizeLiquidRoof(level, pos)) { protectedFromLiquid.add(pos); continue; }
            if (state.getDestroySpeed(level, pos) < 0.0F) { setStatus("Paused: unbreakable block while widening at " + shortPos(pos)); return false; }
            if (level.getBlockEntity(pos) != null) { setStatus("Paused: block entity while widening at " + shortPos(pos)); return false; }
            // Claimed cells are skipped silently. Unclaimed cells still go through the owner's
            // break permission, which pauses on deny.
            if (isAutomationClaim(level, pos)) continue;
            if (!claimAllowsBreak(level, pos)) return false;
            willBeOpen.add(pos); requiresMining = true;
            expectedDrops.addAll(Block.getDrops(state, level, pos, null, this, new ItemStack(Items.IRON_PICKAXE))); }
        // No extra cells count as future bridge solids here, because widening places no bridge
        // blocks.
        if (liquidCanReachTrack(level, full, willBeOpen, liquidCells, railPos, Collections.emptySet())) {
            setStatus("Paused: liquid would enter widened tunnel"); return false; }
        if (requiresMining && !drillReady(level)) return false;
        if (!expectedDrops.isEmpty() && !TrainInventory.canFitAll(this, expectedDrops)) { setStatus("Paused: attached chest carts are full or missing"); return false; }
        // The break pass re-reads each block and skips liquid-guarded walls, liquid, air, rails
        // and claimed cells. Drops go into chest carts, and whatever does not fit is dropped in
        // the world at that block.
        for (BlockPos pos : outerRing) { if (protectedFromLiquid.contains(pos) || !level.getFluidState(pos).isEmpty()) continue;
            BlockState state = level.getBlockState(pos); if (state.isAir() || BaseRailBlock.isRail(state) || isAutomationClaim(level, pos)) continue;
            List<net.minecraft.world.item.ItemStack> drops = Block.getDrops(state, level, pos, null, this, new ItemStack(Items.IRON_PICKAXE));
            level.destroyBlock(pos, false, this); for (net.minecraft.world.item.ItemStack drop : drops) {
                net.minecraft.world.item.ItemStack remaining = TrainInventory.insertIntoChests(this, drop); if (!remaining.isEmpty()) Block.popResource(level, pos, remaining); } }
        if (requiresMining) armDrillDelay(level);
        return true;
    }

    /**
     * Returns true at once if a rail already occupies the target. The drill box is diameter blocks
     * wide, centred on the rail, and diameter blocks tall from rail level up. Every check and
     * reservation runs before the world is changed. Each failure after items are taken puts those
     * items back.
     */
    private boolean prepareSegment(ServerLevel level, BlockPos railPos, Direction travel, boolean descend) {
        if (BaseRailBlock.isRail(level.getBlockState(railPos))) return true;
        Direction side = travel.getClockWise(); int diameter = getDrillDiameter(); int radius = diameter / 2;
        Set<BlockPos> drill = new HashSet<>();
        for (int width = -radius; width <= radius; width++) { BlockPos column = railPos.relative(side, width);
            for (int height = 0; height < diameter; height++) drill.add(column.above(height)); }
        Set<BlockPos> protectedRouteRails = protectedRouteRails(level, travel);
        List<BlockPos> bridgePositions = new ArrayList<>(); int bridgeWidth = getBridgeWidth();
        // Bridge supports sit under the rail row, from -leftExtent to rightExtent to the side.
        // Width 3 covers -1..1, width 4 covers -2..1 and width 2 covers -1..0. Only air or
        // replaceable cells there are filled.
        int leftExtent = bridgeWidth / 2; int rightExtent = (bridgeWidth - 1) / 2;
        for (int offset = -leftExtent; offset <= rightExtent; offset++) {
            BlockPos support = railPos.relative(side, offset).below(); BlockState state = level.getBlockState(support);
            if (state.isAir() || state.canBeReplaced()) bridgePositions.add(support); }
        Set<BlockPos> futureBridgeSolids = new HashSet<>(bridgePositions);
        // Any claimed cell in the rail cell, the supports or the drill box turns the cart back
        // before anything is mined.
        if (isAutomationClaim(level, railPos)) return reverseFromProtectedBoundary(railPos);
        for (BlockPos pos : bridgePositions) if (isAutomationClaim(level, pos)) return reverseFromProtectedBoundary(pos);
        for (BlockPos pos : drill) if (isAutomationClaim(level, pos)) return reverseFromProtectedBoundary(pos);
        Set<BlockPos> protectedFromLiquid = new HashSet<>(); Set<BlockPos> willBeOpen = new HashSet<>();
        Set<BlockPos> liquidCells = new HashSet<>(); List<net.minecraft.world.item.ItemStack> expectedDrops = new ArrayList<>();
        boolean requiresMining = false;
        for (BlockPos pos : drill) { BlockState state = level.getBlockState(pos);
            // Route rails are treated as open so the tunnel keeps them. Liquid cells count as open
            // and are seeds for the liquid path search.
            if (BaseRailBlock.isRail(state) && protectedRouteRails.contains(pos)) { willBeOpen.add(pos); continue; }
            if (!level.getFluidState(pos).isEmpty()) { liquidCells.add(pos); willBeOpen.add(pos); continue; }
            if (state.isAir()) { willBeOpen.add(pos); continue; }
            if (wouldExposeLiquid(level, pos) || wouldDestabilizeLiquidRoof(level, pos)) { protectedFromLiquid.add(pos); continue; }
            if (state.getDestroySpeed(level, pos) < 0.0F) { setStatus("Paused: unbreakable block at " + shortPos(pos)); return false; }
            if (level.getBlockEntity(pos) != null) { setStatus("Paused: block entity at " + shortPos(pos)); return false; }
            if (!claimAllowsBreak(level, pos)) return false;
            willBeOpen.add(pos); requiresMining = true;
            expectedDrops.addAll(Block.getDrops(state, level, pos, null, this, new ItemStack(Items.DIAMOND_PICKAXE))); }
        if (liquidCanReachTrack(level, drill, willBeOpen, liquidCells, railPos, futureBridgeSolids)) {
            setStatus("Paused: liquid has an open path into the track tunnel"); return false; }
        // A liquid-guarded wall left standing in the rail cell or the cell above it would block
        // the cart, so the segment pauses.
        for (BlockPos protectedPos : protectedFromLiquid) if (isRequiredCenterClearance(protectedPos, railPos)) {
            setStatus("Paused: liquid-safe wall blocks the track path at " + shortPos(protectedPos)); return false; }
        if (requiresMining && !drillReady(level)) return false;
        if (!expectedDrops.isEmpty() && !TrainInventory.canFitAll(this, expectedDrops)) { setStatus("Paused: attached chest carts are full or missing"); return false; }
        // Because a rail at railPos already returned early, this reverses whenever there are
        // neither supply carts nor chest carts.
        if (TrainInventory.supplyCarts(this).isEmpty()
                && TrainInventory.chestCarts(this).isEmpty()
                && (!bridgePositions.isEmpty() || !BaseRailBlock.isRail(level.getBlockState(railPos)))) {
            this.setReversed(true); this.lastPreparedRail = Long.MIN_VALUE;
            setStatus("Reversing: no rail supply available"); return false;
        }

        ItemStack bridgeTemplate = getBridgeTemplate();
        if (!bridgePositions.isEmpty() && (bridgeTemplate.isEmpty() || !(bridgeTemplate.getItem() instanceof BlockItem))) {
            setStatus("Paused: select a Bridge Block in the UI");
            return false;
        }
        // Takes one matching bridge block per support position. If any is missing, all blocks
        // taken so far are returned and the cart pauses.
        List<ItemStack> reservedBridge = new ArrayList<>();
        for (int i = 0; i < bridgePositions.size(); i++) {
            ItemStack material = TrainInventory.takeOneMatching(this,
                    candidate -> ItemStack.isSameItemSameComponents(candidate, bridgeTemplate));
            if (material.isEmpty()) {
                for (ItemStack reserved : reservedBridge) TrainInventory.insertOperationalSupply(this, reserved);
                setStatus("Paused: need selected Bridge Block in the Supply Cart");
                return false;
            }
            reservedBridge.add(material);
        }
        TrainInventory.ExtractedRail reservedRail = TrainInventory.takeRail(this);
        if (reservedRail == null) {
            for (ItemStack reserved : reservedBridge) TrainInventory.insertOperationalSupply(this, reserved);
            this.setReversed(true);
            this.lastPreparedRail = Long.MIN_VALUE;
            setStatus("Reversing: out of rails");
            return false;
        }
        // A descending rail slopes up toward where the cart came from, so it meets the higher rail
        // behind.
        RailShape wantedShape = descend ? ascendingToward(travel.getOpposite()) : straightFor(travel);
        BaseRailBlock railBlock = reservedRail.railBlock();
        if (!railBlock.isValidRailShape(wantedShape)) {
            TrainInventory.insertOperationalSupply(this, reservedRail.stack());
            for (ItemStack reserved : reservedBridge) TrainInventory.insertOperationalSupply(this, reserved);
            setStatus("Paused: selected rail type cannot make required " + wantedShape.getSerializedName() + " shape");
            return false;
        }
        BlockState railState;
        try {
            railState = railBlock.defaultBlockState().setValue(railBlock.getShapeProperty(), wantedShape);
        } catch (IllegalArgumentException ignored) {
            TrainInventory.insertOperationalSupply(this, reservedRail.stack());
            for (ItemStack reserved : reservedBridge) TrainInventory.insertOperationalSupply(this, reserved);
            setStatus("Paused: selected rail type cannot use required " + wantedShape.getSerializedName() + " shape");
            return false;
        }
        // Reserve claims before mutating the world so a deny cannot consume an item or leave a partial gap.
        for (BlockPos pos : bridgePositions) if (!claimAllowsPlace(level, pos, true)) {
            TrainInventory.insertOperationalSupply(this, reservedRail.stack());
            for (ItemStack reserved : reservedBridge) TrainInventory.insertOperationalSupply(this, reserved);
            return false;
        }
        if (!claimAllowsPlace(level, railPos, true)) {
            TrainInventory.insertOperationalSupply(this, reservedRail.stack());
            for (ItemStack reserved : reservedBridge) TrainInventory.insertOperationalSupply(this, reserved);
            return false;
        }
        // Breaks every drill cell except liquid-guarded walls, liquid cells, route rails and air.
        // Drops are computed as if mined with a diamond pickaxe and go to chest carts first, with
        // any overflow dropped in the world at that block.
        for (BlockPos pos : drill) {
            if (protectedFromLiquid.contains(pos) || liquidCells.contains(pos) || protectedRouteRails.contains(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            List<net.minecraft.world.item.ItemStack> drops = Block.getDrops(state, level, pos, null, this, new ItemStack(Items.DIAMOND_PICKAXE));
            level.destroyBlock(pos, false, this);
            for (net.minecraft.world.item.ItemStack drop : drops) {
                net.minecraft.world.item.ItemStack remaining = TrainInventory.insertIntoChests(this, drop);
                if (!remaining.isEmpty()) Block.popResource(level, pos, remaining);
            }
        }
        if (requiresMining) armDrillDelay(level);
        // Each support gets the default state of the reserved item's block, in the same order the
        // items were taken.
        for (int i = 0; i < bridgePositions.size(); i++) {
            BlockPos pos = bridgePositions.get(i);
            ItemStack material = reservedBridge.get(i);
            if (material.getItem() instanceof BlockItem blockItem) {
                BlockState bridgeState = blockItem.getBlock().defaultBlockState();
                level.setBlockAndUpdate(pos, bridgeState);
            }
        }
        // The rail is placed after the supports so it has something below it. Only then does the
        // torch counter advance.
        level.setBlockAndUpdate(railPos, railState);
        maybePlaceTorch(level, railPos, travel); return true;
    }

    /**
     * Zero or negative delays never block. Otherwise the status shows the wait left; for example,
     * with nextDrillAllowedTick 1000 and game time 970 it shows "Drill delay 1.50s".
     */
    private boolean drillReady(ServerLevel level) {
        int delay = getDrillDelayTicks();
        if (delay <= 0 || level.getGameTime() >= this.nextDrillAllowedTick) return true;
        double seconds = (this.nextDrillAllowedTick - level.getGameTime()) / 20.0D;
        setStatus(String.format(Locale.ROOT, "Drill delay %.2fs", seconds)); return false;
    }

    /**
     * Called only after a pass that mined something, so moving through open space never starts the
     * delay.
     */
    private void armDrillDelay(ServerLevel level) { int delay = getDrillDelayTicks(); if (delay > 0) this.nextDrillAllowedTick = level.getGameTime() + delay; }

    /**
     * Counts each placed rail. When the count reaches the spacing, it tries one torch at rail
     * level on the cart's left. With spacing 8 the 8th rail tries first. A blocked cell or a
     * missing torch leaves the counter high so the next rail tries again. A torch that cannot
     * survive there or is denied by a claim is returned, and this check never pauses the cart.
     */
    private void maybePlaceTorch(ServerLevel level, BlockPos railPos, Direction travel) {
        int spacing = getTorchSpacing(); if (spacing <= 0) { this.railsSinceTorch = 0; return; }
        this.railsSinceTorch++; if (this.railsSinceTorch < spacing) return;
        BlockPos torchPos = railPos.relative(travel.getCounterClockWise()); BlockState occupied = level.getBlockState(torchPos);
        if (!occupied.isAir() && !occupied.canBeReplaced()) return;
        ItemStack torch = TrainInventory.takeOneMatching(this, TrainInventory::isTrackLayerTorch); if (torch.isEmpty()) return;
        boolean placed = false;
        if (torch.getItem() instanceof BlockItem blockItem) {
            BlockState torchState = blockItem.getBlock().defaultBlockState();
            if (torchState.canSurvive(level, torchPos) && claimAllowsPlace(level, torchPos, false)) {
            level.setBlockAndUpdate(torchPos, torchState); placed = true; }
        }
        if (placed) this.railsSinceTorch = 0; else TrainInventory.insertOperationalSupply(this, torch);
    }

    /**
     * Looks up through at most 64 falling blocks stacked on the block to be mined. It returns true
     * if any of them touches liquid, or if the first non-falling cell above the stack holds liquid
     * or has liquid on a horizontal side. With no falling block above, it returns false.
     */
    private static boolean wouldDestabilizeLiquidRoof(ServerLevel level, BlockPos support) {
        BlockPos cursor = support.above(); boolean sawFalling = false;
        for (int scanned = 0; scanned < 64; scanned++) { BlockState state = level.getBlockState(cursor);
            if (!(state.getBlock() instanceof FallingBlock)) break; sawFalling = true;
            if (wouldExposeLiquid(level, cursor)) return true; cursor = cursor.above(); }
        if (!sawFalling) return false; if (!level.getFluidState(cursor).isEmpty()) return true;
        for (Direction direction : Direction.Plane.HORIZONTAL) if (!level.getFluidState(cursor.relative(direction)).isEmpty()) return true;
        return false; }
    /**
     * True when any of the six neighbours holds fluid.
     */
    private static boolean wouldExposeLiquid(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.values()) if (!level.getFluidState(pos.relative(direction)).isEmpty()) return true; return false; }

    /**
     * Breadth-first search over cells that will be open after mining. It starts from liquid inside
     * the box and from open cells touching outside liquid. Outside neighbours that are in the box
     * or will become bridge solids are ignored. It returns true as soon as liquid can reach the
     * rail cell or the cell above it.
     */
    private static boolean liquidCanReachTrack(ServerLevel level, Set<BlockPos> drill, Set<BlockPos> willBeOpen, Set<BlockPos> liquidCells, BlockPos railPos, Set<BlockPos> futureBridgeSolids) {
        Queue<BlockPos> queue = new ArrayDeque<>(); Set<BlockPos> visited = new HashSet<>();
        for (BlockPos pos : liquidCells) { queue.add(pos); visited.add(pos); }
        for (BlockPos pos : willBeOpen) { if (liquidCells.contains(pos)) continue;
            for (Direction direction : Direction.values()) { BlockPos adjacent = pos.relative(direction);
                if (!drill.contains(adjacent) && !futureBridgeSolids.contains(adjacent) && !level.getFluidState(adjacent).isEmpty()) {
                    if (visited.add(pos)) queue.add(pos); break; } } }
        while (!queue.isEmpty()) { BlockPos pos = queue.remove(); if (isRequiredCenterClearance(pos, railPos)) return true;
            for (Direction direction : Direction.values()) { BlockPos next = pos.relative(direction);
                if (willBeOpen.contains(next) && visited.add(next)) queue.add(next); } }
        return false; }

    /**
     * The two cells the cart itself occupies: the rail and the space directly above it.
     */
    private static boolean isRequiredCenterClearance(BlockPos pos, BlockPos railPos) { return pos.equals(railPos) || pos.equals(railPos.above()); }
    private static RailShape straightFor(Direction direction) { return direction.getAxis() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH; }
    /**
     * Names the raised end of the slope. Vertical directions fall back to a flat NORTH_SOUTH
     * shape.
     */
    private static RailShape ascendingToward(Direction highSide) { return switch (highSide) {
        case NORTH -> RailShape.ASCENDING_NORTH; case SOUTH -> RailShape.ASCENDING_SOUTH; case EAST -> RailShape.ASCENDING_EAST;
        case WEST -> RailShape.ASCENDING_WEST; default -> RailShape.NORTH_SOUTH; }; }

    /**
     * Null players are ignored, so an existing owner is never cleared here.
     */
    public void setClaimOwner(Player player) { if (player == null) return; this.claimOwner = player.getUUID(); this.claimOwnerName = player.getGameProfile().getName(); }

    /**
     * Prefers the online owner. An offline owner is stood in for by a fake player with the owner's
     * UUID and stored name, and an unowned cart by a fake player with the fixed machine UUID. Fake
     * players are moved to the block centre before events fire.
     */
    private ServerPlayer claimActor(ServerLevel level, BlockPos pos) {
        if (this.claimOwner != null) { ServerPlayer online = level.getServer().getPlayerList().getPlayer(this.claimOwner);
            if (online != null) return online;
            String name = this.claimOwnerName == null || this.claimOwnerName.isBlank() ? "RangesTrainsOwner" : this.claimOwnerName;
            FakePlayer fake = FakePlayerFactory.get(level, new GameProfile(this.claimOwner, name));
            fake.setPos(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
            return fake;
        }
        FakePlayer fake = FakePlayerFactory.get(level, new GameProfile(UNOWNED_MACHINE_UUID, "RangesTrains"));
        fake.setPos(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        return fake;
    }

    /**
     * Cells in an economy claim, or where the settlement bridge blocks automation, count as
     * protected.
     */
    private boolean isAutomationClaim(ServerLevel level, BlockPos pos) {
        return EconomyClaimBridge.isClaimed(level, pos) || SettlementClaimBridge.blocksAutomation(level, pos);
    }
    /**
     * Returns true so the caller lets the now-reversed cart move away. It clears the prepared rail
     * so planning starts fresh.
     */
    private boolean reverseFromProtectedBoundary(BlockPos pos) { this.setReversed(true); this.lastPreparedRail = Long.MIN_VALUE; setStatus("Reversing: protected claim at " + shortPos(pos) + " has no usable existing rail"); return true; }
    /**
     * Air always passes. Otherwise both claim bridges must allow a break by the owner's UUID, and
     * then a survival-mode block break event is fired as the actor. Any denial pauses the cart.
     */
    private boolean claimAllowsBreak(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos); if (state.isAir()) return true; UUID actorId = claimOwner != null ? claimOwner : UNOWNED_MACHINE_UUID;
        if (isAutomationClaim(level, pos) || !EconomyClaimBridge.allows(actorId, level, pos, EconomyClaimBridge.BREAK) || !SettlementClaimBridge.allows(actorId, level, pos)) { pauseForClaim(pos); return false; }
        ServerPlayer actor = claimActor(level, pos); BlockEvent.BreakEvent event = CommonHooks.fireBlockBreak(level, GameType.SURVIVAL, actor, pos, state);
        if (isEventCanceled(event)) { pauseForClaim(pos); return false; }
        return true; }
    /**
     * Calls a public isCanceled method through reflection. A missing method or any failed call
     * counts as not canceled.
     */
    private static boolean isEventCanceled(Object event) {
        if (event == null) return false;
        try { Object canceled = event.getClass().getMethod("isCanceled").invoke(event); return canceled instanceof Boolean value && value; }
        catch (ReflectiveOperationException ignored) { return false; }
    }
    /**
     * onBlockPlace returns true when the placement event is canceled. pauseOnDeny lets callers
     * such as torch placement refuse quietly without stopping the train.
     */
    private boolean claimAllowsPlace(ServerLevel level, BlockPos pos, boolean pauseOnDeny) {
        UUID actorId = claimOwner != null ? claimOwner : UNOWNED_MACHINE_UUID;
        if (isAutomationClaim(level, pos) || !EconomyClaimBridge.allows(actorId, level, pos, EconomyClaimBridge.BUILD) || !SettlementClaimBridge.allows(actorId, level, pos)) {
            if (pauseOnDeny) pauseForClaim(pos); return false; }
        ServerPlayer actor = claimActor(level, pos); BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        boolean denied = EventHooks.onBlockPlace(actor, snapshot, Direction.UP); if (denied && pauseOnDeny) pauseForClaim(pos); return !denied; }
    /**
     * Reshaping an existing block needs both break and place permission.
     */
    private boolean claimAllowsReplace(ServerLevel level, BlockPos pos) { return claimAllowsBreak(level, pos) && claimAllowsPlace(level, pos, true); }
    /**
     * Calls super.setRunning directly, so this class's override does not overwrite the claim
     * message with "Stopped" or assign an owner.
     */
    private void pauseForClaim(BlockPos pos) { super.setRunning(false, null); stopTrainMotion(); setStatus("Paused: Economy/protected claim at " + shortPos(pos)); }
    private static String shortPos(BlockPos pos) { return pos.getX() + "," + pos.getY() + "," + pos.getZ(); }

    @Override
    protected Item getDropItem() { return RangesTrains.TRACK_LAYER_CART_ITEM.get(); }
    @Override public Component getDisplayName() { return Component.translatable("container.rangestrains.track_layer_cart"); }
    @Override public BlockState getDefaultDisplayBlockState() { return Blocks.BLAST_FURNACE.defaultBlockState(); }
    @Override public int getDefaultDisplayOffset() { return 8; }

    @Override
    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) { buffer.writeVarInt(this.getId()); }
    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory playerInventory) { return new TrackLayerCartMenu(containerId, playerInventory, this); }

    /**
     * The heading is saved as its X and Z steps. Owner fields are written only when set.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("TargetY", getTargetY()); tag.putInt("ForwardPerDrop", getForwardPerDrop());
        tag.putInt("TorchSpacing", getTorchSpacing()); tag.putInt("BridgeWidth", getBridgeWidth());
        tag.putBoolean("FollowTerrain", isFollowTerrain()); tag.putLong("NextDrillAllowedTick", this.nextDrillAllowedTick);
        tag.putInt("ForwardSinceDrop", this.forwardSinceDrop); tag.putInt("RailsSinceTorch", this.railsSinceTorch);
        tag.putLong("LastPreparedRail", this.lastPreparedRail); tag.putString("WorkStatus", getWorkStatus());
        tag.putInt("PendingTurn", getPendingTurn());
        if (this.constructionHeading != null) { tag.putInt("ConstructionHeadingX", this.constructionHeading.getStepX()); tag.putInt("ConstructionHeadingZ", this.constructionHeading.getStepZ()); }
        if (this.claimOwner != null) tag.putUUID("ClaimOwner", this.claimOwner);
        if (this.claimOwnerName != null) tag.putString("ClaimOwnerName", this.claimOwnerName);
    }

    /**
     * Missing keys fall back to the defineSynchedData defaults. Torch spacing and bridge width get
     * the same clamps as setTrackSettings. Grade spacing is only raised to at least 1, and target
     * Y is not clamped. The drill delay always comes from config.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(TARGET_Y, tag.contains("TargetY") ? tag.getInt("TargetY") : 18);
        this.entityData.set(FORWARD_PER_DROP, tag.contains("ForwardPerDrop") ? Math.max(1, tag.getInt("ForwardPerDrop")) : 3);
        this.entityData.set(TORCH_SPACING, tag.contains("TorchSpacing") ? Math.max(0, Math.min(128, tag.getInt("TorchSpacing"))) : 8);
        this.entityData.set(BRIDGE_WIDTH, tag.contains("BridgeWidth") ? Math.max(1, Math.min(5, tag.getInt("BridgeWidth"))) : 3);
        this.entityData.set(DRILL_DELAY_TICKS, Config.trackLayerDrillDelayTicks());
        this.entityData.set(FOLLOW_TERRAIN, tag.getBoolean("FollowTerrain")); this.nextDrillAllowedTick = tag.getLong("NextDrillAllowedTick");
        this.forwardSinceDrop = tag.getInt("ForwardSinceDrop"); this.railsSinceTorch = tag.getInt("RailsSinceTorch");
        this.lastPreparedRail = tag.contains("LastPreparedRail") ? tag.getLong("LastPreparedRail") : Long.MIN_VALUE;
        if (tag.contains("WorkStatus")) this.entityData.set(STATUS, tag.getString("WorkStatus"));
        // The pending turn is clamped into -1..1, so any stored value still means left, none or
        // right.
        this.entityData.set(PENDING_TURN, tag.contains("PendingTurn") ? Math.max(-1, Math.min(1, tag.getInt("PendingTurn"))) : 0);
        // Rebuilds the heading from the saved steps, with X winning ties. A tag holding zero for
        // both leaves the current heading untouched.
        if (tag.contains("ConstructionHeadingX") || tag.contains("ConstructionHeadingZ")) { int hx = tag.getInt("ConstructionHeadingX"); int hz = tag.getInt("ConstructionHeadingZ");
            if (Math.abs(hx) >= Math.abs(hz) && hx != 0) this.constructionHeading = hx > 0 ? Direction.EAST : Direction.WEST; else if (hz != 0) this.constructionHeading = hz > 0 ? Direction.SOUTH : Direction.NORTH; }
        this.claimOwner = tag.contains("ClaimOwner") ? tag.getUUID("ClaimOwner") : null;
        this.claimOwnerName = tag.contains("ClaimOwnerName") ? tag.getString("ClaimOwnerName") : "RangesTrains";
        // Reads slot 3 to set the drill flag, using the inventory loaded by
        // super.readAdditionalSaveData.
        this.entityData.set(DRILL_5X5, this.getItem(3).is(RangesTrains.DRILL_5X5_UPGRADE.get()));
    }

    /**
     * Writes the status only when the text differs from the current value.
     */
    private void setStatus(String status) { if (!status.equals(this.entityData.get(STATUS))) this.entityData.set(STATUS, status); }
}
