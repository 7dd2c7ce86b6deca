/*
 * Holds an engine cart at this rail and sends it off under configurable rules. capture() stops the
 * engine, records when it arrived and docks the train. serverTick() looks the engine up by UUID
 * each tick and hands it to tickHeldEngine(). That method waits out the timed dwell, then, in
 * smart mode, also waits until every SmartStationCondition sensor assigned to this station is
 * ready. It then sets the direction, releases the engine and starts it running. The cycle and
 * toggle methods change the saved settings. The held train and its timing are not saved.
 */
package com.zalletec.rangestrains.block.entity;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.entity.EngineCartEntity;
import com.zalletec.rangestrains.menu.StationRailMenu;
import com.zalletec.rangestrains.train.TrainCoupling;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StationRailBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Departure mode codes; the values 0 to 3 are what cycleDeparture wraps with modulo 4 and what
     * loadAdditional clamps between KEEP and TOGGLE.
     */
    public static final int KEEP = 0;
    public static final int FORCE_FORWARD = 1;
    public static final int FORCE_REVERSE = 2;
    public static final int TOGGLE = 3;

    /**
     * Minimum wait in seconds, chosen by waitIndex; index 0 means no timed wait.
     */
    private static final int[] WAIT_SECONDS = {0, 5, 10, 30, 60, 120, 300};

    private int departureMode = KEEP;
    private int waitIndex = 0;
    private boolean smartMode = true;
    private int dockSpacing = 1;
    private UUID heldTrain;
    private long arrivedTick = Long.MIN_VALUE;
    /**
     * Reset to 0 on capture so the first condition check after the dwell runs at once.
     */
    private long nextConditionCheck;
    private boolean conditionsReady;
    private String conditionStatus = "Waiting for smart conditions";
    private int conditionCount;
    private int readyConditionCount;
    /**
     * Last time refreshConditionState actually ran; non-forced calls within 10 ticks of it do
     * nothing.
     */
    private long lastUiConditionCheck = Long.MIN_VALUE;

    public StationRailBlockEntity(BlockPos pos, BlockState state) {
        super(RangesTrains.STATION_RAIL_BLOCK_ENTITY.get(), pos, state);
    }

    public void capture(EngineCartEntity engine) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }

        // State is reset only when a different engine arrives, so capturing the same engine again
        // keeps its original arrival tick and does not restart the wait.
        if (heldTrain == null || !heldTrain.equals(engine.getUUID())) {
            heldTrain = engine.getUUID();
            arrivedTick = server.getGameTime();
            nextConditionCheck = 0L;
            conditionsReady = false;
            conditionCount = 0;
            readyConditionCount = 0;
            conditionStatus = smartMode ? "Checking smart conditions" : "Timed station";
        }

        if (engine.isRunning()) {
            engine.setRunning(false, null);
        }

        // The train is docked on every capture, including repeat captures of the same engine.
        TrainCoupling.dockTrainAtStation(engine, worldPosition, dockSpacing);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, StationRailBlockEntity station) {
        if (!(level instanceof ServerLevel server) || station.heldTrain == null) {
            return;
        }

        Entity entity = server.getEntity(station.heldTrain);
        // If the held engine can't be found or is dead, the station forgets it and waits for the
        // next capture.
        if (!(entity instanceof EngineCartEntity engine) || !engine.isAlive()) {
            station.heldTrain = null;
            station.arrivedTick = Long.MIN_VALUE;
            station.setChanged();
            return;
        }

        station.tickHeldEngine(engine);
    }

    public void tickHeldEngine(EngineCartEntity engine) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }

        // An engine other than the held one replaces it through capture(), which restarts the wait
        // for it.
        if (heldTrain == null || !heldTrain.equals(engine.getUUID())) {
            capture(engine);
        }

        // Docking is repeated every tick while the train is held.
        TrainCoupling.dockTrainAtStation(engine, worldPosition, dockSpacing);

        long now = server.getGameTime();
        // Wait in ticks; for example, index 3 gives 30 s, or 600 ticks, so an engine that arrived
        // at tick 2000 may leave from tick 2600.
        long dwell = WAIT_SECONDS[waitIndex] * 20L;
        if (now - arrivedTick < dwell) {
            return;
        }

        if (smartMode) {
            // Sensors are polled at most every 10 ticks; force=true skips the UI throttle, and
            // lastUiConditionCheck is still updated.
            if (now >= nextConditionCheck) {
                nextConditionCheck = now + 10L;
                refreshConditionState(server, true);
            }
            // Between polls the result of the last check decides, so a train can wait up to 10
            // extra ticks after the sensors turn ready.
            if (!conditionsReady) {
                return;
            }
        }

        // The direction is set and the station position passed to ignoreStationUntilClear before
        // the engine is restarted; the hold is cleared in between.
        applyDeparture(engine);
        engine.ignoreStationUntilClear(worldPosition);
        heldTrain = null;
        arrivedTick = Long.MIN_VALUE;
        engine.setRunning(true, null);
        setChanged();
    }

    private void applyDeparture(EngineCartEntity engine) {
        if (departureMode == FORCE_FORWARD) {
            engine.setReversed(false);
        } else if (departureMode == FORCE_REVERSE) {
            engine.setReversed(true);
        } else if (departureMode == TOGGLE) {
            engine.setReversed(!engine.isReversed());
        }
    }

    /**
     * With no sensors in range, the station counts as ready, so smart mode falls back to the timer
     * alone.
     */
    public void refreshConditionState(ServerLevel server, boolean force) {
        long now = server.getGameTime();
        if (!force && now < lastUiConditionCheck + 10L) {
            return;
        }
        lastUiConditionCheck = now;

        List<SmartStationCondition> conditions = nearbyConditions(server);
        conditionCount = conditions.size();
        readyConditionCount = 0;

        if (conditions.isEmpty()) {
            conditionsReady = true;
            conditionStatus = "Timer only: no condition sensors";
            return;
        }

        Component firstFailure = null;
        // isReady is called on every sensor, so each sensor's own timer advances; status is asked
        // only of the first sensor that is not ready.
        for (SmartStationCondition condition : conditions) {
            if (condition.isReady(server)) {
                readyConditionCount++;
            } else if (firstFailure == null) {
                firstFailure = condition.status(server);
            }
        }

        // Ready only when every sensor is ready; otherwise the status text comes from the first
        // failing sensor.
        conditionsReady = readyConditionCount == conditionCount;
        conditionStatus = conditionsReady ? "All smart conditions READY (" + conditionCount + ")" : firstFailure == null
                ? "Waiting for smart conditions"
                : firstFailure.getString();
    }

    // A sensor only counts for the station nearest to it.
    private List<SmartStationCondition> nearbyConditions(ServerLevel server) {
        // Scans a 17×9×17 box (2601 positions); each sensor found triggers a second scan of the
        // same size in nearestStation.
        List<SmartStationCondition> out = new ArrayList<>();
        BlockPos min = worldPosition.offset(-8, -4, -8);
        BlockPos max = worldPosition.offset(8, 4, 8);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockEntity be = server.getBlockEntity(pos);
            if (be instanceof SmartStationCondition condition && nearestStation(server, pos).equals(worldPosition)) {
                out.add(condition);
            }
        }
        return out;
    }

    private static BlockPos nearestStation(ServerLevel level, BlockPos sensor) {
        // The sensor was found inside this station's box, so this station also lies inside the
        // sensor's box and the search always finds at least one station.
        BlockPos best = sensor;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(sensor.offset(-8, -4, -8), sensor.offset(8, 4, 8))) {
            if (!(level.getBlockEntity(pos) instanceof StationRailBlockEntity)) {
                continue;
            }
            // Uses squared distance; because the comparison is strict, ties go to the station met
            // first in iteration order.
            double d = pos.distSqr(sensor);
            if (d < bestDist) {
                bestDist = d;
                // immutable() is needed because betweenClosed reuses one mutable position while it
                // iterates.
                best = pos.immutable();
            }
        }
        return best;
    }

    public void cycleWait(int delta) {
        // Wraps both ways, so stepping back from 0 s gives 300 s.
        waitIndex = Math.floorMod(waitIndex + delta, WAIT_SECONDS.length);
        setChanged();
    }

    public void toggleSmart() {
        smartMode = !smartMode;
        // Turning smart mode off clears readiness; turning it on rechecks the sensors at once on
        // the server.
        if (!smartMode) {
            conditionsReady = false;
            conditionStatus = "Smart conditions disabled";
        } else if (level instanceof ServerLevel server) {
            refreshConditionState(server, true);
        }
        setChanged();
    }

    public void cycleDeparture(int delta) {
        // There are 4 departure modes.
        departureMode = Math.floorMod(departureMode + delta, 4);
        setChanged();
    }

    public void cycleDockSpacing(int delta) {
        // The spacing alternates between 1 and 2 whatever delta is, and a held train is redocked
        // at the new spacing at once.
        dockSpacing = dockSpacing == 1 ? 2 : 1;
        if (heldTrain != null && level instanceof ServerLevel server) {
            if (server.getEntity(heldTrain) instanceof EngineCartEntity engine) {
                TrainCoupling.dockTrainAtStation(engine, worldPosition, dockSpacing);
            }
        }
        setChanged();
    }

    public int waitIndex() {
        return waitIndex;
    }

    public int waitSeconds() {
        return WAIT_SECONDS[waitIndex];
    }

    public boolean smartMode() {
        return smartMode;
    }

    public int departureMode() {
        return departureMode;
    }

    public int dockSpacing() {
        return dockSpacing;
    }

    public int conditionCount() {
        return conditionCount;
    }

    public int readyConditionCount() {
        return readyConditionCount;
    }

    public boolean conditionsReady() {
        return conditionsReady;
    }

    public boolean hasHeldTrain() {
        return heldTrain != null;
    }

    public String departureName() {
        return switch (departureMode) {
            case FORCE_FORWARD -> "FORWARD";
            case FORCE_REVERSE -> "REVERSE";
            case TOGGLE -> "TOGGLE";
            default -> "KEEP";
        };
    }

    /**
     * Example output: "Station: wait 30s | smart ON | dock 1 block | depart KEEP | sensors 1/2 |
     * …" followed by the current condition text.
     */
    public Component statusText() {
        return Component.literal("Station: wait " + waitSeconds() + "s | smart " + (smartMode ? "ON" : "OFF")
                + " | dock " + dockSpacing + " block" + (dockSpacing == 1 ? "" : "s")
                + " | depart " + departureName() + " | sensors " + readyConditionCount + "/" + conditionCount
                + " | " + conditionStatus);
    }

    @Override
    public Component getDisplayName() {
        return Component.literal("Train Station");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new StationRailMenu(id, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("DepartureMode", departureMode);
        tag.putInt("WaitIndex", waitIndex);
        tag.putBoolean("SmartMode", smartMode);
        tag.putInt("DockSpacing", dockSpacing);
        // The version written here is compared with 2 in loadAdditional.
        tag.putInt("StationConfigVersion", 3);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as 0, which is KEEP, and other values are clamped to the range 0 to
        // 3.
        departureMode = Math.max(KEEP, Math.min(TOGGLE, tag.getInt("DepartureMode")));
        waitIndex = Math.max(0, Math.min(WAIT_SECONDS.length - 1, tag.contains("WaitIndex") ? tag.getInt("WaitIndex") : 0));
        int configVersion = tag.contains("StationConfigVersion") ? tag.getInt("StationConfigVersion") : 0;
        // Older configs always start in smart mode.
        smartMode = configVersion < 2 ? true : (!tag.contains("SmartMode") || tag.getBoolean("SmartMode"));
        // Any stored value other than 2 loads as 1.
        dockSpacing = tag.contains("DockSpacing") && tag.getInt("DockSpacing") == 2 ? 2 : 1;
    }
}
