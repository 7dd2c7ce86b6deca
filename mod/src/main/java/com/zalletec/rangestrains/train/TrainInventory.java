/*
 * Manages the inventory of cars coupled to an engine. When taking fuel, a rail or one matching
 * item, supply carts are searched before chest carts, and inserts also fill supply carts first and
 * then overflow into chests. Stacks are sorted into supply categories using fixed vanilla items,
 * item tags, block properties and, as a last resort, registry-path text. Hopper carts get two
 * transfers: pulling one item from the run of chests reachable through transparent cars, and
 * pushing up to 16 items into the container under their rail. A manual-disable flag in the
 * hopper's persistent data overrides its enabled state.
 */
package com.zalletec.rangestrains.train;

import com.zalletec.rangestrains.entity.ChunkLoaderCartEntity;
import com.zalletec.rangestrains.entity.EngineCartEntity;
import com.zalletec.rangestrains.entity.MusicCartEntity;
import com.zalletec.rangestrains.entity.SupplyCartEntity;
import com.zalletec.rangestrains.entity.TrackLayerCartEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.entity.vehicle.MinecartHopper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Centralización de las operaciones de inventario del tren.
 *
 *  - Vagón de cofre (MinecartChest) = destino de la mercancía del jugador y
 *    respaldo de suministros cuando el supply no tiene nada.
 *  - Supply Cart (SupplyCartEntity) = reserva operativa; se consulta antes
 *    que los cofres.
 *  - La clasificación "supply operativo" usa tags y comprobaciones semánticas
 *    de bloque, no una lista única de items.
 */
public final class TrainInventory {

    /** Común NeoForge/Fabric. */
    private static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> COMMON_RAILS =
            ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", "rails"));

    /** Compatibilidad con mods que todavía publican tags antiguos de Forge. */
    private static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> LEGACY_FORGE_RAILS =
            ItemTags.create(ResourceLocation.fromNamespaceAndPath("forge", "rails"));

    /**
     * Torch tags in the c and forge namespaces; isTrackLayerTorch checks them after the fixed
     * vanilla torches.
     */
    private static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> COMMON_TORCHES =
            ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", "torches"));

    private static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> LEGACY_FORGE_TORCHES =
            ItemTags.create(ResourceLocation.fromNamespaceAndPath("forge", "torches"));

    /**
     * Fuel tags used by isDedicatedFuel, where tag membership alone counts as fuel with no
     * burn-time check.
     */
    private static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> COMMON_FUELS =
            ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", "fuels"));

    private static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> LEGACY_FORGE_FUELS =
            ItemTags.create(ResourceLocation.fromNamespaceAndPath("forge", "fuels"));

    /**
     * All members are static, so the class is never instantiated.
     */
    private TrainInventory() {}

    /**
     * NONE is returned for null, empty or unmatched stacks, and isPotentialSupply treats every
     * other value as supply.
     */
    public enum SupplyCategory { RAILS, FUEL, BLOCKS, TORCHES, NONE }
    /**
     * A one-count stack paired with its rail block, so callers can place the block and still hold
     * the exact item that was taken.
     */
    public record ExtractedRail(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.block.BaseRailBlock railBlock) {}

    /** Lista todos los MinecartChest acoplados al motor (orden del tren). */
    public static List<MinecartChest> chestCarts(EngineCartEntity engine) {
        // The result keeps TrainCoupling.orderedFromEngine order, so every take and insert below
        // prefers cars nearer the start of that order.
        List<MinecartChest> out = new ArrayList<>();
        for (AbstractMinecart cart : TrainCoupling.orderedFromEngine(engine)) {
            if (cart instanceof MinecartChest chest) {
                out.add(chest);
            }
        }
        return out;
    }

