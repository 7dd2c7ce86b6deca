/*
 * Client screen for the supply hopper menu. It paints four labelled channel rows of slot wells
 * (rails, fuel, bridge blocks, torches) above the player inventory. Only backgrounds and text are
 * drawn here, and the slots themselves come from the menu.
 */
package com.zalletec.rangestrains.client;

import com.zalletec.rangestrains.block.entity.SupplyHopperBlockEntity;
import com.zalletec.rangestrains.menu.SupplyHopperMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class SupplyHopperScreen extends AbstractContainerScreen<SupplyHopperMenu> {

    /**
     * renderBg indexes this array by row, so it needs one entry for each of the four drawn rows.
     */
    private static final String[] LABELS = {
            "Rails", "Fuel", "Bridge Blocks", "Torches"
    };

    public SupplyHopperScreen(SupplyHopperMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 194;
        this.inventoryLabelY = 100;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Panel
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xEE191919);
        g.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xFF343434);
        g.fill(leftPos + 6, topPos + 6, leftPos + imageWidth - 6, topPos + 96, 0xFF242424);

        // Channel labels
        for (int row = 0; row < 4; row++) {
            // Rows are 22 px apart, so row 2 starts at topPos + 61. Its wells begin at x 78 and
            // step 18 px per slot.
            int y = topPos + 17 + row * 22;
            int labelColor = switch (row) {
                case 0 -> 0xFFD7C99D; // Rails
                case 1 -> 0xFFE6B35A; // Fuel
                case 2 -> 0xFFC9C9C9; // Bridge Blocks
                default -> 0xFFFFD780; // Torches
            };
            g.drawString(font, LABELS[row], leftPos + 10, y + 5, labelColor, false);

            for (int col = 0; col < SupplyHopperBlockEntity.SLOTS_PER_CATEGORY; col++) {
                int x = leftPos + 78 + col * 18;
                g.fill(x, y, x + 18, y + 18, 0xFF111111);
                g.fill(x + 1, y + 1, x + 17, y + 17, 0xFF777777);
                g.fill(x + 2, y + 2, x + 16, y + 16, 0xFF2A2A2A);
            }
        }

        // The inventory label is drawn here in absolute coordinates because renderLabels is
        // overridden to draw only the title.
        g.drawString(font, playerInventoryTitle, leftPos + 8, topPos + inventoryLabelY, 0xFFE0E0E0, false);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel origin, unlike in renderBg.
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFF, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }
}
