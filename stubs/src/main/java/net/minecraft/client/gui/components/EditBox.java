// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox (not the game's code): a one-line text field with filter, length cap and responder; typing appends at the end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        // Cutting the value here does not call the responder, unlike Minecraft, which passes it
        // the shortened value.
        if (value.length() > maxLength) value = value.substring(0, maxLength);
    }

    public String getValue() { return value; }

    /** A value the filter refuses is ignored; a long one is cut to the maximum length. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void insertText(String text) {
        String next = value + text;
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        if (!next.equals(value) && filter.test(next)) setValue(next);
    }

    public boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || Character.isISOControl(c)) return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Only Backspace is handled, always at the end; Minecraft also handles Delete, arrows,
        // Home/End and clipboard keys, and deletes at the cursor.
        if (!canConsumeInput() || key != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!value.isEmpty()) {
            String next = value.substring(0, value.length() - 1);
            if (filter.test(next)) setValue(next);
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
