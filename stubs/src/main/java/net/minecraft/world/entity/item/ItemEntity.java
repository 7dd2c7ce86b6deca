// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity (not the game's code): a dropped item stack
// lying in the level. It only holds its stack; no pickup or despawn.
package net.minecraft.world.entity.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public static final EntityType<ItemEntity> TYPE = registerType();

    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Unlike Minecraft, which gives a new dropped item a small random sideways and upward motion,
     * this stub only sets the position and stack.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(TYPE, level);
        setPos(x, y, z);
        setItem(stack);
    }

    private static EntityType<ItemEntity> registerType() {
        EntityType<ItemEntity> type = EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("item");
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("minecraft", "item"), type);
        return type;
    }

    public ItemStack getItem() { return item; }

    /**
     * Minecraft keeps the stack in synched entity data so clients see changes; this stub uses a
     * plain field and defines no synched data.
     */
    public void setItem(ItemStack stack) { this.item = stack; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        item = tag.contains("Item") ? ItemStack.parseOptional(HolderLookup.Provider.BUILT_IN, tag.getCompound("Item")) : ItemStack.EMPTY;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (!item.isEmpty()) tag.put("Item", item.save(HolderLookup.Provider.BUILT_IN));
    }
}
