/*
 * Client screen for freight storage paged through nine pages (shown as 1/9 to 9/9) with < and >
 * buttons that send ids 0 and 1. A click first applies the page change locally through
 * previewPageButton, then sends it, then refreshes the buttons, so the counter moves without
 * waiting for the server. The background draws a 6-by-9 slot grid. The labels squeeze the title
 * into the space left of the page counter.
 */
package com.zalletec.rangestrains.client;

import com.zalletec.rangestrains.menu.FreightStorageMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class FreightStorageScreen extends AbstractContainerScreen<FreightStorageMenu> {
    private Button previous;
    private Button next;

    public FreightStorageScreen(FreightStorageMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 233;
        this.titleLabelX = 8;
        this.titleLabelY = 8;
        this.inventoryLabelX = 8;
        // The player inventory label at y 141 sits below the slot grid, which ends at 29 + 6 * 18
        // = 137.
        this.inventoryLabelY = 141;
    }

    @Override
    protected void init() {
        super.init();
        previous = addRenderableWidget(Button.builder(Component.literal("<"), b -> click(0))
                .bounds(leftPos + 130, topPos + 5, 18, 18).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"), b -> click(1))
                .bounds(leftPos + 152, topPos + 5, 18, 18).build());
        updateButtons();
    }

    private void click(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            // The local preview runs before the send, so the updateButtons call below already sees
            // the new page.
            menu.previewPageButton(id);
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
            updateButtons();
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateButtons();
    }

    private void updateButtons() {
        // Pages run from 0 to 8: previous is disabled on page 0 and next on page 8.
        if (previous != null) previous.active = menu.page() > 0;
        if (next != null) next.active = menu.page() < 8;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xDD1E1E1E);
        g.fill(leftPos + 5, topPos + 5, leftPos + imageWidth - 5, topPos + imageHeight - 5, 0xFF3B3B3B);

        for (int row = 0; row < 6; ++row) {
            for (int col = 0; col < 9; ++col) {
                int x = leftPos + 7 + col * 18;
                int y = topPos + 29 + row * 18;
                g.fill(x, y, x + 18, y + 18, 0xFF151515);
                g.fill(x + 1, y + 1, x + 17, y + 17, 0xFF777777);
                g.fill(x + 2, y + 2, x + 16, y + 16, 0xFF2C2C2C);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // The addition runs before the string concatenation, so page 2 gives 3 + "/9" = "3/9".
        String pageText = menu.page() + 1 + "/9";
        int pageTextWidth = font.width(pageText);
        // This is in label coordinates: previous.getX() - leftPos is 130, so the counter ends 4
        // pixels left of the < button at 126, minus its own width.
        int pageX = previous.getX() - leftPos - 4 - pageTextWidth;
        // The title gets the space between its own x (8) and the counter, less an 8-pixel gap, but
        // never less than 40 pixels even if it then overlaps.
        int maxTitleWidth = Math.max(40, pageX - titleLabelX - 8);
        String trimmedTitle = font.plainSubstrByWidth(title.getString(), maxTitleWidth);
        g.drawString(font, trimmedTitle, titleLabelX, titleLabelY, 0xFFFFFF, false);
        // Drawn at a fixed y of 10, not titleLabelY, to line up with the 18-pixel buttons at y 5.
        g.drawString(font, pageText, pageX, 10, 0xFFFFFF, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFFFFF, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }
}
