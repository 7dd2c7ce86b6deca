/*
 * Client screen for a chunk loader cart with one toggle button and a status line. A click sends
 * button id 0 to the server and changes nothing locally. Every container tick then rebuilds the
 * label and active state from the global config flag and the cart's loader flag. The background
 * separately shows whether the cart is loading chunks right now.
 */
package com.zalletec.rangestrains.client;

import com.zalletec.rangestrains.Config;
import com.zalletec.rangestrains.menu.ChunkLoaderCartMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ChunkLoaderCartScreen extends AbstractContainerScreen<ChunkLoaderCartMenu> {
    private Button toggle;

    public ChunkLoaderCartScreen(ChunkLoaderCartMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 92;
    }

    @Override
    protected void init() {
        super.init();
        // The label starts empty and updateButton fills it in at once. Because init runs again on
        // a resize, the button is rebuilt at the new leftPos/topPos.
        toggle = addRenderableWidget(Button.builder(Component.empty(), b -> click()).bounds(leftPos + 38, topPos + 34, 100, 20).build());
        updateButton();
    }

    private void click() {
        if (minecraft != null && minecraft.gameMode != null) {
            // Only the id goes out. The label changes on a later tick, once the cart's flag reads
            // differently.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateButton();
    }

    private void updateButton() {
        // Guards against calls that come before init has created the button.
        if (toggle == null) return;
        boolean global = Config.CHUNK_LOADER_CART_ENABLED.get();
        // The global flag wins: with the config off, the label reads Globally Disabled and the
        // button is inactive, whatever the cart's own flag says.
        toggle.setMessage(Component.literal(!global ? "Globally Disabled" : menu.cart.isLoaderEnabled() ? "Disable Loader" : "Enable Loader"));
        toggle.active = global;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xDD1E1E1E);
        g.fill(leftPos + 7, topPos + 7, leftPos + imageWidth - 7, topPos + imageHeight - 7, 0xFF3A3A3A);
        g.drawCenteredString(font, title, leftPos + imageWidth / 2, topPos + 12, 0xFFFFFF);
        // Reads isActuallyLoading, which is a separate flag from the isLoaderEnabled value that
        // the toggle label uses.
        String status = menu.cart.isActuallyLoading() ? "Loading chunks" : "Not loading chunks";
        g.drawCenteredString(font, Component.literal(status), leftPos + imageWidth / 2, topPos + 61, 0xFFD0D0D0);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }
}
