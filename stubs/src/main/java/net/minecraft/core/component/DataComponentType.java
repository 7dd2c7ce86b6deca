// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType (not the game's code): a named key for one kind of item stack data.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    public String name() { return name; }

    @Override public String toString() { return name; }
}
