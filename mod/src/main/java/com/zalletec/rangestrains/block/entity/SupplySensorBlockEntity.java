/*
 * Holds up to nine item requirements (item id to minimum count) and answers, as a station
 * condition, whether the inventory above holds at least that many of each. Players change the
 * counts with held stacks, and each change returns a feedback string. targetContainer reads the
 * inventory directly above, or the one above that when the block above is a hopper. isReady and
 * status count items the same way: isReady gives a yes or no, and status names the first
 * requirement that is short. Requirements are saved as a list of id/count compounds.
 */
package com.zalletec.rangestrains.block.entity;

import com.zalletec.rangestrains.RangesTrains;

import java.util.LinkedHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SupplySensorBlockEntity extends BlockEntity implements SmartStationCondition {
    /**
     * Insertion order is kept, so status checks, configuration text and saved data all follow the
     * order in which requirements were added.
     */
    private final LinkedHashMap<ResourceLocation, Integer> requirements = new LinkedHashMap<>();

    public SupplySensorBlockEntity(BlockPos pos, BlockState state) {
        super(RangesTrains.SUPPLY_SENSOR_BLOCK_ENTITY.get(), pos, state);
    }

    public String addRequirement(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return "Unknown item";
        // The nine-entry limit refuses only new ids, and an id already listed can still be raised.
        if (!requirements.containsKey(id) && requirements.size() >= 9) return "Sensor is full (9 requirements).";
        // Adds the held count, with an empty stack counting as 1, and caps the total at 2304. For
        // example, 64 already required plus a stack of 32 gives 96.
        int amount = Math.min(2304, requirements.getOrDefault(id, 0) + Math.max(1, stack.getCount()));
        requirements.put(id, amount);
        setChanged();
        return displayName(id) + " >= " + amount;
    }

    public String subtractRequirement(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        Integer current = requirements.get(id);
        if (current == null) return "That item is not configured.";
        // Subtracts the held count, and the entry is removed when the result reaches zero or
        // below. For example, 10 minus a stack of 16 gives -6, so the entry is removed.
        int amount = current - Math.max(1, stack.getCount());
        if (amount <= 0) requirements.remove(id);
        else requirements.put(id, amount);
        setChanged();
        return amount <= 0 ? "Removed " + displayName(id) : displayName(id) + " >= " + amount;
    }

    public void clearRequirements() {
        requirements.clear();
        setChanged();
    }

    public boolean hasRequirements() {
        return !requirements.isEmpty();
    }

    /** The inventory directly above, or the one above a hopper sitting on the sensor. */
    private Container targetContainer(ServerLevel level) {
        // The inventory is looked up one block above the sensor.
        Container direct = HopperBlockEntity.getContainerAt(level, worldPosition.above());
        if (direct instanceof HopperBlockEntity) {
            Container above = HopperBlockEntity.getContainerAt(level, worldPosition.above(2));
            // When nothing stands above the hopper, the hopper's own slots are counted instead.
            if (above != null) direct = above;
        }
        return direct;
    }

    @Override
    public boolean isReady(ServerLevel level) {
        // A sensor with no requirements is never ready, so an unconfigured sensor never passes.
        if (requirements.isEmpty()) return false;
        Container container = targetContainer(level);
        if (container == null) return false;
        for (var req : requirements.entrySet()) {
            Item item = BuiltInRegistries.ITEM.get(req.getKey());
            int found = 0;
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (stack.is(item)) found += stack.getCount();
                // Stops scanning slots as soon as this requirement is met.
                if (found >= req.getValue()) break;
            }
            // Every requirement must be met, and the first shortfall returns false.
            if (found < req.getValue()) return false;
        }
        return true;
    }

    @Override
    public Component status(ServerLevel level) {
        if (requirements.isEmpty()) return Component.literal("Supply Sensor: no requirements configured");
        Container container = targetContainer(level);
        if (container == null) return Component.literal("Supply Sensor: no inventory above (a hopper + chest stack also works)");
        for (var req : requirements.entrySet()) {
            Item item = BuiltInRegistries.ITEM.get(req.getKey());
            int found = 0;
            // Unlike isReady, this counts every slot with no early stop, so the message shows the
            // full amount found, for example "Need Coal 12/32".
            for (int i = 0; i < container.getContainerSize(); i++) if (container.getItem(i).is(item)) found += container.getItem(i).getCount();
            if (found < req.getValue()) return Component.literal("Need " + displayName(req.getKey()) + " " + found + "/" + req.getValue());
        }
        return Component.literal("Supply Sensor: READY");
    }

    public Component configurationText(ServerLevel level) {
        if (requirements.isEmpty()) {
            return Component.literal("No requirements. Right-click with an item stack to add its count.");
        }
        StringBuilder out = new StringBuilder();
        for (var req : requirements.entrySet()) {
            if (!out.isEmpty()) out.append(" | ");
            out.append(displayName(req.getKey())).append(" >= ").append(req.getValue());
        }
        // Adds the live status in brackets after the list of requirements.
        return Component.literal(out.toString()).append("  [")
                .append(status(level)).append("]");
    }

    private static String displayName(ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.get(id);
        return item.getDescription().getString();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (var entry : requirements.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.putString("Item", entry.getKey().toString());
            e.putInt("Count", entry.getValue());
            list.add(e);
        }
        tag.put("Requirements", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        requirements.clear();
        ListTag list = tag.getList("Requirements", Tag.TAG_COMPOUND);
        // The nine-entry limit also applies on load. Unparseable or unregistered ids are skipped,
        // and counts below 1 are raised to 1.
        for (int i = 0; i < list.size() && requirements.size() < 9; i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("Item"));
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                requirements.put(id, Math.max(1, entry.getInt("Count")));
            }
        }
    }
}
