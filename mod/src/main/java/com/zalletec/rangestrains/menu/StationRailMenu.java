/*
 * Mirrors eight integer values from a station rail block entity into data slots so the client
 * screen can read them through the accessors, with no item slots. The server constructs it with
 * the block entity directly, while the client reads a block position from the buffer and looks the
 * entity up in its own level. Each broadcastChanges re-reads the station before the parent class
 * sends changes. Button presses change the station, refresh its condition state and resync.
 */
package com.zalletec.rangestrains.menu;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.entity.StationRailBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public class StationRailMenu extends AbstractContainerMenu {
    /**
     * One data slot per value copied by syncFromStation: 0 wait index, 1 smart flag, 2 departure
     * mode, 3 condition count, 4 ready condition count, 5 conditions-ready flag, 6 held-train
     * flag, 7 dock spacing.
     */
    private static final int DATA_COUNT = 8;

    public final StationRailBlockEntity station;
    private final SimpleContainerData data = new SimpleContainerData(DATA_COUNT);

    public StationRailMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Client path: the server sends the station's block position, and find resolves it in the
        // player's level before the main constructor runs.
        this(id, inv, find(inv, buf.readBlockPos()));
    }

    public StationRailMenu(int id, Inventory inv, StationRailBlockEntity station) {
        super(RangesTrains.STATION_RAIL_MENU.get(), id);
        this.station = station;
        addDataSlots(data);
        syncFromStation();
    }

    private static StationRailBlockEntity find(Inventory inv, BlockPos pos) {
        // Throws instead of returning null, so a missing or wrong block entity at that position
        // fails when the menu opens rather than later.
        if (inv.player.level().getBlockEntity(pos) instanceof StationRailBlockEntity station) return station;
        throw new IllegalStateException("Station rail at " + pos + " is not available");
    }

    private void syncFromStation() {
        // Only a server level refreshes condition state here, passing false. On the client the
        // values arrive through the data slots instead.
        if (station.getLevel() instanceof ServerLevel level) station.refreshConditionState(level, false);
        data.set(0, station.waitIndex());
        data.set(1, station.smartMode() ? 1 : 0);
        data.set(2, station.departureMode());
        data.set(3, station.conditionCount());
        data.set(4, station.readyConditionCount());
        data.set(5, station.conditionsReady() ? 1 : 0);
        data.set(6, station.hasHeldTrain() ? 1 : 0);
        data.set(7, station.dockSpacing());
    }

    @Override
    public void broadcastChanges() {
        syncFromStation();
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!stillValid(player)) return false;
        switch (id) {
            case 0 -> station.cycleWait(-1);
            case 1 -> station.cycleWait(1);
            case 2 -> station.toggleSmart();
            case 3 -> station.cycleDeparture(-1);
            case 4 -> station.cycleDeparture(1);
            // Ids 5 and 6 step dock spacing down or up by one.
            case 5, 6 -> station.cycleDockSpacing(id == 5 ? -1 : 1);
            // Unknown ids return false without touching the station or resyncing.
            default -> { return false; }
        }
        // After a change the refresh passes true, unlike the plain resync in syncFromStation.
        if (station.getLevel() instanceof ServerLevel level) station.refreshConditionState(level, true);
        syncFromStation();
        broadcastChanges();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = station.getBlockPos();
        // The menu stays open only while this same block entity object is still at its position
        // and the player is within 8 blocks of the block centre (64 is 8 squared).
        return station.getLevel() != null
                && station.getLevel().getBlockEntity(pos) == station
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    public int waitSeconds() {
        // Turns the synced wait index into seconds. For example, index 3 gives 30 and 5 gives 120,
        // and any other value, including negatives, gives 300.
        return switch (data.get(0)) {
            case 0 -> 0;
            case 1 -> 5;
            case 2 -> 10;
            case 3 -> 30;
            case 4 -> 60;
            case 5 -> 120;
            default -> 300;
        };
    }

    public boolean smartMode() { return data.get(1) != 0; }
    public int departureMode() { return data.get(2); }
    public int sensorCount() { return data.get(3); }
    public int readySensorCount() { return data.get(4); }
    public boolean conditionsReady() { return data.get(5) != 0; }
    public boolean trainHeld() { return data.get(6) != 0; }
    /**
     * Any synced value other than 2 reads as spacing 1.
     */
    public int dockSpacing() { return data.get(7) == 2 ? 2 : 1; }

    public String departureName() {
        return switch (departureMode()) {
            case StationRailBlockEntity.FORCE_FORWARD -> "FORWARD";
            case StationRailBlockEntity.FORCE_REVERSE -> "REVERSE";
            case StationRailBlockEntity.TOGGLE -> "TOGGLE";
            // A value matching none of the three station constants shows as KEEP.
            default -> "KEEP";
        };
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }
}
