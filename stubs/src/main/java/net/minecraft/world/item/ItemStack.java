// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (not the game's code): an item with a real count,
// damage and a map of data components; saved as {id, count, components}.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagData;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    /**
     * Damage is kept in this field, not among the components, so get or has with the damage
     * component finds nothing here, unlike the game, where damage is a component.
     */
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    /** Whether the item is in the item tag (from the tag files on the class path). */
    public boolean is(TagKey<Item> tag) { return !isEmpty() && TagData.contains("item", tag.location(), BuiltInRegistries.ITEM.getKey(item)); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }

    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    /** Takes up to amount off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.damage = damage;
        out.components.putAll(components);
        return out;
    }

    // ---- components ----
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    /**
     * Only components set on this stack count here; in the game the item's default components
     * count too, so has is true for them even on an untouched stack.
     */
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    // ---- damage ----
    public int getMaxDamage() { return isEmpty() ? 0 : item.getMaxDamage(); }
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    public boolean isDamaged() { return isDamageableItem() && damage > 0; }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int damage) { this.damage = Math.max(0, Math.min(getMaxDamage(), damage)); }

    /**
     * Wears the item by amount on the server; when worn out, one item of the stack breaks (the stack
     * shrinks). Players with infinite materials (creative) do not wear items.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // The amount is applied as given: the Unbreaking enchantment does not reduce it here, as
        // it does in the game.
        if (!isDamageableItem() || entity.level().isClientSide || entity.hasInfiniteMaterials()) return;
        int newDamage = damage + amount;
        if (newDamage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            entity.onEquippedItemBroken(broken, slot);
            damage = 0;
        } else {
            damage = newDamage;
        }
    }

    // ---- fuel and crafting ----
    /** Burn time of one item in any furnace-type recipe (0 when it is not a fuel). */
    public int getBurnTime(RecipeType<?> recipeType) { return isEmpty() ? 0 : item.getBurnTime(); }

    public boolean hasCraftingRemainingItem() { return !isEmpty() && item.hasCraftingRemainingItem(); }

    public ItemStack getCraftingRemainingItem() {
        return hasCraftingRemainingItem() ? new ItemStack(item.getCraftingRemainingItem()) : EMPTY;
    }

    // ---- names ----
    public String getDescriptionId() { return getItem().getDescriptionId(); }
    public Component getHoverName() { return getItem().getName(this); }
    public Rarity getRarity() { return getItem().getRarity(); }

    // ---- comparing ----
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- saving ----
    /** Writes {id, count, components (damage, custom_data)} into the given tag. */
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag tag = (CompoundTag) prefix;
        // An empty stack is still written here, as the air id with count 0; the game refuses to
        // save an empty stack and throws.
        tag.putString("id", Objects.toString(BuiltInRegistries.ITEM.getKey(getItem())));
        tag.putInt("count", getCount());
        // Only damage and custom data are written, so other components set on the stack are lost
        // on save and reload. The game writes every component that differs from the item's
        // defaults.
        CompoundTag comps = new CompoundTag();
        if (damage > 0) comps.putInt("minecraft:damage", damage);
        CustomData custom = get(DataComponents.CUSTOM_DATA);
        if (custom != null) comps.put("minecraft:custom_data", custom.copyTag());
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    /** Reads a stack written by save; unknown or missing ids give EMPTY. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag comps = tag.getCompound("components");
        if (comps.contains("minecraft:damage")) stack.setDamageValue(comps.getInt("minecraft:damage"));
        if (comps.contains("minecraft:custom_data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(comps.getCompound("minecraft:custom_data")));
        return stack;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
