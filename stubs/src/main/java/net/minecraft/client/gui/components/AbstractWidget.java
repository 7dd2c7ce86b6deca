// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget (not the game's code): a box with a message that can be active, visible, focused and clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int width;
    protected int height;
    private final int x;
    private final int y;
    private Component message;
    private boolean focused;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public boolean isActive() { return visible && active; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A left click inside an active widget reaches onClick. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // No click sound plays before onClick, unlike Minecraft, which plays the button click
        // sound for an accepted click.
        if (!isActive() || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) {}

    public boolean charTyped(char c, int modifiers) { return false; }

    public boolean keyPressed(int key, int scanCode, int modifiers) { return false; }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Hover state and tooltips are never updated here, unlike Minecraft, which sets them
        // around renderWidget.
        if (visible) renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