    /** Lista todos los SupplyCartEntity acoplados al motor (orden del tren). */
    public static List<SupplyCartEntity> supplyCarts(EngineCartEntity engine) {
        // Same order as chestCarts, and it is always searched before the chests.
        List<SupplyCartEntity> out = new ArrayList<>();
        for (AbstractMinecart cart : TrainCoupling.orderedFromEngine(engine)) {
            if (cart instanceof SupplyCartEntity supply) {
                out.add(supply);
            }
        }
        return out;
    }

    /**
     * Determina si una stack debe poder pasar al supply de forma operativa.
     *
     * La detección intenta ser genérica entre mods: tags vanilla/comunes,
     * datos de bloque cuando existen y, como red de seguridad, heurísticas
     * sobre el registry name.
     */
    public static boolean isPotentialSupply(ItemStack stack) {
        // True for every category except NONE, so any non-air block item or any item with a
        // smelting burn time qualifies.
        return supplyCategory(stack) != SupplyCategory.NONE;
    }

    /**
     * The order of checks decides overlaps. A powered rail is a BlockItem but returns RAILS
     * because the rail check runs first. A coal block returns FUEL because isDedicatedFuel runs
     * before the BLOCKS check. A burnable block such as planks reaches the BlockItem branch first
     * and returns BLOCKS, not FUEL.
     */
    public static SupplyCategory supplyCategory(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return SupplyCategory.NONE;
        if (isSupplyRail(stack)) return SupplyCategory.RAILS;
        if (isTrackLayerTorch(stack)) return SupplyCategory.TORCHES;
        if (isDedicatedFuel(stack)) return SupplyCategory.FUEL;
        if (stack.getItem() instanceof net.minecraft.world.item.BlockItem blockItem) {
            BlockState state = blockItem.getBlock().defaultBlockState();
            // Block items whose block default state is air are excluded here and can only still
            // qualify through burn time.
            if (!state.isAir()) return SupplyCategory.BLOCKS;
        }
        // Only non-block items or air-block items get here, so burn time is the last test that can
        // make a stack count as supply.
        if (stack.getBurnTime(RecipeType.SMELTING) > 0) return SupplyCategory.FUEL;
        return SupplyCategory.NONE;
    }

    /**
     * Detección semántica de rieles. Cubre vanilla, tags comunes y cualquier
     * BlockItem/BlockState genérico de otros mods.
     */
    public static boolean isSupplyRail(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;

        Item item = stack.getItem();
        // The four vanilla rails are matched by identity before any tag lookup.
        if (item == Items.RAIL || item == Items.POWERED_RAIL || item == Items.DETECTOR_RAIL
                || item == Items.ACTIVATOR_RAIL) {
            return true;
        }
        // The vanilla rails tag plus the common and legacy Forge rail item tags.
        if (stack.is(ItemTags.RAILS) || stack.is(COMMON_RAILS) || stack.is(LEGACY_FORGE_RAILS)) {
            return true;
        }

        // Block-side checks catch rail items that are missing from the item tags, either by block
        // class or by the block rails tag.
        if (item instanceof net.minecraft.world.item.BlockItem blockItem) {
            BlockState state = blockItem.getBlock().defaultBlockState();
            if (blockItem.getBlock() instanceof net.minecraft.world.level.block.BaseRailBlock
                    || net.minecraft.world.level.block.BaseRailBlock.isRail(state)
                    || state.is(BlockTags.RAILS)) {
                return true;
            }
        }

        // The name fallback applies to any item, block or not. A path of golden_rail matches by
        // its _rail suffix, while railway matches none of the three patterns.
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        if (id != null) {
            String path = id.getPath().toLowerCase(java.util.Locale.ROOT);
            return path.equals("rail") || path.endsWith("_rail") || path.contains("rail_track");
        }
        return false;
    }

