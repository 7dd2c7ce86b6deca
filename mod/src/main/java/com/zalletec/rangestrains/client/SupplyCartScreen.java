/*
 * Client screen for the supply cart menu. A left panel holds painted slot wells for 54 cart slots
 * plus the player's inventory and hotbar, and a right column holds one button per supply role.
 * Pressing a role button sends that role's enum index as a menu button id, so the screen never
 * sets the role itself. Each tick it reads menu.getRole() to disable and bracket the current
 * role's button, and each frame it prints that role.
 */
package com.zalletec.rangestrains.client;

import com.zalletec.rangestrains.entity.SupplyCartEntity;
import com.zalletec.rangestrains.menu.SupplyCartMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class SupplyCartScreen extends AbstractContainerScreen<SupplyCartMenu> {
    /**
     * The array is sized from the enum, so index i always matches SupplyRole.values()[i].
     * Reordering the enum changes which id each button sends.
     */
    private final Button[] roleButtons = new Button[SupplyCartEntity.SupplyRole.values().length];

    public SupplyCartScreen(SupplyCartMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The 286-pixel width is the 176-pixel inventory panel plus a role column starting at x
        // 178.
        this.imageWidth = 286;
        this.imageHeight = 222;
        this.inventoryLabelY = 128;
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos + 186;
        int y = topPos + 30;
        SupplyCartEntity.SupplyRole[] roles = SupplyCartEntity.SupplyRole.values();
        for (int i = 0; i < roles.length; i++) {
            int roleId = i;
            // roleId copies the loop index because the lambda needs an effectively final value.
            // Buttons stack 25 px apart; for example, the third role (i = 2) sits at topPos + 80.
            roleButtons[i] = addRenderableWidget(Button.builder(Component.literal(roles[i].label()), b -> selectRole(roleId))
                    .bounds(x, y + i * 25, 92, 20)
                    .build());
        }
        updateButtons();
    }

    private void selectRole(int roleId) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, roleId);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateButtons();
    }

    /**
     * Only the current role's button is inactive and shown as "[label]", so the role already set
     * cannot be clicked again. Null entries are skipped.
     */
    private void updateButtons() {
        SupplyCartEntity.SupplyRole current = menu.getRole();
        for (int i = 0; i < roleButtons.length; i++) {
            Button button = roleButtons[i];
            if (button == null) continue;
            SupplyCartEntity.SupplyRole role = SupplyCartEntity.SupplyRole.values()[i];
            boolean selected = role == current;
            button.active = !selected;
            button.setMessage(Component.literal(selected ? "[" + role.label() + "]" : role.label()));
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + 176, topPos + imageHeight, 0xDD1E1E1E);
        graphics.fill(leftPos + 7, topPos + 7, leftPos + 169, topPos + 215, 0xFF3A3A3A);

        graphics.fill(leftPos + 178, topPos, leftPos + imageWidth, topPos + imageHeight, 0xDD1E1E1E);
        graphics.fill(leftPos + 184, topPos + 7, leftPos + imageWidth - 6, topPos + imageHeight - 7, 0xFF3A3A3A);

        // The wells are only painted backgrounds: 6×9 for the cart from y 17, the 3×9 inventory
        // from y 139 and the hotbar at y 197, each cell 18 px.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) drawSlotWell(graphics, leftPos + 7 + col * 18, topPos + 17 + row * 18);
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) drawSlotWell(graphics, leftPos + 7 + col * 18, topPos + 139 + row * 18);
        }
        for (int col = 0; col < 9; col++) drawSlotWell(graphics, leftPos + 7 + col * 18, topPos + 197);

        graphics.drawString(font, Component.literal("Supply Cart"), leftPos + 8, topPos + 7, 0xFFFFFF, false);
        graphics.drawString(font, Component.literal("Role"), leftPos + 186, topPos + 12, 0xFFFFFF, false);
        graphics.drawString(font, Component.literal("Current:"), leftPos + 186, topPos + 164, 0xFFBBBBBB, false);
        graphics.drawString(font, Component.literal(menu.getRole().label()), leftPos + 186, topPos + 176, 0xFFFFFFFF, false);
        graphics.drawString(font, Component.literal("Wrench = coupling"), leftPos + 186, topPos + 197, 0xFFBDBDBD, false);
        graphics.drawString(font, Component.literal("Right-click = this UI"), leftPos + 186, topPos + 208, 0xFFBDBDBD, false);
    }

    /**
     * Three nested fills give a 1 px dark rim, a 1 px light ring and a 14×14 dark interior.
     */
    private void drawSlotWell(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 18, y + 18, 0xFF101010);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFF8B8B8B);
        graphics.fill(x + 2, y + 2, x + 16, y + 16, 0xFF373737);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The tooltip is drawn last so it sits above the slots and buttons.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
