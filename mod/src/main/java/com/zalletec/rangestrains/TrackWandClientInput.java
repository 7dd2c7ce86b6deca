/*
 * Turns a use press while a track wand is held into exactly one TrackWandUsePayload. Key events,
 * mouse events, use-item events and a per-tick poll all call press. The shared held flag debounces
 * them, so the press is sent by whichever path sees it first and the rest return early. held is
 * cleared on a release event, on a tick where use is not down, or when the player is not ready or
 * holds no wand. announced and hadWand show a one-time chat notice the first time a wand is held.
 */
package com.zalletec.rangestrains;

import com.mojang.blaze3d.platform.InputConstants;
import com.zalletec.rangestrains.item.TrackWandItem;
import com.zalletec.rangestrains.network.TrackWandUsePayload;
import com.zalletec.rangestrains.track.RailAimTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Detects use-key presses while a track wand is held, via keyboard/mouse events plus a
 * per-tick poll, looks up the aimed rail on the client and sends it to the server.
 */
public final class TrackWandClientInput {
    /**
     * True from a press until use is seen released; it stops repeats within one physical press
     * across all four paths.
     */
    private boolean held;
    /**
     * Never reset, so the ready notice appears at most once per instance.
     */
    private boolean announced;
    /**
     * Whether the previous ready tick saw a wand; cleared whenever the wand or readiness is lost.
     */
    private boolean hadWand;

    /**
     * No open screen is required, so keys typed into chat or an inventory never count as wand use.
     */
    private boolean ready(Minecraft mc) {
        return mc.player != null && mc.level != null && mc.screen == null;
    }

    /**
     * The main hand is checked first, so a wand in both hands yields MAIN_HAND.
     */
    private InteractionHand wandHand(Minecraft mc) {
        if (mc.player == null) {
            return null;
        }
        if (mc.player.getMainHandItem().getItem() instanceof TrackWandItem) {
            return InteractionHand.MAIN_HAND;
        }
        if (mc.player.getOffhandItem().getItem() instanceof TrackWandItem) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }

    /**
     * Reads GLFW state directly, bounds-checking the binding first. For example, a mouse binding
     * of value 1 queries button 1, and keyboard codes must lie between 32 and GLFW_KEY_LAST.
     * Values out of range, and other key types, fall back to the mapping's own isDown.
     */
    private boolean rawUseDown(Minecraft mc) {
        InputConstants.Key key = mc.options.keyUse.getKey();
        long window = mc.getWindow().getWindow();
        if (key.getType() == InputConstants.Type.MOUSE) {
            int button = key.getValue();
            return button >= 0 && button <= GLFW.GLFW_MOUSE_BUTTON_LAST && GLFW.glfwGetMouseButton(window, button) == GLFW.GLFW_PRESS;
        }
        if (key.getType() == InputConstants.Type.KEYSYM) {
            int code = key.getValue();
            return code >= 32 && code <= GLFW.GLFW_KEY_LAST && GLFW.glfwGetKey(window, code) == GLFW.GLFW_PRESS;
        }
        return mc.options.keyUse.isDown();
    }

    /**
     * The use event is not cancelled, so the vanilla use still proceeds. Only the wand's hand
     * counts: with wands in both hands, the off-hand event is ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void useItem(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!ready(mc) || event.getHand() != wandHand(mc)) {
            return;
        }
        press(mc, "use item");
    }

    /**
     * Acts only when use is bound to this mouse button. A release clears held, a press calls
     * press, and other actions are ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void mousePressed(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (!ready(mc) || wandHand(mc) == null) {
            return;
        }
        InputConstants.Key key = mc.options.keyUse.getKey();
        if (key.getType() != InputConstants.Type.MOUSE || key.getValue() != event.getButton()) {
            return;
        }
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            held = false;
            return;
        }
        if (event.getAction() == GLFW.GLFW_PRESS) {
            press(mc, "mouse");
        }
    }

    /**
     * The keyboard counterpart of mousePressed. GLFW_REPEAT actions fall through untouched, so
     * holding the key never resends.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void keyPressed(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        if (!ready(mc) || wandHand(mc) == null) {
            return;
        }
        InputConstants.Key key = mc.options.keyUse.getKey();
        if (key.getType() != InputConstants.Type.KEYSYM || key.getValue() != event.getKey()) {
            return;
        }
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            held = false;
            return;
        }
        if (event.getAction() == GLFW.GLFW_PRESS) {
            press(mc, "key");
        }
    }

    /**
     * Catches presses the events missed and clears held once use is no longer down.
     */
    @SubscribeEvent
    public void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!ready(mc)) {
            held = false;
            hadWand = false;
            return;
        }
        InteractionHand hand = wandHand(mc);
        if (hand == null) {
            held = false;
            hadWand = false;
            return;
        }
        // True on the first ready tick with a wand after a tick without one.
        if (!hadWand) {
            if (!announced) {
                mc.player.displayClientMessage(Component.literal(
                        "Track Wand ready (1.2.0). Right-click a rail to select it."), false);
                RangesTrains.LOGGER.info("[TrackWand 1.2.0] Independent client input subscriber is active");
                announced = true;
            }
            hadWand = true;
        }

        // Either source counts as pressed, covering bindings that the raw GLFW check rejects.
        boolean pressed = rawUseDown(mc) || mc.options.keyUse.isDown();
        if (!pressed) {
            held = false;
            return;
        }
        // Skipped when an input event already handled this press earlier in the tick.
        if (!held) {
            press(mc, "tick/raw");
        }
    }

    /**
     * held is set before the rail lookup, so a press that finds no rail is still sent only once.
     */
    private void press(Minecraft mc, String source) {
        InteractionHand hand = wandHand(mc);
        if (hand == null || held || !ready(mc)) {
            return;
        }
        held = true;
        // Direct aim is tried first; the search near the hit block runs only when the crosshair
        // hit a block.
        BlockPos rail = RailAimTarget.find(mc.level, mc.player);
        if (rail == null && mc.hitResult instanceof BlockHitResult hit) {
            rail = RailAimTarget.findNearHit(mc.level, mc.player, hit);
        }
        if (rail != null) {
            mc.player.displayClientMessage(Component.literal(
                    "Track Wand 1.2.0: click received (" + source + "), rail "
                            + rail.toShortString() + "."), false);
            RangesTrains.LOGGER.info("[TrackWand 1.2.0] Client click via {}: rail {}", source, rail);
            PacketDistributor.sendToServer(new TrackWandUsePayload(rail, true, true, hand));
            return;
        }
        // With no block hit, BlockPos.ZERO is sent and the hitBlock flag is false.
        BlockPos hitPos = mc.hitResult instanceof BlockHitResult hit ? hit.getBlockPos() : BlockPos.ZERO;
        boolean hitBlock = mc.hitResult instanceof BlockHitResult;
        mc.player.displayClientMessage(Component.literal(
                "Track Wand 1.2.0: click received (" + source + "), no rail found."), false);
        RangesTrains.LOGGER.info("[TrackWand 1.2.0] Client click via {}: no rail found", source);
        PacketDistributor.sendToServer(new TrackWandUsePayload(hitPos, hitBlock, false, hand));
    }
}
