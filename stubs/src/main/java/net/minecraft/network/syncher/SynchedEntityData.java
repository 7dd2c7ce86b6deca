// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData (not the game's code): an entity's synced values by id, with dirty tracking so a host can copy changes to the client copy.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.RegistryFriendlyByteBuf;

public class SynchedEntityData {
    /** Highest id handed out per entity class; a subclass continues after its nearest superclass. */
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    /**
     * Any object may own the data here, and only a SyncedDataHolder owner hears of changes, unlike
     * Minecraft's class, which takes a SyncedDataHolder owner.
     */
    private final Object owner;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(Object owner, DataItem<?>[] items) {
        this.owner = owner;
        this.items = items;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(owner)) {
            id = LAST_ID.get(owner) + 1;
        } else {
            int parent = -1;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID.containsKey(c)) {
                    parent = LAST_ID.get(c);
                    break;
                }
            }
            id = parent + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_ID.put(owner, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id < 0 || id >= items.length || items[id] == null) {
            throw new IllegalArgumentException("Data value id " + id + " is not defined for " + owner.getClass().getName());
        }
        return (DataItem<T>) items[id];
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        return accessor.id() >= 0 && accessor.id() < items.length && items[accessor.id()] != null;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return item(accessor).value; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            if (owner instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return dirty; }

    /** The changed values since the last call, with the dirty marks cleared; null if none changed. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) {
            if (item != null && item.dirty) {
                item.dirty = false;
                out.add(item.pack());
            }
        }
        dirty = false;
        return out;
    }

    /** Values that differ from their defaults (what a newly tracking client needs); null if none. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) if (item != null && !Objects.equals(item.value, item.initial)) out.add(item.pack());
        return out.isEmpty() ? null : out;
    }

    /** Takes values sent from the other side (ids must match); tells a SyncedDataHolder owner. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) assign(v);
        if (owner instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(values);
    }

    private <T> void assign(DataValue<T> v) {
        if (v.id() < 0 || v.id() >= items.length || items[v.id()] == null) throw new IllegalStateException("Unknown synced data id " + v.id());
        @SuppressWarnings("unchecked")
        DataItem<T> item = (DataItem<T>) items[v.id()];
        if (item.accessor.serializer() != v.serializer()) throw new IllegalStateException("Invalid entity data item type for id " + v.id());
        item.value = v.value();
        if (owner instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(item.accessor);
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        DataValue<T> pack() { return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value)); }
    }

    /** One synced value as sent over the wire. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        /**
         * Writes only the id byte and the value, and read is handed the serializer, unlike
         * Minecraft, which writes the serializer's registered id as a VarInt between the two and
         * reads the serializer back from that id.
         */
        public void write(RegistryFriendlyByteBuf buf) {
            buf.writeByte(id);
            serializer.codec().encode(buf, value);
        }

        /** Reads a value whose serializer the reader already knows from the id. */
        public static <T> DataValue<T> read(RegistryFriendlyByteBuf buf, int id, EntityDataSerializer<T> serializer) {
            return new DataValue<>(id, serializer, serializer.codec().decode(buf));
        }
    }

    public static class Builder {
        private final Object owner;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(Object owner) { this.owner = owner; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        /**
         * Sizes the array to the highest defined id plus one and leaves any undefined id null,
         * unlike Minecraft's builder, which throws if an id up to the class's last defined id was
         * never defined; with only ids 0 and 2 defined, slot 1 stays null here.
         */
        public SynchedEntityData build() {
            int size = items.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            DataItem<?>[] array = new DataItem<?>[size];
            items.forEach((id, item) -> array[id] = item);
            return new SynchedEntityData(owner, array);
        }
    }
}
