// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (not the game's code): draws nothing; records the strings, fills and item renders it was given.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> strings = new ArrayList<>();
    private int fills;
    private int items;

    public PoseStack pose() {
        return pose;
    }

    /**
     * Only counts the call and ignores the corners and colour, unlike Minecraft, which fills the
     * rectangle.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        strings.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /**
     * Only counts non-empty stacks, where Minecraft renders the item's model.
     */
    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) items++;
    }

    /** Every string drawn, in order. */
    public List<String> strings() { return strings; }

    public int fillCount() { return fills; }

    public int itemCount() { return items; }
}
