/*
 * Client screen for a station rail menu. It shows the minimum wait, departure setting, dock
 * spacing, sensor status and held-train state read from the menu, and offers seven buttons. Each
 * button sends only its numeric id (0 to 6) through the game mode to the server-side menu, so the
 * screen never changes a value itself. It redraws every label from the menu each frame and
 * relabels the smart-mode toggle each tick, which is how changes made on the server become
 * visible.
 */
package com.zalletec.rangestrains.client;

import com.zalletec.rangestrains.menu.StationRailMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class StationRailScreen extends AbstractContainerScreen<StationRailMenu> {

    private Button waitDown, waitUp, smart, departDown, departUp, dockDown, dockUp;

    public StationRailScreen(StationRailMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 224;
        this.imageHeight = 196;
    }

    @Override
    protected void init() {
        super.init();
        // Ids come in "<"/">" pairs per row: 0/1 beside the wait line, 2 for the toggle, 3/4
        // beside departure and 5/6 beside dock spacing. What each id does is decided by the menu's
        // button handler, so these numbers must stay in step with it.
        waitDown = addRenderableWidget(Button.builder(Component.literal("<"), b -> click(0))
                .bounds(leftPos + 16, topPos + 42, 24, 20).build());
        waitUp = addRenderableWidget(Button.builder(Component.literal(">"), b -> click(1))
                .bounds(leftPos + 184, topPos + 42, 24, 20).build());
        // The toggle starts with an empty label, and the updateButtons call at the end of init
        // fills it in.
        smart = addRenderableWidget(Button.builder(Component.empty(), b -> click(2))
                .bounds(leftPos + 52, topPos + 72, 120, 20).build());
        departDown = addRenderableWidget(Button.builder(Component.literal("<"), b -> click(3))
                .bounds(leftPos + 16, topPos + 102, 24, 20).build());
        departUp = addRenderableWidget(Button.builder(Component.literal(">"), b -> click(4))
                .bounds(leftPos + 184, topPos + 102, 24, 20).build());
        dockDown = addRenderableWidget(Button.builder(Component.literal("<"), b -> click(5))
                .bounds(leftPos + 16, topPos + 132, 24, 20).build());
        dockUp = addRenderableWidget(Button.builder(Component.literal(">"), b -> click(6))
                .bounds(leftPos + 184, topPos + 132, 24, 20).build());
        updateButtons();
    }

    /**
     * Uses the vanilla inventory-button packet, which carries only the container id and this
     * number. Nothing is sent while the client has no game mode.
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

    /**
     * The null check covers calls made before init has created the toggle.
     */
    private void updateButtons() {
        if (smart != null) {
            smart.setMessage(Component.literal("Smart Conditions: " + (menu.smartMode() ? "ON" : "OFF")));
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xDD1E1E1E);
        g.fill(leftPos + 5, topPos + 5, leftPos + imageWidth - 5, topPos + imageHeight - 5, 0xFF3A3A3A);

        g.drawCenteredString(font, title, leftPos + imageWidth / 2, topPos + 12, 0xFFFFFF);

        g.drawCenteredString(font, Component.literal("Minimum wait: " + menu.waitSeconds() + " sec"),
                leftPos + imageWidth / 2, topPos + 48, 0xFFFFFF);

        g.drawCenteredString(font, Component.literal("Departure: " + menu.departureName()),
                leftPos + imageWidth / 2, topPos + 108, 0xFFFFFF);

        // The plural is dropped only for exactly one: 1 gives "1 block", while 0 or 3 give
        // "blocks".
        g.drawCenteredString(font, Component.literal("Dock spacing: " + menu.dockSpacing() + " block" + (menu.dockSpacing() == 1 ? "" : "s")),
                leftPos + imageWidth / 2, topPos + 138, 0xFFFFFF);

        // Branch order matters: smart mode off overrides everything, then zero sensors, then
        // readiness. For example, with 2 of 3 sensors ready and conditions not met, the line reads
        // "WAITING: sensors 2/3 ready" in orange.
        String status;
        int color;
        if (!menu.smartMode()) {
            status = "Sensors ignored - timer only";
            color = 0xFFB0B0B0;
        } else if (menu.sensorCount() == 0) {
            status = "WAITING: no sensors found within 8 blocks";
            color = 0xFFFFAA55;
        } else if (menu.conditionsReady()) {
            status = "READY: sensors " + menu.readySensorCount() + "/" + menu.sensorCount();
            color = 0xFF55FF55;
        } else {
            status = "WAITING: sensors " + menu.readySensorCount() + "/" + menu.sensorCount() + " ready";
            color = 0xFFFFAA55;
        }
        g.drawCenteredString(font, Component.literal(status), leftPos + imageWidth / 2, topPos + 162, color);

        g.drawCenteredString(font, Component.literal(menu.trainHeld() ? "Train: HELD AT STATION" : "Train: none currently held"),
                leftPos + imageWidth / 2, topPos + 176, menu.trainHeld() ? 0xFFFFFF55 : 0xFFB0B0B0);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; renderBg centres the
     * title instead.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) { }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super.render so the tooltip of a hovered slot appears above the widgets.
        renderTooltip(g, mouseX, mouseY);
    }
}