    /**
     * Detección de combustibles dedicados: carbón vanilla, tags de fuel y
     * nombres de registro típicos que además queman en el horno.
     */
    private static boolean isDedicatedFuel(ItemStack stack) {
        // Unlike supplyCategory, this also accepts tagged fuels without checking burn time, but
        // name-matched items must also burn.
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        if (item == Items.COAL || item == Items.CHARCOAL || item == Items.COAL_BLOCK) return true;
        if (stack.is(ItemTags.COALS) || stack.is(COMMON_FUELS) || stack.is(LEGACY_FORGE_FUELS)) return true;

        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        // An item with no registry key cannot pass the name test.
        if (id == null) return false;
        String path = id.getPath().toLowerCase(java.util.Locale.ROOT);
        // A path containing coke, peat or briquette is still rejected if its smelting burn time is
        // zero.
        return (path.contains("charcoal") || path.contains("coal") || path.contains("coke")
                || path.contains("briquette") || path.contains("briquet") || path.contains("peat")
                || path.endsWith("_fuel") || path.startsWith("fuel_"))
                && stack.getBurnTime(RecipeType.SMELTING) > 0;
    }

    /**
     * Extrae un ítem quemable del supply (o cofres) si existe.
     * @return tiempo de quemado en ticks o 0 si no hay combustible.
     */
    public static int consumeFuelFromChests(EngineCartEntity engine) {
        // Takes at most one item per call and returns its burn time from the first car that yields
        // fuel. Supply carts are tried before chests, and the method returns 0 only if nothing in
        // any car burns.
        for (SupplyCartEntity supply : supplyCarts(engine)) {
            int burn = consumeFuelFromContainer(engine, supply);
            if (burn > 0) return burn;
        }
        for (MinecartChest chest : chestCarts(engine)) {
            int burn = consumeFuelFromContainer(engine, chest);
            if (burn > 0) return burn;
        }
        return 0;
    }

    /**
     * Walks slots in order and consumes the first burnable stack that is not reserved as a rail,
     * torch or selected bridge material. Plain coal is not reserved, so it is burned.
     */
    private static int consumeFuelFromContainer(EngineCartEntity engine, net.minecraft.world.Container c) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack stack = c.getItem(i);
            if (stack.isEmpty()) continue;
            // Skipping operational supply keeps burnable bridge blocks, and anything else
            // isNonFuelOperationalSupply reserves, from being burned as fuel.
            if (isNonFuelOperationalSupply(engine, stack)) continue;
            int burn = stack.getBurnTime(RecipeType.SMELTING);
            if (burn <= 0) continue;

