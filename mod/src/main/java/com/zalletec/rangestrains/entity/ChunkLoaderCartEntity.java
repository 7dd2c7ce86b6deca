/*
 * Keeps a square of chunks around this minecart loaded on the server by placing region tickets
 * keyed by the cart's UUID. On each server tick, updateForcedChunks compares the square it wants
 * now with forcedChunks, the chunks it has already ticketed. It adds tickets for new chunks and
 * removes those left behind. releaseForcedChunks drops every ticket when loading is switched off
 * by the cart's synced flag or by the global config, or when the cart is removed. The flag is
 * saved to NBT, defaults to on and cannot carry passengers.
 */
package com.zalletec.rangestrains.entity;

import com.zalletec.rangestrains.Config;
import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.menu.ChunkLoaderCartMenu;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkLoaderCartEntity extends Minecart implements MenuProvider {
    /**
     * Tickets carry this cart's UUID, so removals made with getUUID() match only the tickets this
     * cart added.
     */
    private static final TicketType<UUID> CHUNK_LOADER_TICKET = TicketType.create("rangestrains_chunk_loader", UUID::compareTo);
    private static final EntityDataAccessor<Boolean> LOADER_ENABLED = SynchedEntityData.defineId(ChunkLoaderCartEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Chunk keys are packed with ChunkPos.asLong. The set is not saved to NBT, so after a load it
     * starts empty and the first tick re-adds every ticket.
     */
    private final Set<Long> forcedChunks = new HashSet<>();

    public ChunkLoaderCartEntity(EntityType<? extends ChunkLoaderCartEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults to enabled, so a freshly placed cart starts loading on its first server tick.
        builder.define(LOADER_ENABLED, true);
    }

    public boolean isLoaderEnabled() {
        return entityData.get(LOADER_ENABLED);
    }

    /**
     * Both the per-cart flag and the global config switch must be on; either one off makes the
     * next tick release everything.
     */
    public boolean isActuallyLoading() {
        return isLoaderEnabled() && Config.CHUNK_LOADER_CART_ENABLED.get();
    }

    public void setLoaderEnabled(boolean enabled) {
        entityData.set(LOADER_ENABLED, enabled);
        // Disabling releases the tickets at once instead of waiting for the next tick; the client
        // holds no tickets.
        if (!enabled && level() instanceof ServerLevel server) {
            releaseForcedChunks(server);
        }
    }

    public void toggleLoader() {
        setLoaderEnabled(!isLoaderEnabled());
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel server) {
            updateForcedChunks(server);
        }
    }

    /**
     * Example with radius 1 and the cart in chunk (10,-3): wanted covers x 9..11 and z -4..-2,
     * nine chunks. Moving to (11,-3) adds tickets only for the x=12 column and removes the x=9
     * column.
     */
    private void updateForcedChunks(ServerLevel server) {
        if (!isActuallyLoading()) {
            releaseForcedChunks(server);
            return;
        }

        ChunkPos center = chunkPosition();
        int radius = Config.CHUNK_LOADER_RADIUS.get();
        Set<Long> wanted = new HashSet<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = center.x + dx;
                int z = center.z + dz;
                long key = ChunkPos.asLong(x, z);
                wanted.add(key);
                if (!forcedChunks.contains(key)) {
                    ChunkPos target = new ChunkPos(x, z);
                    // The same ticket type, level and UUID must be passed to removeRegionTicket
                    // for the ticket to be found again.
                    server.getChunkSource().addRegionTicket(CHUNK_LOADER_TICKET, target, 2, getUUID(), true);
                }
            }
        }
        // Iterates a copy because forcedChunks.remove inside the loop would otherwise change the
        // set being iterated.
        for (long key : new HashSet<>(forcedChunks)) {
            if (!wanted.contains(key)) {
                ChunkPos target = new ChunkPos(ChunkPos.getX(key), ChunkPos.getZ(key));
                server.getChunkSource().removeRegionTicket(CHUNK_LOADER_TICKET, target, 2, getUUID(), true);
                forcedChunks.remove(key);
            }
        }
        // After this step forcedChunks equals wanted.
        forcedChunks.addAll(wanted);
    }

    private void releaseForcedChunks(ServerLevel server) {
        for (long key : forcedChunks) {
            ChunkPos target = new ChunkPos(ChunkPos.getX(key), ChunkPos.getZ(key));
            server.getChunkSource().removeRegionTicket(CHUNK_LOADER_TICKET, target, 2, getUUID(), true);
        }
        forcedChunks.clear();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Without this, the tickets would keep the chunks loaded after the cart is gone.
        if (level() instanceof ServerLevel server) {
            releaseForcedChunks(server);
        }
        super.remove(reason);
    }

    @Override
    protected Item getDropItem() {
        return RangesTrains.CHUNK_LOADER_CART_ITEM.get();
    }

    @Override
    public BlockState getDefaultDisplayBlockState() {
        return Blocks.LODESTONE.defaultBlockState();
    }

    @Override
    public int getDefaultDisplayOffset() {
        return 8;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    @Override
    protected boolean couldAcceptPassenger() {
        return false;
    }

    @Override
    public Type getMinecartType() {
        return Type.RIDEABLE;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.rangestrains.chunk_loader_cart");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new ChunkLoaderCartMenu(id, inventory, this);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("LoaderEnabled", isLoaderEnabled());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag means enabled. Passing false here releases nothing, because forcedChunks
        // is still empty at load.
        setLoaderEnabled(!tag.contains("LoaderEnabled") || tag.getBoolean("LoaderEnabled"));
    }
}
