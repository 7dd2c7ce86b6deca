// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents (not the game's code): the own text of a component, before siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** This part's plain text. */
    String text();
}