            // The crafting remainder is read before shrinking, because an emptied stack no longer
            // reports its item; a lava bucket, for example, leaves a bucket.
            ItemStack remainder = stack.hasCraftingRemainingItem() ? stack.getCraftingRemainingItem() : ItemStack.EMPTY;
            stack.shrink(1);
            // If the last item was used, the remainder takes over its slot. Otherwise the
            // remainder goes through insertOperationalSupply, to supply carts first and then
            // chests.
            if (stack.isEmpty()) {
                c.setItem(i, remainder);
            } else if (!remainder.isEmpty()) {
                insertOperationalSupply(engine, remainder.copy());
            }
            c.setChanged();
            return burn;
        }
        return 0;
    }

    /** Extrae un riel colocable (BaseRailBlock) del supply o de cofres. */
    public static ExtractedRail takeRail(EngineCartEntity engine) {
        // Returns null rather than an empty record when neither supply carts nor chests hold a
        // placeable rail.
        for (SupplyCartEntity supply : supplyCarts(engine)) {
            ExtractedRail rail = takeRailFromContainer(supply);
            if (rail != null) return rail;
        }
        for (MinecartChest chest : chestCarts(engine)) {
            ExtractedRail rail = takeRailFromContainer(chest);
            if (rail != null) return rail;
        }
        return null;
    }

    /**
     * Stricter than isSupplyRail: only items whose block default state passes BaseRailBlock.isRail
     * are taken, so items recognised only by registry name stay in the container.
     */
    private static ExtractedRail takeRailFromContainer(net.minecraft.world.Container c) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (s.isEmpty()) continue;
            if (!(s.getItem() instanceof net.minecraft.world.item.BlockItem blockItem)) continue;
            BlockState target = blockItem.getBlock().defaultBlockState();
            if (!net.minecraft.world.level.block.BaseRailBlock.isRail(target)) continue;
            // isRail requires the block to be a BaseRailBlock, so this cast follows from the check
            // above.
            net.minecraft.world.level.block.BaseRailBlock rail =
                    (net.minecraft.world.level.block.BaseRailBlock) blockItem.getBlock();
            // The one-item copy is made before shrinking so it keeps the item and components. A
            // slot that drops to zero is then reset to EMPTY.
            ItemStack taken = s.copyWithCount(1);
            s.shrink(1);
            if (s.isEmpty()) c.setItem(i, ItemStack.EMPTY);
            c.setChanged();
            return new ExtractedRail(taken, rail);
        }
        return null;
    }

    /** Extrae un ítem arbitrario que cumpla el predicate del supply o de cofres. */
    public static ItemStack takeOneMatching(EngineCartEntity engine, java.util.function.Predicate<ItemStack> pred) {
        for (SupplyCartEntity supply : supplyCarts(engine)) {
            ItemStack res = takeOneMatching(supply, pred);
            if (!res.isEmpty()) return res;
        }
        for (MinecartChest chest : chestCarts(engine)) {
            ItemStack res = takeOneMatching(chest, pred);
            if (!res.isEmpty()) return res;
        }
        return ItemStack.EMPTY;
    }

    /**
     * The first matching slot in index order wins, even if a later slot holds a larger stack of
     * the same item.
     */
    private static ItemStack takeOneMatching(net.minecraft.world.Container c, java.util.function.Predicate<ItemStack> pred) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (s.isEmpty()) continue;
            if (!pred.test(s)) continue;
            ItemStack taken = s.copyWithCount(1);
            s.shrink(1);
            if (s.isEmpty()) c.setItem(i, ItemStack.EMPTY);
            c.setChanged();
            return taken;
        }
        return ItemStack.EMPTY;
    }

    // ===== Insert con fallback =====

    /** Inserta una stack preservando supply operativo; si no cabe, cae en cofres. */
    public static ItemStack insertOperationalSupply(EngineCartEntity engine, ItemStack stack) {
        // Works on a copy, so the caller's stack is never shrunk. Each supply cart reports how
        // many items it accepted, and whatever is left goes to insertIntoChests. The returned
        // stack is what did not fit anywhere; EMPTY means all of it was stored.
        ItemStack remaining = stack.copy();
        for (SupplyCartEntity supply : supplyCarts(engine)) {
            if (remaining.isEmpty()) return ItemStack.EMPTY;
            int inserted = supply.insertFromSupplyHopper(remaining, remaining.getCount());
            if (inserted > 0) remaining.shrink(inserted);
        }
        if (remaining.isEmpty()) return ItemStack.EMPTY;
        return insertIntoChests(engine, remaining);
    }

    /**
     * Simula sobre una copia de los slots si una multilista cabe completa.
     * No modifica cofres.
     */
    public static boolean canFitAll(EngineCartEntity engine, List<ItemStack> stacks) {
        // Only chest carts are simulated; supply carts are ignored here. With no chests, the
        // answer is true only if every stack in the list is empty.
        List<MinecartChest> chests = chestCarts(engine);
        if (chests.isEmpty()) return stacks.stream().allMatch(ItemStack::isEmpty);

        // Slot copies let the whole list be placed cumulatively without touching the real chests,
        // so two stacks competing for the same free slot are counted correctly.
        List<List<ItemStack>> simulated = new ArrayList<>(chests.size());
        for (MinecartChest chest : chests) {
            List<ItemStack> slots = new ArrayList<>(chest.getContainerSize());
            for (int i = 0; i < chest.getContainerSize(); i++) slots.add(chest.getItem(i).copy());
            simulated.add(slots);
        }

        // Each stack first tops up matching stacks and then fills empty slots, one chest at a
        // time, in the same order as insertIntoChests. Example: one chest with a single free slot
        // and two 64-count cobblestone stacks. The first fills that slot, the second finds no
        // room, and the method returns false.
        for (ItemStack source : stacks) {
            ItemStack remaining = source.copy();
            if (remaining.isEmpty()) continue;
            for (int chestIndex = 0; chestIndex < chests.size() && !remaining.isEmpty(); chestIndex++) {
                MinecartChest chest = chests.get(chestIndex);
                List<ItemStack> slots = simulated.get(chestIndex);
                for (int slot = 0; slot < slots.size() && !remaining.isEmpty(); slot++) {
                    ItemStack current = slots.get(slot);
                    if (current.isEmpty()
                            || !net.minecraft.world.item.ItemStack.isSameItemSameComponents(current, remaining)) {
                        continue;
                    }
                    // The limit is the smaller of the chest cap and the item cap. The moved value
                    // can be zero or negative for a full or overfilled slot, which the guard
                    // skips.
                    int limit = Math.min(chest.getMaxStackSize(remaining), current.getMaxStackSize());
                    int moved = Math.min(limit - current.getCount(), remaining.getCount());
                    if (moved > 0) {
                        current.grow(moved);
                        remaining.shrink(moved);
                    }
                }
                for (int slot = 0; slot < slots.size() && !remaining.isEmpty(); slot++) {
                    if (!slots.get(slot).isEmpty()) continue;
                    // Empty slots use only the container cap for this item, matching
                    // insertIntoChests.
                    int moved = Math.min(chest.getMaxStackSize(remaining), remaining.getCount());
                    slots.set(slot, remaining.copyWithCount(moved));
                    remaining.shrink(moved);
                }
            }
            if (!remaining.isEmpty()) return false;
        }
        return true;
    }

    /** Inserta en cofres; retorna cualquier resto. */
    public static ItemStack insertIntoChests(EngineCartEntity engine, ItemStack stack) {
        // Copies the input, then for each chest in train order merges into matching stacks and
        // then fills empty slots. It returns early once everything is placed and otherwise returns
        // what is left.
        ItemStack remaining = stack.copy();
        if (remaining.isEmpty()) return ItemStack.EMPTY;
        for (MinecartChest chest : chestCarts(engine)) {
            // Primero acumular en stacks existentes
            for (int i = 0; i < chest.getContainerSize(); i++) {
                if (remaining.isEmpty()) break;
                ItemStack slot = chest.getItem(i);
                if (slot.isEmpty()) continue;
                if (ItemStack.isSameItemSameComponents(slot, remaining)) {
                    // Same limit rule as canFitAll; a full slot gives zero or negative space and
                    // is skipped.
                    int max = Math.min(chest.getMaxStackSize(remaining), slot.getMaxStackSize());
                    int space = max - slot.getCount();
                    if (space <= 0) continue;
                    int move = Math.min(space, remaining.getCount());
                    slot.grow(move);
                    remaining.shrink(move);
                    chest.setChanged();
                }
            }
            // Luego slots vacíos
            for (int i = 0; i < chest.getContainerSize(); i++) {
                if (remaining.isEmpty()) break;
                if (!chest.getItem(i).isEmpty()) continue;
                int max = chest.getMaxStackSize(remaining);
                int move = Math.min(max, remaining.getCount());
                // setItem receives a fresh copy of the moved count, so the slot never shares the
                // remaining stack.
                chest.setItem(i, remaining.copyWithCount(move));
                remaining.shrink(move);
                chest.setChanged();
            }
            if (remaining.isEmpty()) return ItemStack.EMPTY;
        }
        return remaining;
    }

    // ===== Hopper desde cofre previo =====

    /**
     * Succiona UN ítem desde el tramo continuo de cofres acoplados hacia este
     * hopper cart. Retorna true si se movió un ítem.
     */
    public static boolean pullOneFromCoupledChestChain(MinecartHopper hopper) {
        // Both the vanilla enabled state and the manual flag must allow transfer. The scan moves
        // one item from the first non-empty slot the hopper accepts, and if moveOne fails it keeps
        // looking in later slots and chests.
        if (!hopper.isEnabled() || isManuallyDisabled(hopper)) return false;
        List<MinecartChest> chests = linkedChestChain(hopper);
        for (MinecartChest chest : chests) {
            for (int i = 0; i < chest.getContainerSize(); i++) {
                ItemStack slot = chest.getItem(i);
                if (slot.isEmpty()) continue;
                if (!moveOne(slot, hopper)) continue;
                if (slot.isEmpty()) chest.setItem(i, ItemStack.EMPTY);
                chest.setChanged();
                hopper.setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * The hopper's own UUID is seeded as visited, so the walk never passes back through it. A
     * separate branch starts from each direct neighbor.
     */
    private static List<MinecartChest> linkedChestChain(MinecartHopper hopper) {
        List<MinecartChest> out = new ArrayList<>();
        Set<UUID> visited = new HashSet<>();
        visited.add(hopper.getUUID());
        for (AbstractMinecart neighbor : TrainCoupling.neighbors(hopper)) {
            walkChestCargoLink(neighbor, hopper.getUUID(), visited, out);
        }
        return out;
    }

    private static void walkChestCargoLink(AbstractMinecart cart, UUID from, Set<UUID> visited,
                                           List<MinecartChest> out) {
        // Set.add returns false for a car already seen, which stops cycles and keeps any chest
        // from being listed twice.
        if (!visited.add(cart.getUUID())) return;
        // A car that is neither a chest nor a transparent car ends the branch. For example, in
        // hopper, music cart, chest, engine, chest, only the first chest is collected, because the
        // walk stops at the engine.
        if (cart instanceof MinecartChest chest) {
            out.add(chest);
        } else if (cart instanceof MusicCartEntity
                || cart instanceof ChunkLoaderCartEntity
                || cart instanceof SupplyCartEntity) {
            /* Vagones transparentes: se atraviesan sin añadirlos a la cadena. */
        } else {
            return;
        }
        for (AbstractMinecart neighbor : TrainCoupling.neighbors(cart)) {
            // The car just left is skipped. Only chests and transparent cars are recursed into,
            // which matches the filter at the top.
            if (neighbor.getUUID().equals(from)) continue;
            if (neighbor instanceof MinecartChest
                    || neighbor instanceof MusicCartEntity
                    || neighbor instanceof ChunkLoaderCartEntity
                    || neighbor instanceof SupplyCartEntity) {
                walkChestCargoLink(neighbor, cart.getUUID(), visited, out);
            }
        }
    }

    // ===== Filtros de combustible / supply operativo =====

    public static boolean isReservedTrainSupply(AbstractMinecart source, ItemStack stack) {
        // Any stack with a smelting burn time counts as reserved, as well as every non-fuel
        // operational item.
        if (stack.isEmpty()) return false;
        if (stack.getBurnTime(RecipeType.SMELTING) > 0) return true;
        return isNonFuelOperationalSupply(source, stack);
    }

    /**
     * Rails, torches and bridge materials chosen on a track layer. Coal and other plain fuels are
     * not included, so the fuel search may still consume them.
     */
    public static boolean isNonFuelOperationalSupply(AbstractMinecart source, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (isSupplyRail(stack)) return true;
        if (isTrackLayerTorch(stack)) return true;
        return isSelectedBridgeMaterial(source, stack);
    }

    /** Materiales realmente seleccionados para construir puentes. */
    public static boolean isSelectedBridgeMaterial(AbstractMinecart source, ItemStack stack) {
        // Scans the loaded consist reachable from the given cart. A stack matches if it has the
        // same item and components as some track layer's bridge template; the count is ignored.
        if (source == null || stack.isEmpty()) return false;
        for (AbstractMinecart cart : TrainCoupling.collectLoadedConsist(source)) {
            if (cart instanceof TrackLayerCartEntity track) {
                ItemStack bridge = track.getBridgeTemplate();
                if (!bridge.isEmpty()
                        && net.minecraft.world.item.ItemStack.isSameItemSameComponents(bridge, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Detección semántica de antorchas. No usa listas completas de cada mod:
     * inspecciona tags, clases de antorcha cuando están disponibles y, como
     * respaldo, el ID registrado del ítem.
     */
    public static boolean isTrackLayerTorch(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        // Vanilla torches, including the redstone torch, are matched directly.
        if (item == Items.TORCH || item == Items.SOUL_TORCH || item == Items.REDSTONE_TORCH) return true;
        if (stack.is(COMMON_TORCHES) || stack.is(LEGACY_FORGE_TORCHES)) return true;

        if (item instanceof net.minecraft.world.item.BlockItem blockItem) {
            net.minecraft.world.level.block.Block block = blockItem.getBlock();
            // Any block extending BaseTorchBlock counts. Other blocks count only if their
            // description ID mentions torch and they emit light, so a torchflower does not match
            // here.
            if (block instanceof net.minecraft.world.level.block.BaseTorchBlock) return true;
            String key = block.getDescriptionId().toLowerCase(java.util.Locale.ROOT);
            if (key.contains("torch") && block.defaultBlockState().getLightEmission() > 0) return true;
        }

        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        if (id == null) return false;
        String path = id.getPath().toLowerCase(java.util.Locale.ROOT);
        // A path of redstone_torch matches by its suffix, while torchflower matches none of the
        // three patterns.
        return path.equals("torch") || path.endsWith("_torch") || path.contains("torch_");
    }

    // ===== Helpers internos =====

    private static boolean moveOne(ItemStack source, Container destination) {
        // Mutates the source stack in place, and the caller must clear the slot if it becomes
        // empty. Slots the destination rejects through canPlaceItem are skipped. The first
        // acceptable slot that is empty, or holds a matching stack with room, gets the item, so an
        // empty slot can win over a later partial stack.
        if (source.isEmpty()) return false;
        for (int slot = 0; slot < destination.getContainerSize(); slot++) {
            if (!destination.canPlaceItem(slot, source)) continue;
            ItemStack current = destination.getItem(slot);
            if (current.isEmpty()) {
                destination.setItem(slot, source.copyWithCount(1));
                source.shrink(1);
                return true;
            }
            if (ItemStack.isSameItemSameComponents(current, source)) {
                int max = Math.min(destination.getMaxStackSize(source), current.getMaxStackSize());
                if (current.getCount() < max) {
                    current.grow(1);
                    source.shrink(1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empuja hasta 16 ítems del Minecart Hopper hacia el contenedor situado
     * bajo el riel sobre el que está el cart, primero vía IItemHandler y, si
     * no hay, vía Container.
     *
     * Retorna true si se movió al menos un ítem.
     */
    public static boolean pushQuicklyIntoContainerBelow(MinecartHopper hopper) {
        // A hopper that is vanilla-disabled or manually disabled pushes nothing.
        if (!hopper.isEnabled() || isManuallyDisabled(hopper)) return false;

        // Localiza el riel del cart (su bloque, el de abajo o el de arriba);
        // el destino es el bloque bajo ese riel.
        BlockPos cartRail = null;
        // Candidates are tried in the order own block, below, above, and the first rail found is
        // used, so a rail in the cart's own block takes priority.
        for (BlockPos candidate : new BlockPos[]{
                hopper.blockPosition(), hopper.blockPosition().below(), hopper.blockPosition().above()
        }) {
            if (net.minecraft.world.level.block.BaseRailBlock.isRail(hopper.level().getBlockState(candidate))) {
                cartRail = candidate;
                break;
            }
        }
        if (cartRail == null) return false;

        // The destination is the block under the rail, not under the cart, so the result is the
        // same whichever candidate matched.
        BlockPos below = cartRail.below();
        BlockState belowSt = hopper.level().getBlockState(below);
        BlockEntity belowBe = hopper.level().getBlockEntity(below);
        // The item-handler capability is requested from the UP side, as if inserting from above.
        // When present, it replaces the vanilla container path entirely.
        IItemHandler belowHandler = hopper.level().getCapability(
                net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                below, belowSt, belowBe, Direction.UP);
        // The 16-item budget is shared across slots. For example, with slot 0 holding 10 and slot
        // 1 holding 20, and all accepted, 10 then 6 move and 14 remain in slot 1.
        int budget = 16;
        boolean pushed = false;
        if (belowHandler != null) {
            // Hasta 16 ítems por llamada, repartidos entre los slots del cart.
            for (int slot = 0; slot < hopper.getContainerSize() && budget > 0; slot++) {
                ItemStack source = hopper.getItem(slot);
                if (source.isEmpty()) continue;
                int wanted = Math.min(budget, source.getCount());
                ItemStack leftover = source.copyWithCount(wanted);
                for (int target = 0; target < belowHandler.getSlots() && !leftover.isEmpty(); target++) {
                    // Passing false performs a real insert. Each call returns what did not fit,
                    // which is then offered to the next target slot.
                    leftover = belowHandler.insertItem(target, leftover, false);
                }
                // The source is shrunk only by the count that actually left, so a partial insert
                // keeps the rest in the cart.
                int moved = wanted - leftover.getCount();
                if (moved > 0) {
                    source.shrink(moved);
                    if (source.isEmpty()) hopper.setItem(slot, ItemStack.EMPTY);
                    budget -= moved;
                    pushed = true;
                }
            }
            if (pushed) hopper.setChanged();
            return pushed;
        }
        // The vanilla lookup covers block containers and container entities at that position. The
        // identity check skips the case where it returns this cart itself.
        Container belowContainer = HopperBlockEntity.getContainerAt(hopper.level(), below);
        if (belowContainer == null || belowContainer == hopper) return false;

        for (int slot = 0; slot < hopper.getContainerSize() && budget > 0; slot++) {
            ItemStack source = hopper.getItem(slot);
            if (source.isEmpty()) continue;
            int wanted = Math.min(budget, source.getCount());
            ItemStack leftover = source.copyWithCount(wanted);
            // Vanilla hopper insertion with the cart as the source, again entering from the UP
            // face, so the target's side rules apply.
            leftover = HopperBlockEntity.addItem(hopper, belowContainer, leftover, Direction.UP);
            int moved = wanted - leftover.getCount();
            if (moved > 0) {
                source.shrink(moved);
                if (source.isEmpty()) hopper.setItem(slot, ItemStack.EMPTY);
                budget -= moved;
                pushed = true;
            }
        }
        if (pushed) {
            hopper.setChanged();
            belowContainer.setChanged();
        }
        return pushed;
    }

    public static boolean isManuallyDisabled(MinecartHopper hopper) {
        // A missing key reads as false, so hoppers start out not manually disabled.
        return hopper.getPersistentData().getBoolean(
                "RangesTrainsManualHopperDisabled");
    }

    public static boolean toggleManualHopper(MinecartHopper hopper) {
        // Flips the stored flag and sets the vanilla enabled state to match. It returns true when
        // the hopper ends up enabled.
        boolean disabled = !isManuallyDisabled(hopper);
        hopper.getPersistentData().putBoolean(
                "RangesTrainsManualHopperDisabled", disabled);
        hopper.setEnabled(!disabled);
        return !disabled;
    }

    public static void enforceManualHopperState(MinecartHopper hopper) {
        // Only ever switches the hopper off. Clearing the flag and turning the hopper back on is
        // done only by toggleManualHopper.
        if (isManuallyDisabled(hopper) && hopper.isEnabled()) {
            hopper.setEnabled(false);
        }
    }
}
