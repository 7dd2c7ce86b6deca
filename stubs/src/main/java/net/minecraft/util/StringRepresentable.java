// Stand-in for Minecraft's net.minecraft.util.StringRepresentable (not the game's code): a value with a lower-case save name.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
