// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture (not the game's code): the packed "no overlay" value.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** u = 0, v = 10 packed as v << 16 | u: no hurt flash, no white flash. */
    public static final int NO_OVERLAY = 10 << 16;
}
