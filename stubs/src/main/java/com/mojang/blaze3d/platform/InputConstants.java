// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants (not the game's code): key codes, key identities, and a host-held set of keys that are down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_G = 71;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);
    /** Keys the host holds down; there is no real keyboard. */
    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {}

    public static boolean isKeyDown(long window, int key) {
        return DOWN.contains(key);
    }

    /** Host: holds a keyboard key down or lets it go. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }

        public int getValue() { return value; }

        /** Letters and digits show as themselves, mouse buttons as "Button n", anything else by code. */
        public Component getDisplayName() {
            if (type == Type.MOUSE) return Component.literal("Button " + (value + 1));
            if (type == Type.KEYSYM && (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9'))
                return Component.literal(String.valueOf((char) value));
            return Component.literal(this == UNKNOWN ? "Not Bound" : type.name().toLowerCase() + "." + value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() { return Objects.hash(type, value); }
    }
}
