/*
 * Client screen for an engine cart. Four buttons send ids 0 to 3 (run toggle, ride, forward,
 * reverse) through the container button-click path, and the screen changes no engine state itself.
 * On every container tick, updateButtons relabels them from the engine's running and reversed
 * flags and from whether the local player is riding with it. The background draws three slot
 * frames, the remaining burn ticks and a hint naming the key that reopens the controls.
 */
package com.zalletec.rangestrains.client;

import com.zalletec.rangestrains.RangesTrainsClient;
import com.zalletec.rangestrains.menu.EngineCartMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class EngineCartScreen extends AbstractContainerScreen<EngineCartMenu> {
    private Button runButton;
    private Button rideButton;
    private Button forwardButton;
    private Button reverseButton;

    public EngineCartScreen(EngineCartMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
    }

    @Override
    protected void init() {
        super.init();
        // The empty label is replaced by GO or STOP in updateButtons, which runs at the end of
        // init.
        runButton = addRenderableWidget(Button.builder(Component.empty(), b -> click(0))
                .bounds(leftPos + 7, topPos + 18, 36, 20).build());
        rideButton = addRenderableWidget(Button.builder(Component.literal("Ride"), b -> click(1))
                .bounds(leftPos + 46, topPos + 18, 36, 20).build());
        forwardButton = addRenderableWidget(Button.builder(Component.literal("FWD"), b -> click(2))
                .bounds(leftPos + 85, topPos + 18, 40, 20).build());
        reverseButton = addRenderableWidget(Button.builder(Component.literal("REV"), b -> click(3))
                .bounds(leftPos + 128, topPos + 18, 40, 20).build());
        updateButtons();
    }

    /**
     * The guard skips the send while minecraft or gameMode is null, so a click then does nothing.
     */
    private void click(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateButtons();
    }

    private void updateButtons() {
        // Each widget is null-checked because containerTick could run before init has built the
        // buttons.
        if (runButton != null) runButton.setMessage(Component.literal(menu.engine.isRunning() ? "STOP" : "GO"));
        if (forwardButton != null) {
            // FWD and REV work as a pair: the current direction is bracketed and disabled. For
            // example, when not reversed, FWD shows [FWD] and is inactive while REV shows REV and
            // is active, and clicking it sends id 3.
            forwardButton.setMessage(Component.literal(menu.engine.isReversed() ? "FWD" : "[FWD]"));
            forwardButton.active = menu.engine.isReversed();
        }
        if (reverseButton != null) {
            reverseButton.setMessage(Component.literal(menu.engine.isReversed() ? "[REV]" : "REV"));
            reverseButton.active = !menu.engine.isReversed();
        }
        if (rideButton != null && minecraft != null && minecraft.player != null) {
            // isPassengerOfSameVehicle is true when the local player and the engine share a
            // vehicle, so the button then reads Riding and is disabled. Both label and state are
            // re-read each tick, so they follow the player dismounting.
            rideButton.setMessage(Component.literal(minecraft.player.isPassengerOfSameVehicle(menu.engine) ? "Riding" : "Ride"));
            rideButton.active = !minecraft.player.isPassengerOfSameVehicle(menu.engine);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xDD1E1E1E);
        graphics.fill(leftPos + 7, topPos + 7, leftPos + imageWidth - 7, topPos + imageHeight - 7, 0xFF3A3A3A);

        graphics.drawString(font, Component.literal("Fuel"), leftPos + 8, topPos + 44, 0xFFFFFF, false);
        // Three 18-pixel frames sit side by side at x offsets 61, 79 and 97. Each is a dark
        // border, a light bevel and a dark inner square, and only the frames are drawn here.
        for (int i = 0; i < 3; i++) {
            int x = leftPos + 61 + i * 18;
            int y = topPos + 40;
            graphics.fill(x, y, x + 18, y + 18, 0xFF101010);
            graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFF8B8B8B);
            graphics.fill(x + 2, y + 2, x + 16, y + 16, 0xFF373737);
        }
        // The burn count is read from the client-side engine on every frame.
        graphics.drawString(font, Component.literal("Burn: " + menu.engine.getFuelTicks() + " ticks"), leftPos + 8, topPos + 63, 0xFFDDDDDD, false);
        graphics.drawString(font, Component.literal("While riding: press ").append(RangesTrainsClient.getOpenEngineControlsKeyName()).append(" to reopen controls"), leftPos + 8, topPos + 74, 0xFFBDBDBD, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
}
