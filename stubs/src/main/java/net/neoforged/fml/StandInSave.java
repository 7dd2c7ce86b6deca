// Stand-in host (not the game's code): saves a ServerLevel to a CompoundTag as its chunks and data files would keep it
// (blocks with their properties, block entities, entities other than players with what they ride, saved data, game time) and loads it into a fresh level.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class StandInSave {
    private StandInSave() {}

    public static CompoundTag saveLevel(ServerLevel level) {
        CompoundTag tag = new CompoundTag();
        ListTag blocks = new ListTag(), blockEntities = new ListTag(), entities = new ListTag();
        level.storedBlocks().forEach((pos, state) -> blocks.add(writeState(state, pos)));
        tag.put("blocks", blocks);
        for (BlockEntity be : level.blockEntities()) blockEntities.add(be.saveWithFullMetadata(level.registryAccess()));
        tag.put("block_entities", blockEntities);
        for (Entity e : level.getAllEntities()) {
            CompoundTag et = new CompoundTag();
            if (e instanceof Player || !e.save(et)) continue;
            // The game nests each rider inside its vehicle's Passengers list, but here a rider is
            // saved as its own entry that names its vehicle by UUID, and loadLevel remounts it
            // only after every entity has been added.
            if (e.getVehicle() != null) et.putUUID("StandInVehicle", e.getVehicle().getUUID());
            entities.add(et);
        }
        tag.put("entities", entities);
        tag.put("data", level.getDataStorage().saveAll());
        tag.putLong("time", level.getGameTime());
        return tag;
    }

    public static void loadLevel(ServerLevel level, CompoundTag tag) {
        for (Tag t : tag.getList("blocks", Tag.TAG_COMPOUND)) level.loadBlock(posOf((CompoundTag) t), readState((CompoundTag) t));
        for (Tag t : tag.getList("block_entities", Tag.TAG_COMPOUND)) {
            BlockEntity be = level.getBlockEntity(posOf((CompoundTag) t));
            if (be != null) be.loadWithComponents((CompoundTag) t, level.registryAccess());
        }
        Map<Entity, UUID> riding = new HashMap<>();
        for (Tag t : tag.getList("entities", Tag.TAG_COMPOUND)) {
            CompoundTag et = (CompoundTag) t;
            EntityType.create(et, level).ifPresent(e -> {
                level.addFreshEntity(e);
                if (et.hasUUID("StandInVehicle")) riding.put(e, et.getUUID("StandInVehicle"));
            });
        }
        riding.forEach((e, vehicle) -> { Entity v = level.getEntity(vehicle); if (v != null) e.startRiding(v, true); });
        level.getDataStorage().loadAll(tag.getCompound("data"));
        level.setGameTime(tag.getLong("time"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CompoundTag writeState(BlockState state, BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", pos.getX()); tag.putInt("y", pos.getY()); tag.putInt("z", pos.getZ());
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag props = new CompoundTag();
        state.getValues().forEach((p, v) -> props.putString(p.getName(), ((Property) p).getName((Comparable) v)));
        tag.put("Properties", props);
        return tag;
    }

    private static BlockPos posOf(CompoundTag t) { return new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z")); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState readState(CompoundTag tag) {
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name"))).defaultBlockState();
        CompoundTag props = tag.getCompound("Properties");
        for (Property p : state.getProperties()) for (Object v : p.getPossibleValues())
            if (p.getName((Comparable) v).equals(props.getString(p.getName()))) state = state.setValue(p, (Comparable) v);
        return state;
    }
}
