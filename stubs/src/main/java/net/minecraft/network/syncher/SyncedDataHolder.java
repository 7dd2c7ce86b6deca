// Stand-in for Minecraft's net.minecraft.network.syncher.SyncedDataHolder (not the game's code): an owner that hears when synced values arrive.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    default void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}
}
