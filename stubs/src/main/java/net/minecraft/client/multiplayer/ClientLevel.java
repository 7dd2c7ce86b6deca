// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (not the game's code): the client's level: copies of the server's entities near the player, brought in step by the host through syncFrom.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /**
     * Host: brings the copies in step with the server level's entities within range of the server
     * player. A new copy gets the same id, UUID and the synced values that differ from their
     * defaults; a known copy gets the values changed since the last sync. Positions, motion,
     * rotations and riding follow the server; copies that left range or the level go. The server
     * player stands for the local player, which the host has added with the same id.
     */
    public void syncFrom(Level server, Player serverSelf, Player self, double range) {
        Map<Entity, Entity> copies = new HashMap<>();
        copies.put(serverSelf, self);
        for (Entity source : server.getAllEntities()) {
            if (source == serverSelf || source instanceof Player || source.distanceToSqr(serverSelf) > range * range) continue;
            SynchedEntityData data = source.getEntityData();
            Entity copy = getEntity(source.getId());
            if (copy == null || copy.getType() != source.getType()) {
                if (copy != null) copy.discard();
                copy = source.getType().create(this);
                if (copy == null) continue;
                copy.setId(source.getId());
                copy.setUUID(source.getUUID());
                copy.setPos(source.position());
                addFreshEntity(copy);
                data.packDirty();
                var initial = data.getNonDefaultValues();
                if (initial != null) copy.getEntityData().assignValues(initial);
            } else {
                var changed = data.packDirty();
                if (changed != null) copy.getEntityData().assignValues(changed);
            }
            copies.put(source, copy);
        }
        for (Map.Entry<Entity, Entity> e : copies.entrySet()) {
            Entity source = e.getKey(), copy = e.getValue();
            copy.xo = copy.getX();
            copy.yo = copy.getY();
            copy.zo = copy.getZ();
            copy.setPos(source.position());
            copy.setDeltaMovement(source.getDeltaMovement());
            copy.setYRot(source.getYRot());
            copy.setXRot(source.getXRot());
            Entity vehicle = source.getVehicle() == null ? null : copies.get(source.getVehicle());
            if (copy.getVehicle() != vehicle) {
                if (copy.getVehicle() != null) copy.stopRiding();
                if (vehicle != null) copy.startRiding(vehicle, true);
            }
        }
        for (Entity mine : getAllEntities()) {
            if (mine != self && !copies.containsValue(mine)) mine.discard();
        }
    }
}
