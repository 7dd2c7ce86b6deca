// Stand-in for Minecraft's net.minecraft.client.KeyMapping (not the game's code): a named binding to a key; the host queues presses (click) and holds keys (set); consumeClick counts them off.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    /** Host: a press of this key; each mapping bound to it gets one more click to consume. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) mapping.clickCount++;
        }
    }

    /** Host: holds the key down or lets it go, for every mapping bound to it. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) mapping.setDown(down);
        }
    }

    /** Resyncs keyboard mappings from the keys held down now. */
    public static void setAll() {
        long window = Minecraft.getInstance().getWindow().getWindow();
        for (KeyMapping mapping : ALL) {
            if (mapping.key.getType() == InputConstants.Type.KEYSYM && !mapping.key.equals(InputConstants.UNKNOWN))
                mapping.setDown(InputConstants.isKeyDown(window, mapping.key.getValue()));
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }

    public void setDown(boolean down) { this.isDown = down; }

    public InputConstants.Key getKey() { return key; }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }
}
