/*
 * Defines a 54-slot container minecart whose supply role, stored as an int id, limits which
 * TrainInventory supply categories it will take. canPlaceItem and canTakeItem return false for
 * every slot, so code that honors them cannot move items in or out. insertFromSupplyHopper writes
 * slots directly, after checking the role. Right-clicking opens SupplyCartMenu on the server and
 * sends the entity id with it. The role shows in the display name and is saved under "SupplyRole".
 */
package com.zalletec.rangestrains.entity;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.menu.SupplyCartMenu;
import com.zalletec.rangestrains.train.TrainInventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A container minecart acting as moving supply storage, shown with a barrel. Players can open it; items only enter through supply hoppers. */
public class SupplyCartEntity extends AbstractMinecartContainer {
    /**
     * Nine columns by six rows gives 54 slots.
     */
    public static final int SIZE = 9 * 6;
    /**
     * The role is held as a raw id and always read through SupplyRole.byId, which maps unknown ids
     * to MIXED.
     */
    private int supplyRole = SupplyRole.MIXED.id();

    /**
     * Each role ties an id, the label used in the display name and a TrainInventory category.
     * MIXED carries NONE and stands for every other category.
     */
    public enum SupplyRole {
        MIXED(0, "Mixed / Any", TrainInventory.SupplyCategory.NONE),
        RAILS(1, "Rails", TrainInventory.SupplyCategory.RAILS),
        FUEL(2, "Fuel", TrainInventory.SupplyCategory.FUEL),
        BLOCKS(3, "Bridge Blocks", TrainInventory.SupplyCategory.BLOCKS),
        TORCHES(4, "Torches", TrainInventory.SupplyCategory.TORCHES);

        private final int id; private final String label; private final TrainInventory.SupplyCategory category;
        SupplyRole(int id, String label, TrainInventory.SupplyCategory category) { this.id=id; this.label=label; this.category=category; }
        public int id() { return id; }
        public String label() { return label; }
        public TrainInventory.SupplyCategory category() { return category; }
        /**
         * This is a linear search, and any id without a match yields MIXED; for example, byId(7)
         * returns MIXED.
         */
        public static SupplyRole byId(int id) { for (SupplyRole role : values()) if (role.id == id) return role; return MIXED; }
    }

    public SupplyCartEntity(EntityType<? extends SupplyCartEntity> type, Level level) { super(type, level); clearItemStacks(); }
    public SupplyRole getSupplyRole() { return SupplyRole.byId(supplyRole); }
    /**
     * A null role is stored as MIXED. setChanged marks the container as modified so the new role
     * is saved.
     */
    public void setSupplyRole(SupplyRole role) { this.supplyRole = (role == null ? SupplyRole.MIXED : role).id(); setChanged(); }
    /**
     * NONE and null are refused even by MIXED. MIXED takes any other category, and other roles
     * take only their own; a FUEL cart refuses TORCHES.
     */
    public boolean acceptsCategory(TrainInventory.SupplyCategory category) { if (category == null || category == TrainInventory.SupplyCategory.NONE) return false; SupplyRole role = getSupplyRole(); return role == SupplyRole.MIXED || role.category() == category; }
    public boolean acceptsSupply(ItemStack stack) { return acceptsCategory(TrainInventory.supplyCategory(stack)); }
    @Override public int getContainerSize() { return SIZE; }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return false; }
    @Override public boolean canTakeItem(Container target, int slot, ItemStack stack) { return false; }
    public int insertFromSupplyHopper(ItemStack input, int maxToMove) { return insertFromSupplyHopper(input, TrainInventory.supplyCategory(input), maxToMove); }
    /**
     * Returns how many items were placed. The input stack is never shrunk, so the caller must take
     * the returned count off its source.
     */
    public int insertFromSupplyHopper(ItemStack input, TrainInventory.SupplyCategory category, int maxToMove) {
        if (input.isEmpty() || maxToMove <= 0 || category == null || category == TrainInventory.SupplyCategory.NONE || !acceptsCategory(category)) return 0;
        // The budget is the smaller of the request and the stack size; asking for 16 from a stack
        // of 10 gives 10. original is kept so the moved total can be worked out at the end.
        int budget = Math.min(maxToMove, input.getCount()); final int original = budget;
        // The first pass tops up existing stacks with the same item and components, capped by the
        // lower of the container limit and the item limit; a stack of 60 with a cap of 64 takes 4.
        for (int i=0; i<getContainerSize() && budget>0; i++) { ItemStack existing=getItem(i); if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, input)) continue; int max=Math.min(getMaxStackSize(input), existing.getMaxStackSize()); int room=max-existing.getCount(); if (room<=0) continue; int moved=Math.min(room,budget); existing.grow(moved); budget-=moved; }
        // The second pass fills empty slots with copies of at most one stack each, so 70 leftover
        // with a cap of 64 fills one slot with 64 and another with 6.
        for (int i=0; i<getContainerSize() && budget>0; i++) if (getItem(i).isEmpty()) { int moved=Math.min(Math.min(getMaxStackSize(input), input.getMaxStackSize()), budget); setItem(i, input.copyWithCount(moved)); budget-=moved; }
        // The container is marked changed only when something actually moved.
        int moved=original-budget; if (moved>0) setChanged(); return moved;
    }
    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.getItemInHand(hand).is(RangesTrains.WRENCH.get())) return InteractionResult.PASS;
        // The menu opens only on the server; the client just reports success.
        if (!level().isClientSide && player instanceof ServerPlayer sp) sp.openMenu(this);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }
    /**
     * Writes this entity's id into the extra data sent with the menu, so the client side can look
     * the cart up by id.
     */
    @Override public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) { buffer.writeVarInt(this.getId()); }
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override protected boolean couldAcceptPassenger() { return false; }
    @Override protected Item getDropItem() { return RangesTrains.SUPPLY_CART_ITEM.get(); }
    @Override public AbstractMinecart.Type getMinecartType() { return AbstractMinecart.Type.CHEST; }
    @Override public BlockState getDefaultDisplayBlockState() { return Blocks.BARREL.defaultBlockState(); }
    @Override public int getDefaultDisplayOffset() { return 8; }
    @Override protected AbstractContainerMenu createMenu(int containerId, Inventory playerInventory) { return new SupplyCartMenu(containerId, playerInventory, this); }
    @Override public Component getDisplayName() { return Component.literal("Supply Cart [" + getSupplyRole().label() + "]"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("SupplyRole", getSupplyRole().id()); }
    /**
     * A missing key gives MIXED, and an unknown saved id is also turned into MIXED by byId.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); this.supplyRole = tag.contains("SupplyRole") ? SupplyRole.byId(tag.getInt("SupplyRole")).id() : SupplyRole.MIXED.id(); }
}
