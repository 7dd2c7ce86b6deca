/*
 * Server-side NeoForge event handlers for minecarts and mod blocks. Removals that destroy a cart
 * drop its couplings. Each cart tick runs passenger rules, coupling upkeep and hopper behaviour
 * before and after the vanilla tick. A wrench couples carts in two clicks, with the pending first
 * cart stored in the player's persistent NBT between the clicks. Right-clicks on the mod's block
 * entities with the main hand open menus or change their settings.
 */
package com.zalletec.rangestrains.train;

import com.zalletec.rangestrains.Config;
import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.CrossingRailBlock;
import com.zalletec.rangestrains.block.JunctionRailBlock;
import com.zalletec.rangestrains.block.entity.CartEmptySensorBlockEntity;
import com.zalletec.rangestrains.block.entity.FreightStorageBlockEntity;
import com.zalletec.rangestrains.block.entity.StationRailBlockEntity;
import com.zalletec.rangestrains.block.entity.SupplySensorBlockEntity;
import com.zalletec.rangestrains.block.entity.TrafficControlBlockEntity;
import com.zalletec.rangestrains.entity.ChunkLoaderCartEntity;
import com.zalletec.rangestrains.entity.EngineCartEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.MinecartHopper;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class CouplingHandler {
    /**
     * NBT key in the player's persistent data that holds the UUID of the first cart picked with
     * the wrench. Its presence means a pick is pending, and every later wrench click on a cart
     * reads or clears it.
     */
    private static final String FIRST = "RangesTrainsWrenchFirst";

    @SubscribeEvent
    public void onCartRemoved(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof AbstractMinecart cart) || event.getLevel().isClientSide) {
            return;
        }
        Entity.RemovalReason reason = cart.getRemovalReason();
        // shouldDestroy is true for killed or discarded carts and false for chunk unloads and
        // dimension changes, so couplings survive a cart merely unloading.
        if (reason != null && reason.shouldDestroy()) {
            TrainCoupling.unlinkAll(cart);
        }
    }

    @SubscribeEvent
    public void onMinecartTickPre(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractMinecart cart) || cart.level().isClientSide) return;

        // Engine carts keep only player riders, while range utility carts carry no riders at all.
        if (cart instanceof EngineCartEntity) {
            // The list is copied because stopRiding changes the cart's passenger list while the
            // loop walks it.
            for (Entity passenger : List.copyOf(cart.getPassengers())) {
                if (!(passenger instanceof Player)) passenger.stopRiding();
            }
        } else if (TrainTrafficController.isRangeUtilityCart(cart)
                && cart.isVehicle()) {
            cart.ejectPassengers();
        }

        // The Pre phase runs before the cart's own movement this tick, so coupling preparation and
        // obstacle pushing act on the position it is about to move from.
        TrainCoupling.prepareRunningCartForTick(cart);
        TrainTrafficController.pushLivingObstacles(cart);

        // The manual hopper state is enforced in both the Pre and Post phases, so it is set on
        // either side of the vanilla tick.
        if (cart instanceof MinecartHopper hopper) {
            TrainInventory.enforceManualHopperState(hopper);
        }
    }

    @SubscribeEvent
    public void onMinecartTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof AbstractMinecart cart) || cart.level().isClientSide) return;
        TrainCoupling.maintainPassiveCoupling(cart);
        if (cart instanceof MinecartHopper hopper) {
            TrainInventory.enforceManualHopperState(hopper);
            // The hopper first pushes into the container below and only then pulls one item along
            // the coupled chain.
            TrainInventory.pushQuicklyIntoContainerBelow(hopper);
            TrainInventory.pullOneFromCoupledChestChain(hopper);
        }
    }

    @SubscribeEvent
    public void onCartInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof AbstractMinecart cart)) return;
        Player player = event.getEntity();
        ItemStack held = player.getItemInHand(event.getHand());

        // Any non-wrench main-hand click on a chunk loader cart opens its menu instead of riding
        // it. A wrench click falls through to the coupling logic below.
        if (cart instanceof ChunkLoaderCartEntity chunkLoader
                && event.getHand() == InteractionHand.MAIN_HAND
                && !held.is(RangesTrains.WRENCH.get())) {
            event.setCanceled(true);
            // Cancelling on both sides with sidedSuccess gives SUCCESS on the client and CONSUME
            // on the server, so the hand swings once and vanilla handling is skipped.
            event.setCancellationResult(InteractionResult.sidedSuccess(player.level().isClientSide));
            if (!player.level().isClientSide && player instanceof ServerPlayer sp) {
                // The cart's entity id goes into the menu buffer so the client side can find the
                // same cart.
                sp.openMenu(chunkLoader, buffer -> buffer.writeVarInt(chunkLoader.getId()));
            }
            return;
        }

        // Sneak plus a main-hand click without a wrench toggles the hopper cart. It is checked
        // before the wrench branch, and a wrench never matches here.
        if (cart instanceof MinecartHopper hopper
                && player.isShiftKeyDown()
                && event.getHand() == InteractionHand.MAIN_HAND
                && !held.is(RangesTrains.WRENCH.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(player.level().isClientSide));
            if (!player.level().isClientSide) {
                boolean enabled = TrainInventory.toggleManualHopper(hopper);
                player.displayClientMessage(Component.literal(
                        "Hopper cart " + (enabled ? "enabled." : "disabled.")), true);
            }
            return;
        }

        // Everything from here needs the wrench, in either hand.
        if (!held.is(RangesTrains.WRENCH.get())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(player.level().isClientSide));
        // The client stops after cancelling, and all coupling state changes happen on the server.
        if (player.level().isClientSide) return;

        if (player.isShiftKeyDown()) {
            int removed = TrainCoupling.unlinkAll(cart);
            player.displayClientMessage(Component.literal(removed == 0
                    ? "This cart is not coupled."
                    : "Uncoupled " + removed + " connection" + (removed == 1 ? "." : "s.")), true);
            // A sneak-uncouple also drops any pending first pick, so the next plain click starts a
            // new selection.
            player.getPersistentData().remove(FIRST);
            damageWrench(held, (ServerPlayer) player, event.getHand());
            return;
        }

        CompoundTag data = player.getPersistentData();
        // First click: store this cart's UUID and wait. Second click: the stored UUID names the
        // first cart and this cart is the second.
        if (!data.hasUUID(FIRST)) {
            data.putUUID(FIRST, cart.getUUID());
            player.displayClientMessage(Component.literal("First cart selected. Right-click the second cart.")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        ServerLevel level = (ServerLevel) player.level();
        UUID firstId = data.getUUID(FIRST);
        // The pick is cleared before validation, so a failed or refused attempt never leaves a
        // stale selection behind.
        data.remove(FIRST);
        // The UUID is resolved only among entities in this server level, so a first cart that has
        // unloaded or left the dimension is reported as unavailable.
        Entity first = level.getEntity(firstId);
        if (!(first instanceof AbstractMinecart firstCart) || !firstCart.isAlive()) {
            player.displayClientMessage(Component.literal("The first cart is no longer available.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Picking two carts that are already linked toggles the link off rather than refusing.
        if (TrainCoupling.areLinked(firstCart, cart)) {
            TrainCoupling.unlink(firstCart, cart);
            player.displayClientMessage(Component.literal("Carts uncoupled."), true);
            damageWrench(held, (ServerPlayer) player, event.getHand());
            return;
        }
        // canLink returns null when the pair may link, or a message explaining the refusal. A
        // refusal costs no wrench durability.
        String reason = TrainCoupling.canLink(firstCart, cart);
        if (reason != null) {
            player.displayClientMessage(Component.literal(reason).withStyle(ChatFormatting.RED), true);
            return;
        }
        TrainCoupling.link(firstCart, cart);
        // Only the loaded part of the consist is counted. For example, four loaded carts with a
        // limit of 8 shows "Train length: 4/8".
        int loaded = TrainCoupling.collectLoadedConsist(firstCart).size();
        player.displayClientMessage(Component.literal("Carts coupled. Train length: " + loaded + "/" + Config.maxTrainCars()), true);
        damageWrench(held, (ServerPlayer) player, event.getHand());
    }

    @SubscribeEvent
    public void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // The off-hand event is ignored, so one click never triggers two actions.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        ItemStack held = event.getItemStack();
        BlockEntity blockEntity = level.getBlockEntity(pos);

        // A wrench on a crossing rail cycles its priority. On a junction rail, a sneak-click
        // cycles the track layer route and a plain click toggles auto-routing.
        if (blockEntity instanceof TrafficControlBlockEntity traffic && held.is(RangesTrains.WRENCH.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
            if (!level.isClientSide()) {
                BlockState state = level.getBlockState(pos);
                if (state.getBlock() instanceof CrossingRailBlock) {
                    traffic.cycleCrossingPriority();
                    player.displayClientMessage(Component.literal("Crossing traffic: " + traffic.crossingPriorityName()), true);
                } else if (state.getBlock() instanceof JunctionRailBlock) {
                    if (player.isShiftKeyDown()) {
                        traffic.cycleJunctionTrackLayerRoute();
                        Direction branch = state.getValue(JunctionRailBlock.FACING);
                        player.displayClientMessage(Component.literal("Track Layer "
                                + JunctionRailBlock.routeName(branch, traffic.junctionTrackLayerRoute())), true);
                    } else {
                        traffic.toggleJunctionAutoRouting();
                        player.displayClientMessage(traffic.junctionRuleText(), true);
                    }
                }
            }
        } else if (blockEntity instanceof FreightStorageBlockEntity freightStorage
                && !(player.isShiftKeyDown() && !held.isEmpty())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
            if (!level.isClientSide() && player instanceof ServerPlayer sp) {
                sp.openMenu(freightStorage, buffer -> buffer.writeBlockPos(pos));
            }
        } else if (blockEntity instanceof SupplySensorBlockEntity supplySensor) {
            // A sneak-click with a block item on the top face, where the space above is
            // replaceable, is passed to vanilla so blocks can be stacked on the sensor.
            if (player.isShiftKeyDown() && held.getItem() instanceof BlockItem
                    && event.getFace() == Direction.UP
                    && level.getBlockState(pos.above()).canBeReplaced()) {
                return;
            }
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
            if (level.isClientSide()) return;
            // With an item held, a plain click adds it as a requirement and a sneak-click
            // subtracts it. The result text comes back from the sensor.
            if (!held.isEmpty()) {
                String result = player.isShiftKeyDown()
                        ? supplySensor.subtractRequirement(held)
                        : supplySensor.addRequirement(held);
                player.displayClientMessage(Component.literal("Supply Sensor: " + result), true);
            } else if (player.isShiftKeyDown()) {
                supplySensor.clearRequirements();
                player.displayClientMessage(Component.literal("Supply Sensor requirements cleared."), true);
            } else if (level instanceof ServerLevel serverLevel) {
                // The full configuration goes to chat (overlay false) rather than the action bar
                // used elsewhere.
                player.displayClientMessage(supplySensor.configurationText(serverLevel), false);
            }
        } else if (blockEntity instanceof CartEmptySensorBlockEntity emptySensor && held.isEmpty()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
            if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) return;
            if (player.isShiftKeyDown()) {
                // Each sneak-click steps the dwell setting forward by one.
                emptySensor.cycleDwell(1);
                player.displayClientMessage(Component.literal("Cart Empty Sensor: empty timer set to "
                        + emptySensor.dwellSeconds() + "s"), true);
            } else {
                player.displayClientMessage(Component.literal(emptySensor.status(serverLevel).getString()
                        + " | timer " + emptySensor.dwellSeconds() + "s (sneak-right-click to change)"), true);
            }
        } else if (blockEntity instanceof StationRailBlockEntity station
                && !(player.isShiftKeyDown() && held.getItem() instanceof BlockItem)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
            if (!level.isClientSide() && player instanceof ServerPlayer sp) {
                sp.openMenu(station, buffer -> buffer.writeBlockPos(pos));
            }
        }
    }

    private static void damageWrench(ItemStack stack, ServerPlayer player, InteractionHand hand) {
        // The hand is mapped to its equipment slot so the break effect and stack removal apply to
        // the hand that used the wrench.
        EquipmentSlot slot = hand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
        stack.hurtAndBreak(1, player, slot);
    }
}
