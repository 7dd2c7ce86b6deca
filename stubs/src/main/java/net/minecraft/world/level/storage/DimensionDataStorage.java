// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage (not the game's code): one dimension's saved data by name; saves to and loads from a CompoundTag.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    /** Saved data read from disk (or a tag) and not asked for yet. */
    private final Map<String, CompoundTag> stored = new LinkedHashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) { this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T found = get(factory, name);
        if (found != null) return found;
        T made = factory.constructor().get();
        set(name, made);
        return made;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        CompoundTag tag = stored.remove(name);
        if (tag == null) return null;
        T loaded = factory.deserializer().apply(tag.getCompound("data"), registries);
        cache.put(name, loaded);
        return loaded;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Every entry as {name: {data: ...}}; clears the dirty flags. */
    public CompoundTag saveAll() {
        CompoundTag all = new CompoundTag();
        for (Map.Entry<String, CompoundTag> e : stored.entrySet()) all.put(e.getKey(), e.getValue().copy());
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            CompoundTag wrapper = new CompoundTag();
            wrapper.put("data", e.getValue().save(new CompoundTag(), registries));
            all.put(e.getKey(), wrapper);
            e.getValue().setDirty(false);
        }
        return all;
    }

    /** Replaces everything with what saveAll wrote; entries load when first asked for. */
    public void loadAll(CompoundTag all) {
        cache.clear();
        stored.clear();
        for (String key : all.getAllKeys()) stored.put(key, all.getCompound(key));
    }
}
